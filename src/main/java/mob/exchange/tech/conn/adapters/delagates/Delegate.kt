/*
 * Base for one row kind in a mixed list: its view type is the hash of the item class name, and it
 * inflates its layout before the subclass builds the holder.
 */
package mob.exchange.tech.conn.adapters.delagates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class Delegate<T : DelegateItem>(itemClazz:Class<T>) {

    var viewType: Int = itemClazz.name.hashCode()

    fun onCreateViewHolder(parent: ViewGroup): DelegateViewHolder<T> {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(layout, parent, false)
            return onCreateViewHolder(view)
    }

    abstract fun onCreateViewHolder(view: View): DelegateViewHolder<T>

    abstract val layout: Int

}
