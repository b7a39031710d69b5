/*
 * Changes LinearLayoutManager in one place: onLayoutChildren runs the normal layout inside a try
 * block. The vertical orientation is the default of the one-argument constructor.
 */
package mob.exchange.tech.conn.views

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

/**
 * A vertical LinearLayoutManager for lists whose data is replaced while a layout pass runs: the
 * pass that finds the adapter out of step with its last notification is dropped instead of
 * crashing, and the next one lays out the new data.
 */
class WrapContentLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // Only this exception is caught, so others still propagate; the dropped pass is logged
            // as a warning with its exception.
            Timber.w(e, "Layout pass dropped: adapter changed during layout")
        }
    }
}
