package mob.exchange.tech.conn.utils

import android.text.Editable
import android.text.TextWatcher

/**
 * An [android.text.TextWatcher] that passes the new text to [listener]
 * every time the text has been changed.
 * @param listener receives the text after each change
 */
class EditTextChangedListener(val listener: (String) -> Unit) : TextWatcher
{
    /**
     * This method is called to notify you that, somewhere within `s`,
     * the text has been changed.
     */
    override fun afterTextChanged(s: Editable?)
    {
        // Passes on the text after every edit, including programmatic changes and clearing to an
        // empty string.
        if (s != null) listener(s.toString())
    }

    /**
     * This method is called to notify you that, within `s`,
     * the `count` characters beginning at `start`
     * have just replaced old text that had length `before`.
     * It is an error to attempt to make changes to `s` from
     * this callback.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    /**
     * This method is called to notify you that, within `s`,
     * the `count` characters beginning at `start`
     * are about to be replaced by new text with length `after`.
     * It is an error to attempt to make changes to `s` from
     * this callback.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
}
