package com.apptimize;

import android.view.ViewTreeObserver;

class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewHelper viewHelper;

    GlobalLayoutListener(ViewHelper vm) {
        this.viewHelper = vm;
    }

    public void onGlobalLayout() {
        this.viewHelper.layoutTracker.update();
    }
}
