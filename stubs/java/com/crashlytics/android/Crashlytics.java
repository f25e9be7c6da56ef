// Stand-in for the crash-reporting kit (outside library, not on Maven Central). The
// crash-report service is not rebuilt: this kit does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
