package mob.exchange.tech.conn.utils

import android.view.MotionEvent
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.atan2

const val X_MAX = "99.5"

/**
 *  Custom Drag listener class
 */
class CandleDragListener
{

    //previous x and y axis to detect drag
    var previousX = 0.0f
    var previousY = 0.0f
    var highestX = X_MAX

    //detect drag direction
    var detectedDirection: Direction? = null

    //detect direction enum
    enum class Direction
    {
        up,
        down, left, right;

        companion object
        {

            //get direction from angle
            fun fromAngle(angle: Double): Direction
            {
                return when
                {
                    // Upward band is 45 to 115 degrees, wider than the others; ranges include the
                    // start and exclude the end.
                    inRange(angle, 45f, 115f) -> up
                    inRange(angle, 0f, 45f) || inRange(angle, 315f, 360f) -> right
                    // Anything left over, 115 to 250 degrees, counts as left.
                    inRange(angle, 250f, 315f) -> down
                    else                      -> left
                }
            }

            private fun inRange(angle: Double, init: Float, end: Float): Boolean
            {
                return (angle >= init) && (angle < end)
            }
        }
    }

    // Only the single-pointer actions are handled; other actions leave the state unchanged.
    fun intercept(e: MotionEvent)
    {
        when (e.action)
        {
            MotionEvent.ACTION_DOWN ->
            {
                previousX = e.x
                previousY = e.y
            }
            MotionEvent.ACTION_MOVE ->
            {
                // A move with no change in position would give an angle from a zero vector, so it
                // is ignored.
                if (previousX == e.x && previousY == e.y) return

                detectedDirection = getDirection(previousX, previousY, e.x, e.y)
            }
            MotionEvent.ACTION_UP   ->
            {
                // Release clears the direction so the next gesture starts without one.
                detectedDirection = null
                previousY = 0.0f
                previousX = 0.0f
            }
        }
    }

    /**
     * Get drag direction
     *
     * @param x1 previous x position
     * @param y1 previous y position
     * @param x2 current x position
     * @param y2 current y position
     *
     * @return one of the values of Direction enum [up,down,left,right]
     */
    fun getDirection(x1: Float, y1: Float, x2: Float, y2: Float): CandleDragListener.Direction
    {
        val angle = getAngle(x1, y1, x2, y2)
        return CandleDragListener.Direction.fromAngle(angle)
    }

    /**
     * get angle from user drag, to detect drag direction
     *
     * @param x1 previous x position
     * @param y1 previous y position
     * @param x2 current x position
     * @param y2 current y position
     *
     * @return angle from drag
     */
    fun getAngle(x1: Float, y1: Float, x2: Float, y2: Float): Double
    {
        // Screen y grows downward, so y1 - y2 makes upward drags positive. The +PI, then +180 and
        // mod 360, give 0 to 360 degrees with 0 pointing right; for example, a straight-up drag
        // gives 90.
        val rad = atan2((y1 - y2).toDouble(), (x2 - x1).toDouble()) + Math.PI
        return (rad * 180 / Math.PI + 180) % 360
    }

    // Rounds half up to one decimal; for example, 12.34 becomes "12.3" and 99.45 becomes "99.5".
    fun roundX(x: Float): String = BigDecimal(x.toDouble()).setScale(1, RoundingMode.HALF_UP).toPlainString()
}
