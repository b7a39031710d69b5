/*
 * Routes each list item to the delegate registered under the item's view type. Delegates should be
 * added before update, because update stamps each item's view type from its runtime class name and
 * creating a holder then looks that number up.
 */
package mob.exchange.tech.conn.adapters.delagates

import android.view.ViewGroup
import androidx.collection.SparseArrayCompat
import androidx.recyclerview.widget.RecyclerView

class DelegateAdapter : RecyclerView.Adapter<DelegateViewHolder<out DelegateItem>>() {

    private val delegates: SparseArrayCompat<Delegate<out DelegateItem>> = SparseArrayCompat()
    private var items: ArrayList<out DelegateItem> = arrayListOf()

    fun addDelegate(delegate: Delegate<out DelegateItem>){
        delegates.put(delegate.viewType, delegate)
    }

  fun update(items: ArrayList<out DelegateItem>) {
        // Only the list is copied; the item objects are shared, so later changes to their fields
        // are seen on rebind.
        this.items = arrayListOf<DelegateItem>().apply {
            addAll(items)
        }
        // view type comes from the item's class name, the same way Delegate computes it
        this.items.forEach {
            it.initViewType(it.javaClass.name)
        }
            notifyDataSetChanged()
  }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DelegateViewHolder<out DelegateItem> {
        // Fails here if an item's runtime class has no registered delegate, for example a subclass
        // of the delegate's item class.
        val delegate: Delegate<out DelegateItem> = delegates.get(viewType) ?: throw IllegalArgumentException("delegate with viewType: $viewType doesn't exist")
        return delegate.onCreateViewHolder(viewGroup)

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: DelegateViewHolder<out DelegateItem>, position: Int) {
        viewHolder.bind(items[position])
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }
}
