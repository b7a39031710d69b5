package mob.exchange.tech.conn.utils

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Scroll listener that requests the next page when the list is scrolled near its end.
 */
abstract class EndlessRecyclerViewScrollListener : RecyclerView.OnScrollListener
{
    //The total number of items in the dataset after the last load
    private var previousTotalItemCount = 0

    //True if we are still waiting for the last set of data to load.
    private var loading = true

    //The minimum amount of items to have below your current scroll position before loading more.
    private var visibleThreshold = 5

    //The current offset index of data you have loaded
    private var currentPage = 0

    //Sets the starting page index
    private var startingPageIndex = 0

    // Set by every constructor, so it is always initialized before any scroll callback.
    internal lateinit var mLayoutManager: RecyclerView.LayoutManager

    constructor(layoutManager: androidx.recyclerview.widget.GridLayoutManager)
    {
        mLayoutManager = layoutManager
        // The threshold counts rows, so it is scaled by the span count; for example, 5 rows times
        // 3 spans means 15 items.
        visibleThreshold = visibleThreshold * layoutManager.spanCount
    }

    constructor(layoutManager: androidx.recyclerview.widget.LinearLayoutManager)
    {
        mLayoutManager = layoutManager
    }

    constructor(layoutManager: androidx.recyclerview.widget.StaggeredGridLayoutManager)
    {
        mLayoutManager = layoutManager
        visibleThreshold = visibleThreshold * layoutManager.spanCount
    }

    fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int
    {
        // Returns the largest position over all staggered spans; an empty array gives 0.
        var maxSize = 0
        var index = 0
        val len = lastVisibleItemPositions.size

        while (index < len)
        {
            if (index == 0)
            {
                maxSize = lastVisibleItemPositions[index]
            }
            else if (lastVisibleItemPositions[index] > maxSize)
            {
                maxSize = lastVisibleItemPositions[index]
            }

            index++
        }
        return maxSize
    }

    // This happens many times a second during a scroll, so be wary of the code you place here.
    // We are given a few useful parameters to help us work out if we need to load some more data,
    // but first we check if we are waiting for the previous load to finish.
    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int)
    {
        // Checking for Grid before Linear matters because GridLayoutManager is a subclass of
        // LinearLayoutManager; any other manager leaves the position at 0.
        val totalItemCount = mLayoutManager.itemCount
        var lastVisibleItemPosition = 0

        when (mLayoutManager)
        {
            is androidx.recyclerview.widget.StaggeredGridLayoutManager -> lastVisibleItemPosition = getLastVisibleItem((mLayoutManager
                    as androidx.recyclerview.widget.StaggeredGridLayoutManager).findLastVisibleItemPositions(null))
            is androidx.recyclerview.widget.GridLayoutManager          ->
            {
                lastVisibleItemPosition = (mLayoutManager
                        as androidx.recyclerview.widget.GridLayoutManager).findLastVisibleItemPosition()
            }
            is androidx.recyclerview.widget.LinearLayoutManager        -> lastVisibleItemPosition = (mLayoutManager
                    as androidx.recyclerview.widget.LinearLayoutManager).findLastVisibleItemPosition()
        }

        // If the total item count dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount)
        {
            // A smaller count means the list was replaced, so paging restarts from the first page.
            currentPage = startingPageIndex
            previousTotalItemCount = totalItemCount
            if (totalItemCount == 0)
            {
                // With an empty list we wait for the first load to grow the count before paging
                // again.
                loading = true
            }
        }

        // If it's still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && totalItemCount > previousTotalItemCount)
        {
            // Any growth in the count is taken as the end of the pending load.
            loading = false
            previousTotalItemCount = totalItemCount
        }

        // If it isn't currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        // threshold should reflect how many total columns there are too
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount)
        {

            currentPage++

            onLoadMore(currentPage, totalItemCount, view)

            // Blocks further requests until the item count grows.
            loading = true
        }
    }

    // Call this method whenever performing new searches
    fun resetState()
    {
        // Forgets the old count so the next data set is treated as a fresh first page.
        currentPage = startingPageIndex
        previousTotalItemCount = 0
        loading = true
    }

    // Defines the process for actually loading more data based on page
    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)
}
