// Stand-in for the pull-to-refresh library's options (outside library, not on Maven Central).
// The app only uses the defaults, so there is nothing to set.
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

    private Options() {
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {

        public Options build() {
            return new Options();
        }
    }
}
