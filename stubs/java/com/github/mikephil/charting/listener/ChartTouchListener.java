// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. Names the gestures a chart reports to its OnChartGestureListener.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    /**
     * Lacks the library's ROTATE gesture.
     */
    public enum ChartGesture { NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }
}
