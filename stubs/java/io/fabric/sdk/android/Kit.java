// Stand-in for the crash-reporting kit framework's Kit base class (outside library, not on
// Maven Central). Only what the app calls; a stand-in, not the library.
package io.fabric.sdk.android;

public abstract class Kit {
}
