/*
 * Shows a list of IsoCountry rows, keeping the full list and a filtered copy side by side, so that
 * filtering never loses entries. setCountries replaces both lists, setFilter rebuilds only the
 * filtered copy from the full list, and every row, count and click reads from the filtered copy. A
 * tap on a row passes the country at that row's position to onSelect.
 */
package mob.exchange.tech.conn.fragments.kyc.select_country

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.utils.extensions.gone

class SelectKycCountryAdapter(
    private val showNumber: Boolean,
    val onSelect: (IsoCountry) -> Unit
) :
    RecyclerView.Adapter<SelectKycCountryAdapter.IsoCountryViewHolder>() {

    /**
     * Full list, changed only by setCountries; every filter pass starts from it.
     */
    private val isoCountries = arrayListOf<IsoCountry>()
    /**
     * Visible subset; each position in the list maps to an index here.
     */
    private val isoFiltered = arrayListOf<IsoCountry>()

    class IsoCountryViewHolder(
        view: View,
        private val showNumber: Boolean,
        private val shortName: TextView = view.findViewById(R.id.tvShortName),
        private val fullName: TextView = view.findViewById(R.id.tvFullName),
        private val phoneCode: TextView = view.findViewById(R.id.tvPhoneCode),
    ) : RecyclerView.ViewHolder(view) {

        fun bind(isoCountry: IsoCountry) {
            shortName.text = isoCountry.codeV2
            fullName.text = isoCountry.country
            phoneCode.text = isoCountry.phoneNumber
            // The phone code view is hidden but never shown again; since showNumber is fixed for
            // the whole adapter, every holder ends up in the same state.
            if (!showNumber)
                phoneCode.gone()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IsoCountryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_kyc_country, parent, false)
        return IsoCountryViewHolder(view, showNumber).apply {
            itemView.setOnClickListener {
                // The position can be NO_POSITION during layout changes; the check keeps the click
                // from indexing the filtered list with -1.
                if (adapterPosition != RecyclerView.NO_POSITION) onSelect.invoke(isoFiltered[adapterPosition])
            }
        }
    }

    override fun getItemCount(): Int {
        return isoFiltered.size
    }

    override fun onBindViewHolder(holder: IsoCountryViewHolder, position: Int) {
        holder.bind(isoFiltered[position])
    }

    fun setCountries(isoCountries: List<IsoCountry>) {
        this.isoCountries.clear()
        this.isoCountries.addAll(isoCountries)
        isoFiltered.clear()
        isoFiltered.addAll(isoCountries)
        notifyDataSetChanged()
    }

    /**
     * Keeps a country if the text appears, ignoring case, in its two-letter code, three-letter
     * code, name or phone number. An empty text matches every country, so the full list comes
     * back. Example: with the text "an", a country named "Japan" is kept.
     */
    fun setFilter(text: String) {
        val countriesFiltered = arrayListOf<IsoCountry>()
        for (country in isoCountries)
            if (country.codeV2.contains(text, true) ||
                country.codeV3.contains(text, true) ||
                country.country.contains(text, true) ||
                country.phoneNumber.contains(text, true)
            ) {
                countriesFiltered.add(country)
            }
        isoFiltered.clear()
        isoFiltered.addAll(countriesFiltered)
        notifyDataSetChanged()
    }

}
