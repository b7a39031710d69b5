/*
 * Asks subclasses for another page when a list scrolled by a LinearLayoutManager reaches its last
 * item. It does this only while subclasses report that nothing is loading and the last page is not
 * reached.
 */
package mob.exchange.tech.conn.fragments.reports

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class PaginationScrollListener(
    var layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        // Every scroll event repeats this check, so a subclass must report isLoading as true once
        // a load starts. Otherwise loadMoreItems runs again.
        if (!isLoading() && !isLastEntities()) {
            // For example, 10 visible children starting at position 40, out of 50 items, gives 50
            // >= 50 and triggers a load. A first position of -1, returned when nothing is visible,
            // blocks it.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                && firstVisibleItemPosition >= 0
            ) {
                loadMoreItems()
            }
        }
    }

    abstract fun loadMoreItems()
    abstract fun isLastEntities(): Boolean
    abstract fun isLoading(): Boolean
}
