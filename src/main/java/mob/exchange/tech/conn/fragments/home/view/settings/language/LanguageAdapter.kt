/*
 * Lists every Language constant in a RecyclerView and passes each tapped item to the constructor's
 * callback. Rows come from item_language and are bound by LanguageViewHolder, which marks the row
 * matching selectedLanguage.
 */
package mob.exchange.tech.conn.fragments.home.view.settings.language

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.language.Language
import mob.exchange.tech.conn.utils.language.LanguageHelper

class LanguageAdapter(val onClickListener: (Language) -> (Unit)) :
        RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {
    /**
     * Holds the enum constants in declaration order, so an adapter position maps straight to a
     * constant.
     */
    private val data = arrayListOf<Language>().apply { addAll(Language.values().toList()) }

    /**
     * Read once at construction, so the highlight shows the language that was active when the
     * adapter was created.
     */
    private var selectedLanguage = LanguageHelper.getLanguage()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_language, parent, false)
        val viewHolder = LanguageViewHolder(itemView)
        // Attached once per holder, and the position is read at click time, so a recycled holder
        // reports the item it is showing now.
        viewHolder.itemView.setOnClickListener { onClickListener.invoke(data[viewHolder.adapterPosition]) }
        return viewHolder
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        holder.bind(data[position], selectedLanguage)
    }

    class LanguageViewHolder(view: View,
                             private val tvLanguage: TextView = view.findViewById(R.id.tv_language)
    ) : RecyclerView.ViewHolder(view) {
        fun bind(language: Language, selectedLanguage: Language) {
            with(itemView.context) {
                tvLanguage.text = language.getFull(this)
                // Only the row equal to selectedLanguage gets the selected state.
                tvLanguage.isSelected = (language == selectedLanguage)
            }
        }
    }
}
