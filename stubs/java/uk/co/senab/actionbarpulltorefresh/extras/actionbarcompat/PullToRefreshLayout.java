// Stand-in for the pull-to-refresh library's layout (outside library, not on Maven Central),
// built on support-v4's SwipeRefreshLayout: pulling its child starts a refresh.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class PullToRefreshLayout extends SwipeRefreshLayout {

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stops the refresh spinner. */
    public void setRefreshComplete() {
        setRefreshing(false);
    }
}
