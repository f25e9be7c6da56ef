// Stand-in for the pull-to-refresh library's listener (outside library, not on Maven Central).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    void onRefreshStarted(View view);
}
