/*
 * Extends the library's CombinedChart with overlays drawn after the data and with its own touch
 * handling. onTouchEvent first checks for a tap on the fast-forward circle. In long-press mode it
 * then moves the highlight with the finger; otherwise it lets the library pan and clamps the right
 * edge to maxVisiblePosition. onDraw adds the last-price line and label and, while chartAtTheEnd
 * is false, the fast-forward circle, whose rectangle is also the tap target.
 */
package mob.exchange.tech.conn.views.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.highlight.Highlight
import java.math.RoundingMode
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.X_MAX

/**
 * The candle chart: besides the data it shows the last price on the right axis, a fast-forward
 * button back to the last candle while the view is scrolled away from it, and after a long
 * press it moves the highlight with the finger instead of dragging.
 */
class CustomCombinedChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : CombinedChart(context, attrs) {

    interface ChartControlsListener {
        fun onFastForwardClicked()
    }

    /**
     * Side of the chart to show the legend on: away from the highlighted point.
     */
    enum class Position { LEFT, RIGHT }

    /**
     * Set only by highlightValue: RIGHT when the point lies in the left half of the content,
     * otherwise LEFT.
     */
    var position: Position = Position.LEFT
        private set

    /**
     * True while the last candle is in view; otherwise the fast-forward button shows.
     */
    var chartAtTheEnd = true
        set(value) {
            field = value
            // Redraws at once, so the button appears or disappears with the flag.
            invalidate()
        }

    /**
     * The largest x the view may scroll to, as CandleDragListener keeps it.
     */
    var maxVisiblePosition: String = X_MAX

    /**
     * Nothing here sets it to true; onTouchEvent resets it on ACTION_UP or ACTION_CANCEL.
     */
    var isLongPressDetected = false

    val isLongPressAction: Boolean
        get() = isLongPressDetected

    private var controlsListener: ChartControlsListener? = null
    private var fractionSize = 2
    private var paddingRightAdaptive = 0f

    private var lastPrice: String? = null
    private var lastPriceIsDecrease = false

    /**
     * Set on each draw of the button and used as its tap area; until the first draw it is empty,
     * so no tap can match it.
     */
    private val fastForwardRect = RectF()
    private val controlPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10f * resources.displayMetrics.scaledDensity
    }

    fun setChartControlsListener(listener: ChartControlsListener) {
        controlsListener = listener
    }

    fun setFractionSize(size: Int) {
        fractionSize = size
        invalidate()
    }

    fun getPaddingRightAdaptive(): Float = paddingRightAdaptive

    fun setPaddingRightAdaptive(padding: Float) {
        paddingRightAdaptive = padding
    }

    /**
     * Shows [price] at its height on the right axis, red when it fell, green when it rose.
     */
    fun updateLastPriceToShow(price: String, isDecrease: Boolean) {
        // Formats to fractionSize places with HALF_UP: "0.125" with 2 places gives "0.13". A
        // string that is not a number is kept as it is, and a later setFractionSize does not
        // reformat the stored price.
        lastPrice = price.toBigDecimalOrNull()?.setScale(fractionSize, RoundingMode.HALF_UP)?.toPlainString() ?: price
        lastPriceIsDecrease = isDecrease
        invalidate()
    }

    override fun highlightValue(h: Highlight?, callListener: Boolean) {
        h?.let {
            // With a content width of 1000, a point at xPx 300 puts the legend RIGHT; a null
            // highlight leaves position as it was.
            position = if (it.xPx < viewPortHandler.contentWidth() / 2) Position.RIGHT else Position.LEFT
        }
        super.highlightValue(h, callListener)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The fast-forward tap comes before everything else and counts only on ACTION_UP inside
        // the drawn circle while the circle shows; the up event is consumed, so the library never
        // sees it.
        if (event.actionMasked == MotionEvent.ACTION_UP && !chartAtTheEnd &&
            fastForwardRect.contains(event.x, event.y)
        ) {
            controlsListener?.onFastForwardClicked()
            return true
        }
        // In long-press mode every event is consumed, so the library neither pans nor zooms; each
        // move highlights the value under the finger and calls the listener.
        if (isLongPressDetected) {
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> highlightValue(getHighlightByTouchPoint(event.x, event.y), true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isLongPressDetected = false
            }
            return true
        }
        val handled = super.onTouchEvent(event)
        val max = maxVisiblePosition.toFloatOrNull()
        // Clamps after a pan: with 40..100 in view and a max of 90, moveViewToX(30) shifts the
        // window to 30..90. A max that does not parse turns the clamp off.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && max != null && highestVisibleX > max) {
            moveViewToX(max - (highestVisibleX - lowestVisibleX))
        }
        return handled
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data == null) return
        drawLastPrice(canvas)
        if (!chartAtTheEnd) drawFastForward(canvas)
    }

    private fun drawLastPrice(canvas: Canvas) {
        val price = lastPrice ?: return
        val value = price.toFloatOrNull() ?: return
        val min = axisRight.axisMinimum
        val max = axisRight.axisMaximum
        // Skips a price outside the right axis range, and skips max <= min, which would divide by
        // zero below.
        if (max <= min || value < min || value > max) return
        val handler = viewPortHandler
        // Maps the axis value to pixels linearly: min 100, max 200, value 150, bottom 500 and
        // height 400 give y 300.
        val y = handler.contentBottom() - (value - min) / (max - min) * handler.contentHeight()
        val color = ContextCompat.getColor(context, if (lastPriceIsDecrease) R.color.negative else R.color.positive)
        val padding = 2f * resources.displayMetrics.density
        val textWidth = labelPaint.measureText(price)
        val textHeight = labelPaint.textSize

        // controlPaint is shared by all overlays, so its style and color are set before each
        // drawing.
        controlPaint.style = Paint.Style.STROKE
        controlPaint.color = color
        controlPaint.strokeWidth = resources.displayMetrics.density
        canvas.drawLine(handler.contentLeft(), y, handler.contentRight(), y, controlPaint)

        controlPaint.style = Paint.Style.FILL
        val left = handler.contentRight()
        canvas.drawRect(left, y - textHeight / 2 - padding, left + textWidth + 2 * padding, y + textHeight / 2 + padding, controlPaint)
        labelPaint.color = ContextCompat.getColor(context, R.color.textHeader)
        canvas.drawText(price, left + padding, y + textHeight / 2 - padding / 2, labelPaint)
    }

    private fun drawFastForward(canvas: Canvas) {
        val handler = viewPortHandler
        val size = 24f * resources.displayMetrics.density
        val margin = 8f * resources.displayMetrics.density
        // A 24 dp circle set 8 dp in from the content's lower right corner.
        fastForwardRect.set(
            handler.contentRight() - size - margin,
            handler.contentBottom() - size - margin,
            handler.contentRight() - margin,
            handler.contentBottom() - margin
        )
        controlPaint.style = Paint.Style.FILL
        controlPaint.color = ContextCompat.getColor(context, R.color.backgroundDark)
        canvas.drawOval(fastForwardRect, controlPaint)

        // Two arrow heads pointing right
        controlPaint.color = ContextCompat.getColor(context, R.color.textHeader)
        val cy = fastForwardRect.centerY()
        val half = size / 4
        val arrows = Path()
        // Each arrow is size/4 wide. Starting at left + size/4 and at the center, the pair spans
        // size/4 to 3·size/4, so it sits centered in the circle.
        for (start in listOf(fastForwardRect.left + size / 4, fastForwardRect.centerX())) {
            arrows.moveTo(start, cy - half)
            arrows.lineTo(start + half, cy)
            arrows.lineTo(start, cy + half)
            arrows.close()
        }
        canvas.drawPath(arrows, controlPaint)
    }
}
