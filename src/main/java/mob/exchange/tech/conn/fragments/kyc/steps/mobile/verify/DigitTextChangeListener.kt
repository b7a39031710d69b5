/*
 * Treats the watched field as holding one digit: onTextChanged only sets flags, and
 * afterTextChanged acts on them, calling onTextInvalid for text longer than one character or
 * containing a non-digit, or goToNextDigit for a single digit.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.mobile.verify

import android.text.Editable
import android.text.TextWatcher

class DigitTextChangeListener(
    val onTextInvalid: () -> Unit,
    val goToNextDigit: () -> Unit
) : TextWatcher {

    private val notNumberRegex = Regex("\\D")

    private var ignoreChange = false
    private var goToNext = false
    private var textIsInvalid = false

    override fun afterTextChanged(s: Editable?) {
        if (ignoreChange) {
            ignoreChange = false
        } else if (textIsInvalid) {
            textIsInvalid = false
            // Set before the callback so the edit that onTextInvalid makes, such as clearing the
            // field, is skipped once by both methods.
            ignoreChange = true
            onTextInvalid()
        } else if (goToNext) {
            goToNext = false
            goToNextDigit()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }
    
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (!ignoreChange && s != null) {
            if (s.length > 1 || notNumberRegex.containsMatchIn(s)) {
                textIsInvalid = true
            } else if (s.isNotEmpty()) {
                goToNext = true
            }
        }
    }
}
