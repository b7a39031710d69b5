/*
 * A RecyclerView that holds the fixed DOMAINS list in a SuggestionAdapter and narrows it from the
 * email text. The field calls textIsChanged on each edit and contains to test a finished address.
 */
package mob.exchange.tech.conn.fragments.auth.view.email.suggestion

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Common mail domains offered under the email field, narrowed to those starting with what is typed
 * after '@'.
 */
private val DOMAINS = arrayListOf("gmail.com", "yahoo.com", "outlook.com", "hotmail.com", "icloud.com", "mail.ru")

/**
 * Horizontal row of domain suggestions; a tap hands the chosen domain to emailIsClicked.
 */
class EmailSuggestionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    var emailIsClicked: ((String) -> Unit)? = null

    // emailIsClicked is read at tap time, so it can be set after construction; while it is null,
    // taps do nothing.
    private val suggestionAdapter = SuggestionAdapter { emailIsClicked?.invoke(it) }

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = suggestionAdapter
        suggestionAdapter.setEmails(DOMAINS)
    }

    /**
     * True when the text already ends in one of the offered domains, e.g. "name@gmail.com".
     */
    fun contains(email: String): Boolean =
        email.contains("@") && suggestionAdapter.contains(email.substringAfterLast("@"))

    fun textIsChanged(email: String) {
        // Uses the last '@': "a@b@gm" filters by "gm", while "name" or "name@" gives an empty
        // domain and shows every suggestion.
        val domain = email.substringAfterLast("@", "")
        if (domain.isEmpty()) suggestionAdapter.clearFilter() else suggestionAdapter.filter(domain)
    }
}
