// Stand-in for MPAndroidChart (com.github.mikephil.charting), not the library: written from the
// app's calls. A chart view: holds its data, x axis, description, legend, marker, the highlighted
// point and the listeners; BarLineChartBase does the drawing and the touch handling.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final XAxis mXAxis = new XAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private IMarker marker;
    protected Highlight mHighlighted;
    private String noDataText = "No chart data available.";
    protected boolean mTouchEnabled = true;
    private boolean dragDecelerationEnabled = true;
    protected OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener gestureListener;
    protected float mExtraLeft;
    protected float mExtraTop;
    protected float mExtraRight;
    protected float mExtraBottom;
    /** Work that needs the view's size (moving the view port), kept until it is known. */
    private final List<Runnable> pendingJobs = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public T getData() { return mData; }

    /** Takes the data, drops the highlight and recomputes the axes. */
    public void setData(T data) {
        mData = data;
        mHighlighted = null;
        if (data == null) return;
        notifyDataSetChanged();
        invalidate();
    }

    /** Recomputes axes and offsets after the data changed. */
    public abstract void notifyDataSetChanged();

    /** Drops the data and the highlight. */
    public void clear() {
        mData = null;
        mHighlighted = null;
        invalidate();
    }

    public boolean isEmpty() {
        return mData == null || mData.getEntryCount() <= 0;
    }

    public XAxis getXAxis() { return mXAxis; }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public IMarker getMarker() { return marker; }

    public void setMarker(IMarker marker) { this.marker = marker; }

    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }

    public void setNoDataText(String text) { this.noDataText = text == null ? "" : text; }

    public void setTouchEnabled(boolean enabled) { this.mTouchEnabled = enabled; }

    public boolean isDragDecelerationEnabled() { return dragDecelerationEnabled; }

    public void setDragDecelerationEnabled(boolean enabled) { this.dragDecelerationEnabled = enabled; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.mSelectionListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() { return gestureListener; }

    public void setOnChartGestureListener(OnChartGestureListener listener) { this.gestureListener = listener; }

    /** Room (dp) added around the content when the chart works out its own offsets. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = left;
        mExtraTop = top;
        mExtraRight = right;
        mExtraBottom = bottom;
    }

    public Highlight getHighlighted() { return mHighlighted; }

    /** Highlights h (null clears), without telling the listener. */
    public void highlightValue(Highlight h) {
        highlightValue(h, false);
    }

    public void highlightValue(Highlight h, boolean callListener) {
        Entry e = null;
        if (h != null && mData != null) e = mData.getEntryForHighlight(h);
        mHighlighted = e == null ? null : h;
        if (callListener && mSelectionListener != null) {
            if (mHighlighted == null) mSelectionListener.onNothingSelected();
            else mSelectionListener.onValueSelected(e, h);
        }
        invalidate();
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    protected float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /** Runs job next on the main thread if the chart has its size, else once it has. */
    protected void runWhenSized(Runnable job) {
        if (mViewPortHandler.hasChartDimens()) mainHandler.post(job);
        else pendingJobs.add(job);
    }

    protected abstract void calculateOffsets();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The dimensions are taken for any size and afterwards only calculateOffsets is called,
        // whereas MPAndroidChart accepts only sizes between 0 and 10000 and calls
        // notifyDataSetChanged.
        mViewPortHandler.setChartDimens(w, h);
        calculateOffsets();
        if (mViewPortHandler.hasChartDimens()) {
            List<Runnable> jobs = new ArrayList<>(pendingJobs);
            pendingJobs.clear();
            for (Runnable job : jobs) mainHandler.post(job);
        }
    }

    /** The no-data text in the middle, and the description in the lower right corner. */
    protected void drawNoData(Canvas canvas) {
        if (noDataText.isEmpty()) return;
        // The no-data text always uses this fixed colour and a 12 sp size, whereas MPAndroidChart
        // lets the colour be changed and sizes this text at 12 dp.
        mTextPaint.setColor(Color.rgb(247, 189, 51));
        mTextPaint.setTextSize(sp(12f));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
    }

    protected void drawDescription(Canvas canvas) {
        if (!description.isEnabled() || description.getText().isEmpty()) return;
        mTextPaint.setColor(description.getTextColor());
        mTextPaint.setTextSize(sp(description.getTextSize()));
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        // The description is always drawn 4 dp in from the content's lower right corner, whereas
        // MPAndroidChart places it by the description's own position or x and y offsets.
        canvas.drawText(description.getText(), mViewPortHandler.contentRight() - dp(4f),
                mViewPortHandler.contentBottom() - dp(4f), mTextPaint);
    }
}
