/*
 * Watches the phone-code field. Edits at the start of the text, and inserted characters other than
 * digits or '-', are undone, and a '+'-prefixed correction is passed to onIncorrectCode. isIgnore
 * skips the next change, which is expected to be that correction being written back.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.mobile.input

import android.text.Editable
import android.text.TextWatcher

class PhoneCodeTextChangeListener(
    val onTextChanged: (String) -> Unit,
    val onIncorrectCode: (String) -> Unit
) : TextWatcher {
    private var isIgnore: Boolean = false
    private var isIncorrect: Boolean = false
    private val allowedSymbols = "[^\\d-]".toRegex()
    private var correctText: String = ""

    // An edit at the start of the code (other than replacing all of it) restores the previous text
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
        if (text != null && !isIgnore && text.isNotEmpty() && start == 0) {
            // Replacing the whole text, such as select-all then typing, is allowed.
            if (count == text.length) {
                return
            }
            correctText = text.toString()
            isIncorrect = true
            isIgnore = true
        }
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        if (text != null && !isIgnore && text.isNotEmpty() && start != 0) {
            // The inserted range is start until start + count. For example, typing "a" at the end
            // of "+12" gives "+12" as the correction.
            val substring = text.subSequence(start, start + count).toString()

            if (allowedSymbols.containsMatchIn(substring)) {
                correctText = text.removeRange(start, start + count).toString()
                isIncorrect = true
            }
        }
    }

    override fun afterTextChanged(text: Editable?) {
        onTextChanged(text.toString())

        if (text != null && text.isNotEmpty()) {
            // Clears the skip after the written-back correction has passed, so the next user edit
            // is checked again.
            if (isIgnore) {
                isIgnore = false
            }

            if (isIncorrect) {
                isIgnore = true
                isIncorrect = false
                // Adds '+' if the kept text lacks it, so "12" becomes "+12".
                onIncorrectCode(if (correctText[0] == '+') correctText else "+$correctText")
            } else if (text[0] != '+') {
                isIgnore = true
                onIncorrectCode("+$text")
            }
        }
    }
}
