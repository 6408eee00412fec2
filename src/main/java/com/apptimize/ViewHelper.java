/*
 * Creating a helper builds the view's LayoutTracker and registers a global-layout listener on the
 * view's tree observer right away, before the view need be attached.
 */
package com.apptimize;

import android.view.View;

/** Tracks the layout of one view: its tracker records the view's size at every global layout. */
public class ViewHelper {
    public final LayoutTracker layoutTracker;

    public ViewHelper(View view) {
        this.layoutTracker = new LayoutTracker(view);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));
    }

    public static final class LayoutTracker {
        private final View view;
        /**
         * Width and height stay 0 until update() first runs.
         */
        private int width;
        private int height;

        LayoutTracker(View view) {
            this.view = view;
        }

        /**
         * Copies the view's current size, overwriting the last one.
         */
        void update() {
            this.width = this.view.getWidth();
            this.height = this.view.getHeight();
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }
    }
}
