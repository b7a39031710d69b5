/*
 * Shows email suggestions in a RecyclerView and reports a tapped address through the constructor
 * callback. setEmails stores the full list in emails and a displayed copy in filteredEmails.
 * filter and clearFilter rebuild only the displayed copy from the full list, so the full list is
 * kept through any filtering. Item count, binding and clicks all read filteredEmails, so every
 * position refers to the filtered list, and each change redraws all rows.
 */
package mob.exchange.tech.conn.fragments.auth.view.email.suggestion

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R

class SuggestionAdapter(val emailIsClicked: (String) -> Unit) :
    RecyclerView.Adapter<SuggestionAdapter.EmailViewHolder>() {

    private val emails = arrayListOf<String>()
    private val filteredEmails: ArrayList<String> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmailViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_email_suggestion, parent, false)
        val viewHolder = EmailViewHolder(view)
        // The listener is attached once per holder and reads the holder's position at tap time, so
        // a recycled holder reports the email it currently shows.
        viewHolder.itemView.setOnClickListener {
            val position = viewHolder.adapterPosition
            // NO_POSITION comes back while an item is being removed or before layout has finished;
            // skipping it avoids indexing the list with -1.
            if (position != RecyclerView.NO_POSITION) {
                emailIsClicked(filteredEmails[position])
            }
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return filteredEmails.size
    }

    override fun onBindViewHolder(holder: EmailViewHolder, position: Int) {
        holder.bind(filteredEmails[position])
    }

    fun setEmails(emails: ArrayList<String>) {
        this.emails.clear()
        this.emails.addAll(emails)

        filteredEmails.clear()
        filteredEmails.addAll(emails)

        notifyDataSetChanged()
    }

    /**
     * Checks the full list rather than the filtered one, so an address hidden by the current
     * filter still counts as known.
     */
    fun contains(email: String) = emails.contains(email)

    fun filter(email: String) {
        // Case-sensitive prefix match: with ["anna@x", "Ann@y"], filter("an") keeps only "anna@x";
        // an empty query matches every address.
        val suggestions = emails.filter { it.startsWith(email, ignoreCase = false) }

        when {
            // When nothing matches, the full list is shown again instead of an empty list.
            suggestions.isEmpty() -> {
                filteredEmails.clear()
                filteredEmails.addAll(emails)
                notifyDataSetChanged()
            }
            suggestions.isNotEmpty() -> {
                filteredEmails.clear()
                filteredEmails.addAll(suggestions)
                notifyDataSetChanged()
            }
        }

    }

    fun clearFilter() {
        filteredEmails.clear()
        filteredEmails.addAll(emails)
        notifyDataSetChanged()
    }

    class EmailViewHolder(
        view: View,
        private val tvEmail: TextView = view.findViewById(R.id.etEmail)
    ) : RecyclerView.ViewHolder(view) {

        fun bind(email: String) {
            tvEmail.text = email
        }
    }
}
