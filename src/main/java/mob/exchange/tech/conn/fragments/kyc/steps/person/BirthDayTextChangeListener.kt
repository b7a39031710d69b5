/*
 * Keeps a date typed into a text field in the form two characters, slash, two characters, slash,
 * rest, with at most ten characters and only digits and slashes. onTextChanged looks at each edit
 * and either builds a rejected text, with the new characters removed, or picks a cursor position.
 * afterTextChanged then builds the final text and passes it, with the cursor, to onReplaceText.
 * isIgnore is set before that call, so if the callback writes the text back, the next round of
 * callbacks is skipped once.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.person

import android.text.Editable
import android.text.TextWatcher

class BirthDayTextChangeListener(
    val onReplaceText: (text: String, selector: Int) -> Unit
) : TextWatcher {
    /**
     * Matches any character that is not a digit or a slash.
     */
    private val denySymbols = Regex("[^\\d/]")
    /**
     * Cursor handed to onReplaceText; start + count is the end of the span just inserted.
     */
    private var selector: Int = -1
    private var correctText: String = ""
    private var isIncorrect: Boolean = false
    private var isIgnore: Boolean = false

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
        selector = start + count
        if (s.isNullOrEmpty() || isIgnore) return
        if (s.contains(denySymbols)) {
            // Drops the inserted span, e.g. "12a" with start 2 and count 1 gives "12" and cursor
            // 2.
            correctText = s.removeRange(start, selector).toString()
            selector = start
            isIncorrect = true
        } else if (s.length > 10) {
            // An eleventh character is removed again, and the cursor goes to the end of what
            // remains.
            correctText = s.removeRange(start, selector).toString()
            selector = correctText.length
            isIncorrect = true
        } else if (count == s.length) {
            selector = s.length
            return
        } else if (
            count == 1 &&
            selector == s.length &&
            start == 2 || start == 5
        ) {
            // skip over the slash that afterTextChanged will insert
            selector++
        }
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) = Unit

    override fun afterTextChanged(s: Editable?) {
        if (s.isNullOrEmpty()) return
        if (isIgnore) {
            isIgnore = false
            return
        }
        if (isIncorrect) {
            isIncorrect = false
            replace()
        } else {
            correctText = s.toString().getTextWithSplash()
            replace()
        }
    }

    /**
     * Indexes 2 and 5 of the input always get a slash, and other slashes are dropped, e.g. "1203"
     * gives "1/" nowhere but "12/03", and "12/03" stays "12/03".
     */
    private fun CharSequence.getTextWithSplash(): String {
        var count = 0
        return this.fold("") { acc, char ->
            count++
            when {
                (count - 1) == 2 || (count - 1) == 5 -> {
                    if (char == '/') {
                        "$acc$char"
                    } else {
                        "$acc/$char"
                    }
                }
                char == '/' -> acc
                else -> "$acc$char"
            }
        }
    }

    private fun replace() {
        isIgnore = true
        // The cursor can pass the end after selector++ or a shortened text, so it is clamped.
        if (selector > correctText.length) selector = correctText.length
        onReplaceText.invoke(correctText, selector)
    }
}
