/*
 * Spinner adapter over a fixed array of source names. It uses a compact layout for the closed
 * spinner and a dropdown layout that marks the row at selectedPosition with a check image.
 */
package mob.exchange.tech.conn.adapters.detailindicator

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class SpinnerSourceAdapter(
    private val sources: Array<String>
) : BaseAdapter() {
    /**
     * Defaults to the first source; the owner sets it, and it affects only dropdown rows drawn
     * afterwards.
     */
    var selectedPosition: Int = 0

    override fun getItem(position: Int): Any {
        return sources[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return sources.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView
            ?: LayoutInflater.from(parent!!.context).inflate(R.layout.item_indicator_source, parent, false)
        view.findViewById<AppCompatTextView>(R.id.tv_source_main).text = sources[position]
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView
            ?: LayoutInflater.from(parent!!.context).inflate(R.layout.item_indicator_source_dropdown, parent, false)
        view.findViewById<TextView>(R.id.tv_source).text = sources[position]
        // Both branches set visibility, because a recycled row may still carry the mark from
        // another position.
        if (position == selectedPosition) view.findViewById<AppCompatImageView>(R.id.iv_source_selected).visible()
        else view.findViewById<AppCompatImageView>(R.id.iv_source_selected).gone()
        return view
    }
}
