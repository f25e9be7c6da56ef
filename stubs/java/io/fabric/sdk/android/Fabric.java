// Stand-in for the crash-reporting kit framework's entry point (outside library, not on Maven
// Central). The crash-report service is not rebuilt: with() only accepts the call.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
