// Stand-in for the pull-to-refresh library's setup entry point (outside library, not on Maven
// Central). setup() makes the layout's pull (SwipeRefreshLayout's refresh) call the listener's
// onRefreshStarted with the layout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {

        private OnRefreshListener listener;

        public SetupWizard options(Options options) {
            return this;
        }

        /** The layout's whole child is pullable, which is SwipeRefreshLayout's own behaviour. */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(final PullToRefreshLayout layout) {
            final OnRefreshListener refreshListener = listener;
            layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (refreshListener != null) {
                        refreshListener.onRefreshStarted(layout);
                    }
                }
            });
        }
    }
}
