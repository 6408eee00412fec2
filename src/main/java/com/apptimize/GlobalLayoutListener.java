/*
 * On every global layout pass of the observed view tree, calls update on the wrapped ViewHelper's
 * layout tracker.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewHelper viewHelper;

    GlobalLayoutListener(ViewHelper viewHelper) {
        this.viewHelper = viewHelper;
    }

    public void onGlobalLayout() {
        this.viewHelper.layoutTracker.update();
    }
}
