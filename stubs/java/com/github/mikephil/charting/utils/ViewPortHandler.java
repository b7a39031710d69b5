// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. The content area of a chart (the view less its offsets) and the touch matrix that
// zooms and moves the data inside it, kept within the scale limits and the data's edges.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

public class ViewPortHandler {
    private final Matrix matrixTouch = new Matrix();
    private final RectF contentRect = new RectF();
    private final float[] values = new float[9];
    private float chartWidth;
    private float chartHeight;
    private float minScaleX = 1f;
    private float maxScaleX = Float.MAX_VALUE;
    private float minScaleY = 1f;
    private float maxScaleY = Float.MAX_VALUE;

    public void setChartDimens(float width, float height) {
        // Only the sizes are stored here, and the content area keeps its old bounds until
        // restrainViewPort is called. The library's setChartDimens reapplies the current offsets
        // to the new size at once.
        chartWidth = width;
        chartHeight = height;
    }

    public boolean hasChartDimens() {
        return chartWidth > 0 && chartHeight > 0;
    }

    public void restrainViewPort(float left, float top, float right, float bottom) {
        // Here right and bottom never fall below left and top, so the content size is never
        // negative. The library subtracts the offsets with no such floor.
        contentRect.set(left, top, Math.max(left, chartWidth - right), Math.max(top, chartHeight - bottom));
        limitTransAndScale(matrixTouch);
    }

    public float getChartWidth() { return chartWidth; }

    public float getChartHeight() { return chartHeight; }

    public RectF getContentRect() { return contentRect; }

    public float contentLeft() { return contentRect.left; }

    public float contentTop() { return contentRect.top; }

    public float contentRight() { return contentRect.right; }

    public float contentBottom() { return contentRect.bottom; }

    public float contentWidth() { return contentRect.width(); }

    public float contentHeight() { return contentRect.height(); }

    public MPPointF getContentCenter() {
        return MPPointF.getInstance(contentRect.centerX(), contentRect.centerY());
    }

    /** The live touch matrix (scale and translation in content pixels). */
    public Matrix getMatrixTouch() { return matrixTouch; }

    public float getScaleX() {
        matrixTouch.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getScaleY() {
        matrixTouch.getValues(values);
        return values[Matrix.MSCALE_Y];
    }

    public float getTransX() {
        matrixTouch.getValues(values);
        return values[Matrix.MTRANS_X];
    }

    public float getTransY() {
        matrixTouch.getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    /** Scales by scaleX/scaleY around the chart pixel (x, y). */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        Matrix m = new Matrix(matrixTouch);
        m.postScale(scaleX, scaleY, x - contentRect.left, y - contentRect.top);
        refresh(m, null, false);
    }

    /** Moves the content by dX/dY pixels. */
    public void translate(float dX, float dY) {
        Matrix m = new Matrix(matrixTouch);
        m.postTranslate(dX, dY);
        refresh(m, null, false);
    }

    /** Back to no zoom and no translation. */
    public void fitScreen() {
        // A minimum scale above 1 is kept here, so the clamp raises the zoom back to it. The
        // library's fitScreen first resets both minimum scales to 1.
        matrixTouch.reset();
        limitTransAndScale(matrixTouch);
    }

    /** Takes newMatrix as the touch matrix, within the limits; it is given back holding the result. */
    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        matrixTouch.set(newMatrix);
        limitTransAndScale(matrixTouch);
        if (invalidate && chart != null) chart.invalidate();
        newMatrix.set(matrixTouch);
        return newMatrix;
    }

    private void limitTransAndScale(Matrix matrix) {
        matrix.getValues(values);
        float scaleX = Math.min(Math.max(minScaleX, values[Matrix.MSCALE_X]), maxScaleX);
        float scaleY = Math.min(Math.max(minScaleY, values[Matrix.MSCALE_Y]), maxScaleY);
        float width = contentRect.width();
        float height = contentRect.height();
        // The scaled content must cover the content area: no room left of the first or right of
        // the last value.
        float minTransX = -width * (scaleX - 1f);
        float minTransY = -height * (scaleY - 1f);
        values[Matrix.MSCALE_X] = scaleX;
        values[Matrix.MSCALE_Y] = scaleY;
        values[Matrix.MTRANS_X] = Math.min(Math.max(values[Matrix.MTRANS_X], minTransX), 0f);
        values[Matrix.MTRANS_Y] = Math.min(Math.max(values[Matrix.MTRANS_Y], minTransY), 0f);
        values[Matrix.MSKEW_X] = 0f;
        values[Matrix.MSKEW_Y] = 0f;
        matrix.setValues(values);
    }

    public void setMinimumScaleX(float scale) {
        minScaleX = Math.max(scale, 1f);
        limitTransAndScale(matrixTouch);
    }

    /** 0 means no limit. */
    public void setMaximumScaleX(float scale) {
        maxScaleX = scale == 0f ? Float.MAX_VALUE : scale;
        limitTransAndScale(matrixTouch);
    }

    public void setMinimumScaleY(float scale) {
        minScaleY = Math.max(scale, 1f);
        limitTransAndScale(matrixTouch);
    }

    public void setMaximumScaleY(float scale) {
        maxScaleY = scale == 0f ? Float.MAX_VALUE : scale;
        limitTransAndScale(matrixTouch);
    }

    public boolean canZoomOutMoreX() { return getScaleX() > minScaleX; }

    public boolean canZoomInMoreX() { return getScaleX() < maxScaleX; }
}
