/*
 * Maps a touch event's action code to a short readable label for debug output.
 */
package mob.exchange.tech.conn.utils

import android.view.MotionEvent

object DebugUtil
{
    fun parseEventAction(e: MotionEvent?): String
    {
        // A null event gives a null action, which falls through to "unknown", as does any unmapped
        // code.
        return when (e?.action)
        {
            MotionEvent.ACTION_DOWN         -> "down"
            MotionEvent.ACTION_UP           -> "up"
            MotionEvent.ACTION_MOVE         -> "move"
            MotionEvent.ACTION_CANCEL       -> "cancel"
            MotionEvent.ACTION_OUTSIDE      -> "outside"
            MotionEvent.ACTION_POINTER_DOWN -> "pointer down"
            MotionEvent.ACTION_POINTER_UP   -> "pointer up"
            MotionEvent.ACTION_HOVER_MOVE   -> "hover move"
            MotionEvent.ACTION_SCROLL       -> "scroll"

            else                            -> "unknown"
        }
    }
}
