/*
 * Shows a row of four clickable sort columns (name, volume, price, change) and tracks which one is
 * selected and in which direction. A click or a call to setSort goes through changeSelectedItem,
 * which highlights one column and reports whether it was already selected. The arrow is then
 * either set straight to the item's stored direction or flipped with an animation. Each SortItem
 * keeps its own direction, so returning to a column restores its last direction, while
 * selectedSortType and selectedSortDirection mirror the current choice; only clicks notify the
 * subscribed listener.
 */
package mob.exchange.tech.conn.fragments.markets.sort

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.visible

class SortView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Held until unsubscribeFromSortChanged clears it; while null, clicks still update the view
     * but report nothing.
     */
    private var sortListener: MarketsSortListener? = null
    private var selectedSortType: SortEntity? = null
    private var selectedSortDirection: SortDirection? = null
    /**
     * Filled once in init in display order; changeSelectedItem falls back to the first entry, the
     * name column, when no item matches.
     */
    private val sortItems = ArrayList<SortItem>()

    init {
        View.inflate(getContext(), R.layout.layout_markets_sort, this)

        // Each entry ties a column's container, title and arrow views to one SortEntity, and every
        // item starts with direction DESC.
        sortItems.add(SortItem(findViewById(R.id.container_name), findViewById(R.id.tv_name), findViewById(R.id.iv_name_arrow), SortEntity.NAME))
        sortItems.add(SortItem(findViewById(R.id.container_vol), findViewById(R.id.tv_vol), findViewById(R.id.iv_vol_arrow), SortEntity.VOL))
        sortItems.add(SortItem(findViewById(R.id.container_price), findViewById(R.id.tv_price), findViewById(R.id.iv_price_arrow), SortEntity.LAST_PRISE))
        sortItems.add(SortItem(findViewById(R.id.container_change), findViewById(R.id.tv_change), findViewById(R.id.iv_change_arrow), SortEntity.CHANGE))

        sortItems.forEach {
            it.container.setOnClickListener(this)
        }
    }

    /**
     * Applies a sort chosen from outside without notifying the listener; the direction is stored
     * on the matching item, so later clicks toggle from it.
     */
    fun setSort(sortType: SortEntity, sortDirection: SortDirection) {
        this.selectedSortType = sortType
        this.selectedSortDirection = sortDirection

        sortType ?: return
        sortDirection ?: return

        for (sortItem in sortItems) {
            if (sortItem.sortType == sortType) {
                sortItem.sortDirection = sortDirection
            }
        }
        // selectedSortType was just assigned, so changeSelectedItem reports the same type here;
        // that flag is ignored and the arrow is placed without animation.
        setArrowRotation(changeSelectedItem(this.selectedSortType!!).first)
    }

    fun subscribeToSortChanged(listener: MarketsSortListener) {
        this.sortListener = listener
    }

    fun unsubscribeFromSortChanged() {
        this.sortListener = null
    }

    override fun onClick(v: View?) {
        var sortType: SortEntity? = null

        when (v?.id) {
            R.id.container_name -> {
                sortType = SortEntity.NAME
            }
            R.id.container_vol -> {
                sortType = SortEntity.VOL
            }
            R.id.container_price -> {
                sortType = SortEntity.LAST_PRISE
            }
            R.id.container_change -> {
                sortType = SortEntity.CHANGE
            }
        }

        sortType ?: return

        // A different column keeps the direction it last had, e.g. DESC on its first click, and
        // only takes the matching rotation.
        val pair = changeSelectedItem(sortType)

        // Clicking the already selected column flips its direction
        if (pair.second)
            changeArrowRotation(pair.first)
        else
            setArrowRotation(pair.first)


        // The listener receives the direction left by the arrow methods, which copy it from the
        // selected item.
        selectedSortType?.let {
            selectedSortDirection?.let { direction ->
                sortListener?.sortIsChanged(it, direction)
            }
        }
    }

    private fun changeSelectedItem(sortType: SortEntity): Pair<SortItem, Boolean> {
        // Computed before selectedSortType is reassigned below, otherwise it would always be true.
        val isSameType = sortType == selectedSortType
        var selectedItem = sortItems[0]
        for (item in sortItems) {
            if (item.sortType == sortType) {
                item.title.setTextColor(ContextCompat.getColor(context, R.color.primary))
                selectedItem = item
                item.arrow.visible()
            } else {
                item.title.setTextColor(ContextCompat.getColor(context, R.color.textPrimary_50))
                item.arrow.invisible()
            }

        }
        selectedSortType = sortType
        return Pair(selectedItem, isSameType)
    }

    private fun setArrowRotation(sortItem: SortItem) {
        // ASC turns the arrow by 180 degrees and DESC leaves it at 0.
        val degrees = if (sortItem.sortDirection == SortDirection.ASC) 180f else 0f
        sortItem.arrow.rotation = degrees
        this.selectedSortDirection = sortItem.sortDirection
    }

    /**
     * Toggles the item's stored direction and animates to the new angle, e.g. ASC at 180 becomes
     * DESC at 0.
     */
    private fun changeArrowRotation(sortItem: SortItem) {
        if (sortItem.sortDirection == SortDirection.ASC) {
            sortItem.sortDirection = SortDirection.DESC
            sortItem.arrow.animate().rotation(0f)
        } else {
            sortItem.sortDirection = SortDirection.ASC
            sortItem.arrow.animate().rotation(180f)
        }
        this.selectedSortDirection = sortItem.sortDirection
    }

    inner class SortItem(
            var container: LinearLayout,
            var title: TextView,
            var arrow: ImageView,
            var sortType: SortEntity,
            var sortDirection: SortDirection = SortDirection.DESC
    )

    public interface MarketsSortListener {
        fun sortIsChanged(sortEntity: SortEntity, sortDirection: SortDirection)
    }
}
