/*
 * Draws a highlight as dashed horizontal and vertical lines crossing at the given point, plus a
 * faint circle centred there. The rectangle and both paths are reused and reset on each draw call.
 * Line lengths come from the chart's reported width and height. Entry data is ignored, so every
 * highlight looks the same.
 */
package mob.exchange.tech.conn.views.charts.marker

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.components.IMarker
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.dimenPx
import mob.exchange.tech.conn.views.charts.CustomChart

class CustomCenterMarkerView(private val context: Context, private val chart: CustomChart) : IMarker {
    companion object {
        private const val DASH_LINE_SIZE = 5F
        private const val DASH_EMPTY_SIZE = 10F
        private const val DASH_STOKE_WIDTH = 5F
        private const val OFFSET = 16F
        private const val OFFSET_POINT = 32F
    }

    private val linePaint = Paint().apply {
        isAntiAlias = true
        isDither = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.textPrimary_50)
        pathEffect = DashPathEffect(floatArrayOf(DASH_LINE_SIZE, DASH_EMPTY_SIZE), 0f)
        strokeWidth = DASH_STOKE_WIDTH
    }
    private val circlePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        color = ContextCompat.getColor(context, R.color.textHeader)
        // Ten percent opacity: 255 * 10 / 100 = 25.5, which truncates to 25, so the circle stays
        // mostly transparent.
        alpha = (255 * 10.0 / 100.0).toInt()
    }
    private val center = RectF()
    private val dashHorizontalLine = Path()
    private val dashVerticalLine = Path()

    private val circleRadius = context.dimenPx(R.dimen.depth_chart_oval)

    /**
     * Moves the marker 16 px left and up from the point, so (100, 50) becomes (84, 34); draw does
     * not read this value.
     */
    override fun getOffsetForDrawingAtPoint(x: Float, y: Float): MPPointF =
        MPPointF.getInstance(x - OFFSET, y - OFFSET)

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
    }

    override fun getOffset(): MPPointF =
        MPPointF.getInstance(OFFSET_POINT, OFFSET_POINT)

    override fun draw(canvas: Canvas?, x: Float, y: Float) {
        // Square bounds around (x, y), so drawOval produces a circle centred on the point.
        center.set(
            x - circleRadius,
            y - circleRadius,
            x + circleRadius,
            y + circleRadius
        )
        dashHorizontalLine.apply {
            reset()
            moveTo(0F, y)
            // The control point equals the start point, so the curve is a straight line from the
            // left edge to the chart width.
            quadTo(0F, y, chart.getWidthChart(), y)
        }


        dashVerticalLine.apply {
            reset()
            moveTo(x, 0F)
            quadTo(x, 0F, x, chart.getHeightChart())
        }

        // Nothing is drawn for a null canvas; the lines go first so the circle sits on top.
        canvas?.apply {
            drawPath(dashHorizontalLine, linePaint)
            drawPath(dashVerticalLine, linePaint)
            drawOval(center, circlePaint)
        }
    }
}
