/*
 * Watches the phone-number field. Any inserted chunk that contains a non-digit is dropped as a
 * whole, and the remaining text goes to onIncorrectNumber. isIgnore skips the change caused by
 * writing that text back.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.mobile.input

import android.text.Editable
import android.text.TextWatcher

class PhoneNumberTextChangeListener(
    val onTextChanged: (String) -> Unit,
    val onIncorrectNumber: (String) -> Unit
) : TextWatcher {
    private var isIgnore: Boolean = false
    private var isIncorrect: Boolean = false
    private val notNumberRegex = "\\D".toRegex()
    private var correctText: String = ""

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        if (text != null && !isIgnore && text.isNotEmpty()) {
            // Pasting "12a" at the end of "55" drops all of "12a", so the correction is "55", not
            // "5512".
            val substring = text.subSequence(start, start + count).toString()

            if (notNumberRegex.containsMatchIn(substring)) {
                correctText = text.removeRange(start, start + count).toString()
                isIncorrect = true
            }
        }
    }

    override fun afterTextChanged(text: Editable?) {
        onTextChanged(text.toString())

        // If the edit leaves the field empty, no correction is sent.
        if (text != null && text.isNotEmpty()) {
            if (isIgnore) {
                isIgnore = false
            }

            if (isIncorrect) {
                isIgnore = true
                isIncorrect = false
                onIncorrectNumber(correctText)
            }
        }
    }
}
