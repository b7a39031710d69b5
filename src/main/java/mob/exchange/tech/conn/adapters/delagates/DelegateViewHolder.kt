/*
 * A holder for one item type; bind stores the item and calls onBind, and a ClassCastException
 * there clears the stored item and prints the trace instead of propagating.
 */
package mob.exchange.tech.conn.adapters.delagates

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class DelegateViewHolder<T : DelegateItem>(view:View) : RecyclerView.ViewHolder(view) {

    var item: T? = null

    fun bind(item: DelegateItem) {
        try {
            this.item = item as T
            onBind(item)
        } catch (e: ClassCastException) {
            this.item = null
            Throwable("invalid type of item in bind method",e)
            e.printStackTrace()
        }
    }
    protected abstract fun onBind(item:T)
}
