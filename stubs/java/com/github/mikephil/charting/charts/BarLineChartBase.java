// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A chart on x/y axes: maps values to pixels through the axes' ranges and the view
// port's touch matrix, draws grid, data (lines, bars, candles as plain shapes), labels and the
// marker, and handles taps (highlight), drags (move) and pinches (zoom).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.LineScatterCandleRadarDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean customViewPort = false;
    private float customLeft, customTop, customRight, customBottom;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean autoScaleMinMax = false;
    private boolean drawGridBackground = false;
    private boolean drawBorders = false;
    private boolean doubleTapToZoom = true;
    private boolean dragEnabled = true;
    private boolean pinchZoom = false;

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path fillPath = new Path();
    private final float[] pt = new float[2];

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private ChartTouchListener.ChartGesture lastGesture = ChartTouchListener.ChartGesture.NONE;
    private float lastTouchX;
    private float lastTouchY;
    private float downX;
    private boolean dragging;
    private MotionEvent currentEvent;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lastGesture = ChartTouchListener.ChartGesture.SINGLE_TAP;
                OnChartGestureListener l = getOnChartGestureListener();
                if (l != null) l.onChartSingleTapped(e);
                Highlight h = getHighlightByTouchPoint(e.getX(), e.getY());
                // A second tap on the highlighted point clears the highlight.
                if (h == null || h.equalTo(mHighlighted)) highlightValue(null, true);
                else highlightValue(h, true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                lastGesture = ChartTouchListener.ChartGesture.LONG_PRESS;
                OnChartGestureListener l = getOnChartGestureListener();
                if (l != null) l.onChartLongPressed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                lastGesture = ChartTouchListener.ChartGesture.DOUBLE_TAP;
                OnChartGestureListener l = getOnChartGestureListener();
                if (l != null) l.onChartDoubleTapped(e);
                if (doubleTapToZoom && (scaleXEnabled || scaleYEnabled) && !isEmpty()) {
                    zoom(scaleXEnabled ? 1.4f : 1f, scaleYEnabled ? 1.4f : 1f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastGesture = ChartTouchListener.ChartGesture.FLING;
                OnChartGestureListener l = getOnChartGestureListener();
                if (l != null) l.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!scaleXEnabled && !scaleYEnabled) return false;
                float factor = detector.getScaleFactor();
                float sx = scaleXEnabled ? factor : 1f;
                // Both axes scale by the same factor whenever y scaling or pinch zoom is on, so
                // pinch zoom scales y even with y scaling off; the library, with pinch zoom off,
                // zooms only along the axis the fingers spread on, and with it on still honours
                // each axis' scale setting.
                float sy = scaleYEnabled || pinchZoom ? factor : 1f;
                mViewPortHandler.zoom(sx, sy, detector.getFocusX(), detector.getFocusY());
                lastGesture = ChartTouchListener.ChartGesture.PINCH_ZOOM;
                OnChartGestureListener l = getOnChartGestureListener();
                if (l != null) l.onChartScale(currentEvent, sx, sy);
                invalidate();
                return true;
            }
        });
    }

    // ---- settings ----

    public YAxis getAxisLeft() { return mAxisLeft; }

    public YAxis getAxisRight() { return mAxisRight; }

    public YAxis getAxis(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    /** Fixed offsets (px) of the content area from the view's edges. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        customViewPort = true;
        customLeft = left;
        customTop = top;
        customRight = right;
        customBottom = bottom;
        calculateOffsets();
        invalidate();
    }

    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public boolean isScaleXEnabled() { return scaleXEnabled; }

    public void setScaleXEnabled(boolean enabled) { this.scaleXEnabled = enabled; }

    public boolean isScaleYEnabled() { return scaleYEnabled; }

    public void setScaleYEnabled(boolean enabled) { this.scaleYEnabled = enabled; }

    /** When on, the y axes follow the entries in view at every drawing. */
    public boolean isAutoScaleMinMaxEnabled() { return autoScaleMinMax; }

    public void setAutoScaleMinMaxEnabled(boolean enabled) { this.autoScaleMinMax = enabled; }

    public void setDrawGridBackground(boolean enabled) { this.drawGridBackground = enabled; }

    public void setDrawBorders(boolean enabled) { this.drawBorders = enabled; }

    public boolean isDoubleTapToZoomEnabled() { return doubleTapToZoom; }

    public void setDoubleTapToZoomEnabled(boolean enabled) { this.doubleTapToZoom = enabled; }

    public boolean isDragEnabled() { return dragEnabled; }

    public void setDragEnabled(boolean enabled) { this.dragEnabled = enabled; }

    public void setPinchZoom(boolean enabled) { this.pinchZoom = enabled; }

    // ---- data and view port ----

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) return;
        calcAxes();
        calculateOffsets();
    }

    /** Axis ranges from the data's bounds (ends fixed by the caller stay). */
    protected void calcAxes() {
        if (isEmpty()) return;
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        calcYAxis(mAxisLeft);
        calcYAxis(mAxisRight);
    }

    private void calcYAxis(YAxis axis) {
        float min = mData.getYMin(axis.getAxisDependency());
        float max = mData.getYMax(axis.getAxisDependency());
        // No entries in view on this side: keep the range it had.
        if (min > max) return;
        axis.calculate(min, max);
    }

    @Override
    protected void calculateOffsets() {
        if (customViewPort) {
            mViewPortHandler.restrainViewPort(customLeft, customTop, customRight, customBottom);
            return;
        }
        // The least offset on each side is 4dp; the library's default minimum offset is 15dp.
        float min = dp(4f);
        mTextPaint.setTextSize(sp(mXAxis.getTextSize()));
        float xLabelHeight = mTextPaint.getTextSize() + dp(4f);
        float left = min + dp(mExtraLeft) + outsideLabelWidth(mAxisLeft);
        float right = min + dp(mExtraRight) + outsideLabelWidth(mAxisRight);
        float top = min + dp(mExtraTop);
        float bottom = min + dp(mExtraBottom);
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            XAxis.XAxisPosition p = mXAxis.getPosition();
            if (p == XAxis.XAxisPosition.BOTTOM || p == XAxis.XAxisPosition.BOTH_SIDED) bottom += xLabelHeight;
            if (p == XAxis.XAxisPosition.TOP || p == XAxis.XAxisPosition.BOTH_SIDED) top += xLabelHeight;
        }
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
    }

    private float outsideLabelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()
                || axis.getPosition() != YAxis.YAxisLabelPosition.OUTSIDE_CHART || isEmpty()) return 0f;
        mTextPaint.setTextSize(sp(axis.getTextSize()));
        // The width is measured on the larger axis end printed as a raw float, such as 12345.0,
        // not on the longest formatted label the library measures.
        String widest = String.valueOf(Math.max(Math.abs(axis.getAxisMaximum()), Math.abs(axis.getAxisMinimum())));
        return mTextPaint.measureText(widest) + dp(8f);
    }

    /** Value (x, y on the given side) to chart pixels, written into pt. */
    protected void valueToPixel(float x, float y, YAxis.AxisDependency side, float[] out) {
        YAxis axis = getAxis(side);
        float xRange = mXAxis.getAxisRange();
        float yRange = axis.getAxisRange();
        float cx = xRange == 0f ? 0f : (x - mXAxis.getAxisMinimum()) / xRange * mViewPortHandler.contentWidth();
        float cy = yRange == 0f ? 0f : (1f - (y - axis.getAxisMinimum()) / yRange) * mViewPortHandler.contentHeight();
        out[0] = mViewPortHandler.contentLeft() + cx * mViewPortHandler.getScaleX() + mViewPortHandler.getTransX();
        out[1] = mViewPortHandler.contentTop() + cy * mViewPortHandler.getScaleY() + mViewPortHandler.getTransY();
    }

    protected float pixelToValueX(float px) {
        float width = mViewPortHandler.contentWidth() * mViewPortHandler.getScaleX();
        if (width <= 0f) return mXAxis.getAxisMinimum();
        float cx = (px - mViewPortHandler.contentLeft() - mViewPortHandler.getTransX()) / width;
        return mXAxis.getAxisMinimum() + cx * mXAxis.getAxisRange();
    }

    protected float pixelToValueY(float py, YAxis.AxisDependency side) {
        YAxis axis = getAxis(side);
        float height = mViewPortHandler.contentHeight() * mViewPortHandler.getScaleY();
        if (height <= 0f) return axis.getAxisMinimum();
        float cy = (py - mViewPortHandler.contentTop() - mViewPortHandler.getTransY()) / height;
        return axis.getAxisMinimum() + (1f - cy) * axis.getAxisRange();
    }

    /** Lowest x in view (not below the x axis' low end). */
    public float getLowestVisibleX() {
        if (mViewPortHandler.contentWidth() <= 0f) return mXAxis.getAxisMinimum();
        return Math.max(mXAxis.getAxisMinimum(), pixelToValueX(mViewPortHandler.contentLeft()));
    }

    /** Highest x in view (not above the x axis' high end). */
    public float getHighestVisibleX() {
        if (mViewPortHandler.contentWidth() <= 0f) return mXAxis.getAxisMaximum();
        return Math.min(mXAxis.getAxisMaximum(), pixelToValueX(mViewPortHandler.contentRight()));
    }

    /** Moves the view so that xValue is at the left edge of the content (as far as the data reaches). */
    public void moveViewToX(final float xValue) {
        runWhenSized(new Runnable() {
            @Override
            public void run() {
                float range = mXAxis.getAxisRange();
                if (range == 0f) return;
                float cx = (xValue - mXAxis.getAxisMinimum()) / range
                        * mViewPortHandler.contentWidth() * mViewPortHandler.getScaleX();
                android.graphics.Matrix m = new android.graphics.Matrix(mViewPortHandler.getMatrixTouch());
                float[] v = new float[9];
                m.getValues(v);
                v[android.graphics.Matrix.MTRANS_X] = -cx;
                m.setValues(v);
                mViewPortHandler.refresh(m, BarLineChartBase.this, true);
            }
        });
    }

    /** Zooms by scaleX/scaleY around the chart pixel (x, y). */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        mViewPortHandler.zoom(scaleX, scaleY, x, y);
        invalidate();
    }

    /** No zoom, no translation. */
    public void fitScreen() {
        mViewPortHandler.fitScreen();
        invalidate();
    }

    /** The closest entry to a touch: nearest in x, then in y, over the data sets that can be highlighted. */
    public Highlight getHighlightByTouchPoint(float px, float py) {
        // There is no distance limit here, so any tap on a non-empty chart picks the nearest
        // entry; the library gives no highlight when the nearest point lies beyond its maximum
        // highlight distance.
        if (isEmpty()) return null;
        float xValue = pixelToValueX(px);
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        Highlight best = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        for (int i = 0; i < sets.size(); i++) {
            DataSet<? extends Entry> set = sets.get(i);
            if (!set.isHighlightEnabled() || !set.isVisible() || set.getEntryCount() == 0) continue;
            Entry e = set.getEntryForXValue(xValue, Float.NaN);
            if (e == null) continue;
            valueToPixel(e.getX(), e.getY(), set.getAxisDependency(), pt);
            float dx = Math.abs(pt[0] - px);
            float dy = Math.abs(pt[1] - py);
            if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                bestDx = dx;
                bestDy = dy;
                best = new Highlight(e.getX(), e.getY(), pt[0], pt[1], i, set.getAxisDependency());
            }
        }
        return best;
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return false;
        currentEvent = event;
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        OnChartGestureListener l = getOnChartGestureListener();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                downX = event.getX();
                dragging = false;
                if (l != null) l.onChartGestureStart(event, lastGesture);
                break;
            case MotionEvent.ACTION_MOVE:
                if (scaleDetector.isInProgress() || event.getPointerCount() > 1) {
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    break;
                }
                // Panning starts once the finger passes the slop horizontally and happens even at
                // no zoom; the library measures the slop in both directions, pans only when zoomed
                // in or offset, and otherwise moves the highlight with the finger when
                // highlighting per drag is on.
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) dragging = true;
                if (dragging && dragEnabled) {
                    float dX = event.getX() - lastTouchX;
                    float dY = event.getY() - lastTouchY;
                    mViewPortHandler.translate(dX, dY);
                    lastGesture = ChartTouchListener.ChartGesture.DRAG;
                    if (l != null) l.onChartTranslate(event, dX, dY);
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    invalidate();
                }
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Movement stops with the finger; by default the library keeps a flung chart
                // sliding with deceleration.
                if (l != null) l.onChartGestureEnd(event, lastGesture);
                dragging = false;
                break;
            default:
                break;
        }
        currentEvent = null;
        return true;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEmpty()) {
            drawNoData(canvas);
            return;
        }
        if (autoScaleMinMax) mData.calcMinMaxY(getLowestVisibleX(), getHighestVisibleX());
        calcAxes();

        if (drawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mViewPortHandler.getContentRect(), mPaint);
        }
        computeVisibleAxisValues();
        drawGrid(canvas, true);

        canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        // Entry values are not written beside the points; the library prints them for data sets
        // with value drawing on.
        drawData(canvas);
        drawHighlightLines(canvas);
        canvas.restore();

        drawGrid(canvas, false);
        drawAxes(canvas);
        if (drawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1f));
            mPaint.setColor(Color.BLACK);
            canvas.drawRect(mViewPortHandler.getContentRect(), mPaint);
        }
        drawDescription(canvas);
        drawMarker(canvas);
    }

    /** Draws the data sets (LineChart: lines; CombinedChart: by its draw order). */
    protected abstract void drawData(Canvas canvas);

    private void computeVisibleAxisValues() {
        mXAxis.computeAxisValues(getLowestVisibleX(), getHighestVisibleX());
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            float low = pixelToValueY(mViewPortHandler.contentBottom(), axis.getAxisDependency());
            float high = pixelToValueY(mViewPortHandler.contentTop(), axis.getAxisDependency());
            axis.computeAxisValues(Math.max(low, axis.getAxisMinimum()), Math.min(high, axis.getAxisMaximum()));
        }
    }

    private void drawGrid(Canvas canvas, boolean behindData) {
        mPaint.setStyle(Paint.Style.STROKE);
        // Grid lines are always 0.5dp wide and solid; the library uses each axis' grid line width
        // and dash effect.
        mPaint.setStrokeWidth(dp(0.5f));
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()
                && mXAxis.isDrawGridLinesBehindDataEnabled() == behindData) {
            mPaint.setColor(mXAxis.getGridColor());
            for (float v : mXAxis.mEntries) {
                valueToPixel(v, 0f, YAxis.AxisDependency.LEFT, pt);
                if (pt[0] < mViewPortHandler.contentLeft() || pt[0] > mViewPortHandler.contentRight()) continue;
                canvas.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(), mPaint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()
                    || axis.isDrawGridLinesBehindDataEnabled() != behindData) continue;
            mPaint.setColor(axis.getGridColor());
            for (float v : axis.mEntries) {
                valueToPixel(0f, v, axis.getAxisDependency(), pt);
                if (pt[1] < mViewPortHandler.contentTop() || pt[1] > mViewPortHandler.contentBottom()) continue;
                canvas.drawLine(mViewPortHandler.contentLeft(), pt[1], mViewPortHandler.contentRight(), pt[1], mPaint);
            }
        }
    }

    private void drawAxes(Canvas canvas) {
        float gap = dp(4f);
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled()) continue;
            boolean right = axis.getAxisDependency() == YAxis.AxisDependency.RIGHT;
            float edge = right ? mViewPortHandler.contentRight() : mViewPortHandler.contentLeft();
            if (axis.isDrawAxisLineEnabled()) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dp(axis.getAxisLineWidth()));
                mPaint.setColor(axis.getAxisLineColor());
                canvas.drawLine(edge, mViewPortHandler.contentTop(), edge, mViewPortHandler.contentBottom(), mPaint);
            }
            if (!axis.isDrawLabelsEnabled()) continue;
            boolean outside = axis.getPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
            mTextPaint.setColor(axis.getTextColor());
            mTextPaint.setTextSize(sp(axis.getTextSize()));
            mTextPaint.setTextAlign(right == outside ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float x = right == outside ? edge + gap : edge - gap;
            float half = mTextPaint.getTextSize() / 2.5f;
            int last = axis.isDrawTopYLabelEntryEnabled() ? axis.mEntries.length : axis.mEntries.length - 1;
            for (int i = 0; i < last; i++) {
                valueToPixel(0f, axis.mEntries[i], axis.getAxisDependency(), pt);
                if (pt[1] < mViewPortHandler.contentTop() - 1f || pt[1] > mViewPortHandler.contentBottom() + 1f) continue;
                // Inside labels sit just above their grid line, outside ones centred on it.
                float y = outside ? pt[1] + half : pt[1] - gap / 2;
                canvas.drawText(axis.getFormattedLabel(axis.mEntries[i]), x, y, mTextPaint);
            }
        }

        if (!mXAxis.isEnabled()) return;
        XAxis.XAxisPosition p = mXAxis.getPosition();
        boolean bottom = p == XAxis.XAxisPosition.BOTTOM || p == XAxis.XAxisPosition.BOTTOM_INSIDE
                || p == XAxis.XAxisPosition.BOTH_SIDED;
        float lineY = bottom ? mViewPortHandler.contentBottom() : mViewPortHandler.contentTop();
        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(mXAxis.getAxisLineWidth()));
            mPaint.setColor(mXAxis.getAxisLineColor());
            canvas.drawLine(mViewPortHandler.contentLeft(), lineY, mViewPortHandler.contentRight(), lineY, mPaint);
        }
        if (!mXAxis.isDrawLabelsEnabled()) return;
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextSize(sp(mXAxis.getTextSize()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float textHeight = mTextPaint.getTextSize();
        float y;
        if (p == XAxis.XAxisPosition.BOTTOM || p == XAxis.XAxisPosition.BOTH_SIDED) y = lineY + gap + textHeight;
        else if (p == XAxis.XAxisPosition.BOTTOM_INSIDE) y = lineY - gap;
        else if (p == XAxis.XAxisPosition.TOP_INSIDE) y = lineY + gap + textHeight;
        else y = lineY - gap;
        for (float v : mXAxis.mEntries) {
            valueToPixel(v, 0f, YAxis.AxisDependency.LEFT, pt);
            if (pt[0] < mViewPortHandler.contentLeft() - 1f || pt[0] > mViewPortHandler.contentRight() + 1f) continue;
            String label = mXAxis.getFormattedLabel(v);
            float x = pt[0];
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                float half = mTextPaint.measureText(label) / 2f;
                // Every label is held inside the view's width; the library moves only the first
                // and last label when avoiding clipping.
                x = Math.max(half, Math.min(x, getWidth() - half));
            }
            canvas.drawText(label, x, y, mTextPaint);
        }
    }

    /** Lines through the highlighted point, for data sets that draw them. */
    private void drawHighlightLines(Canvas canvas) {
        if (mHighlighted == null) return;
        DataSet<?> set = mData.getDataSetByIndex(mHighlighted.getDataSetIndex());
        if (!(set instanceof LineScatterCandleRadarDataSet)) return;
        LineScatterCandleRadarDataSet<?> lineSet = (LineScatterCandleRadarDataSet<?>) set;
        if (!lineSet.isDrawHighlightIndicatorsEnabled()) return;
        Entry e = mData.getEntryForHighlight(mHighlighted);
        if (e == null) return;
        valueToPixel(e.getX(), e.getY(), set.getAxisDependency(), pt);
        mPaint.setStyle(Paint.Style.STROKE);
        // Both lines are always drawn, 0.5dp wide; the library reads the set's highlight line
        // width and its vertical and horizontal indicator switches.
        mPaint.setStrokeWidth(dp(0.5f));
        mPaint.setColor(lineSet.getHighLightColor());
        canvas.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(), mPaint);
        canvas.drawLine(mViewPortHandler.contentLeft(), pt[1], mViewPortHandler.contentRight(), pt[1], mPaint);
    }

    private void drawMarker(Canvas canvas) {
        IMarker marker = getMarker();
        if (marker == null || mHighlighted == null) return;
        DataSet<?> set = mData.getDataSetByIndex(mHighlighted.getDataSetIndex());
        Entry e = mData.getEntryForHighlight(mHighlighted);
        if (set == null || e == null) return;
        valueToPixel(e.getX(), e.getY(), set.getAxisDependency(), pt);
        // Only x is checked, so a highlighted point above or below the content still gets the
        // marker; the library skips a marker whose position lies outside the content in either
        // direction.
        if (pt[0] < mViewPortHandler.contentLeft() || pt[0] > mViewPortHandler.contentRight()) return;
        marker.refreshContent(e, mHighlighted);
        marker.draw(canvas, pt[0], pt[1]);
    }

    /** Index range of the entries in view, one more on each side. */
    private int[] visibleRange(List<? extends Entry> values) {
        float low = getLowestVisibleX();
        float high = getHighestVisibleX();
        int from = 0;
        int to = values.size() - 1;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getX() < low) from = i;
            else break;
        }
        for (int i = values.size() - 1; i >= 0; i--) {
            if (values.get(i).getX() > high) to = i;
            else break;
        }
        return new int[]{from, to};
    }

    /** Where a filled line's fill ends: its formatter's value, else 0 when in range, else the nearer axis end. */
    private float fillLineY(LineDataSet set) {
        if (set.getFillFormatter() != null) return set.getFillFormatter().getFillLinePosition(set, this);
        YAxis axis = getAxis(set.getAxisDependency());
        if (axis.getAxisMinimum() <= 0f && axis.getAxisMaximum() >= 0f) return 0f;
        return axis.getAxisMinimum() > 0f ? axis.getAxisMinimum() : axis.getAxisMaximum();
    }

    protected void drawLineDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> values = set.getValues();
        if (!set.isVisible() || values.isEmpty()) return;
        int[] range = visibleRange(values);
        path.reset();
        float firstX = 0f;
        float lastX = 0f;
        for (int i = range[0]; i <= range[1]; i++) {
            Entry e = values.get(i);
            valueToPixel(e.getX(), e.getY(), set.getAxisDependency(), pt);
            if (i == range[0]) {
                path.moveTo(pt[0], pt[1]);
                firstX = pt[0];
            } else {
                path.lineTo(pt[0], pt[1]);
            }
            lastX = pt[0];
        }
        if (set.isDrawFilledEnabled()) {
            valueToPixel(0f, fillLineY(set), set.getAxisDependency(), pt);
            fillPath.set(path);
            fillPath.lineTo(lastX, pt[1]);
            fillPath.lineTo(firstX, pt[1]);
            fillPath.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fillPath);
                Rect bounds = new Rect();
                mViewPortHandler.getContentRect().roundOut(bounds);
                drawable.setBounds(bounds);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fillPath, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        // Lines are straight segments 1dp wide whatever the set's line width, mode or dash; the
        // library draws cubic, stepped and dashed lines and uses that width.
        mPaint.setStrokeWidth(dp(1f));
        mPaint.setColor(set.getColor());
        canvas.drawPath(path, mPaint);
        if (set.isDrawCirclesEnabled()) {
            for (int i = range[0]; i <= range[1]; i++) {
                Entry e = values.get(i);
                valueToPixel(e.getX(), e.getY(), set.getAxisDependency(), pt);
                mPaint.setStyle(Paint.Style.FILL);
                // Circles take the line colours at fixed radii of 4dp and 2dp with a white hole;
                // the library uses the set's circle colours, circle and hole radii and hole
                // colour.
                mPaint.setColor(set.getColor(i));
                canvas.drawCircle(pt[0], pt[1], dp(4f), mPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(pt[0], pt[1], dp(2f), mPaint);
                }
            }
        }
    }

    protected void drawBarDataSet(Canvas canvas, BarDataSet set, float barWidth) {
        List<BarEntry> values = set.getValues();
        if (!set.isVisible() || values.isEmpty()) return;
        int[] range = visibleRange(values);
        float[] other = new float[2];
        for (int i = range[0]; i <= range[1]; i++) {
            BarEntry e = values.get(i);
            valueToPixel(e.getX() - barWidth / 2f, Math.max(e.getY(), 0f), set.getAxisDependency(), pt);
            valueToPixel(e.getX() + barWidth / 2f, Math.min(e.getY(), 0f), set.getAxisDependency(), other);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getColor(i));
            canvas.drawRect(pt[0], pt[1], other[0], other[1], mPaint);
            if (set.getBarBorderWidth() > 0f) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dp(set.getBarBorderWidth()));
                // The border is always black; the library uses the set's bar border colour.
                mPaint.setColor(Color.BLACK);
                canvas.drawRect(pt[0], pt[1], other[0], other[1], mPaint);
            }
        }
    }

    protected void drawCandleDataSet(Canvas canvas, CandleDataSet set) {
        List<CandleEntry> values = set.getValues();
        if (!set.isVisible() || values.isEmpty()) return;
        int[] range = visibleRange(values);
        float[] other = new float[2];
        float half = 0.5f - set.getBarSpace();
        for (int i = range[0]; i <= range[1]; i++) {
            CandleEntry e = values.get(i);
            // Shadow: low to high.
            valueToPixel(e.getX(), e.getHigh(), set.getAxisDependency(), pt);
            valueToPixel(e.getX(), e.getLow(), set.getAxisDependency(), other);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(set.getShadowWidth()));
            // The shadow always takes the shadow colour; the library can paint it like the body
            // when setShadowColorSameAsCandle is on.
            mPaint.setColor(set.getShadowColor());
            canvas.drawLine(pt[0], pt[1], other[0], other[1], mPaint);
            // Body: open to close.
            valueToPixel(e.getX() - half, Math.max(e.getOpen(), e.getClose()), set.getAxisDependency(), pt);
            valueToPixel(e.getX() + half, Math.min(e.getOpen(), e.getClose()), set.getAxisDependency(), other);
            if (e.getClose() > e.getOpen()) {
                mPaint.setColor(set.getIncreasingColor());
                mPaint.setStyle(set.getIncreasingPaintStyle());
            } else if (e.getClose() < e.getOpen()) {
                mPaint.setColor(set.getDecreasingColor());
                mPaint.setStyle(set.getDecreasingPaintStyle());
            } else {
                mPaint.setColor(set.getColor());
                mPaint.setStyle(Paint.Style.STROKE);
            }
            mPaint.setStrokeWidth(dp(1f));
            if (pt[1] == other[1]) canvas.drawLine(pt[0], pt[1], other[0], other[1], mPaint);
            else canvas.drawRect(pt[0], pt[1], other[0], other[1], mPaint);
        }
    }
}
