/*
 * Callback receiving an ObservableScrollView's new and previous scroll offsets.
 */
package com.callazo.callazo.custom;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
