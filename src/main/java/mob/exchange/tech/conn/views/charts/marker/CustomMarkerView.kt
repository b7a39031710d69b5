/*
 * Implements the library's IMarker by drawing straight onto the canvas rather than through a
 * layout. refreshContent formats the highlighted entry's y value into price. draw then strokes
 * full-width and full-height dashed lines through the point and paints the price label at the
 * right edge of the chart's content area. The zero offsets leave all placement to draw.
 */
package mob.exchange.tech.conn.views.charts.marker

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.components.IMarker
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import java.math.BigDecimal
import java.math.RoundingMode
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.views.charts.CustomCombinedChart

/**
 * Marker of the candle chart: dashed crosshair lines through the highlighted point and its price,
 * with [countSymbolAfterDots] digits, in a label on the right axis.
 *
 * @param labelPadding space around the label text, in pixels
 * @param labelTextSize label text size, in pixels
 */
class CustomMarkerView(
    private val context: Context,
    private val chart: CustomCombinedChart,
    private val labelPadding: Float,
    labelTextSize: Float
) : IMarker {

    private var countSymbolAfterDots = 2
    /**
     * Stays empty until an entry arrives; until then, draw shows an empty label box.
     */
    private var price = ""

    private val linePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.textPrimary_50)
        // Dashes 5 px long with gaps of 10 px.
        pathEffect = DashPathEffect(floatArrayOf(5f, 10f), 0f)
        strokeWidth = 2f
    }
    private val labelPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.backgroundDark)
    }
    private val textPaint = Paint().apply {
        isAntiAlias = true
        textSize = labelTextSize
        color = ContextCompat.getColor(context, R.color.textHeader)
    }

    fun setCountSymbolAfterDots(count: Int) {
        countSymbolAfterDots = count
    }

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        e ?: return
        // A null entry keeps the previous price. The float is read through its string form, so
        // 1.23456 with 2 places gives "1.23". A new count from setCountSymbolAfterDots takes
        // effect here, on the next refresh.
        price = BigDecimal(e.y.toString()).setScale(countSymbolAfterDots, RoundingMode.HALF_UP).toPlainString()
    }

    override fun getOffset(): MPPointF = MPPointF.getInstance(0f, 0f)

    override fun getOffsetForDrawingAtPoint(posX: Float, posY: Float): MPPointF = getOffset()

    override fun draw(canvas: Canvas?, posX: Float, posY: Float) {
        canvas ?: return
        val handler = chart.viewPortHandler
        canvas.drawLine(handler.contentLeft(), posY, handler.contentRight(), posY, linePaint)
        canvas.drawLine(posX, handler.contentTop(), posX, handler.contentBottom(), linePaint)

        val left = handler.contentRight()
        val halfHeight = textPaint.textSize / 2 + labelPadding
        // Uses the same label geometry as the chart's last-price label: text width plus two
        // paddings, centered on posY.
        canvas.drawRect(left, posY - halfHeight, left + textPaint.measureText(price) + 2 * labelPadding, posY + halfHeight, labelPaint)
        canvas.drawText(price, left + labelPadding, posY + textPaint.textSize / 2 - labelPadding / 2, textPaint)
    }
}
