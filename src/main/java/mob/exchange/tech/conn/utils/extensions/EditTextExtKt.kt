/*
 * Cursor and soft keyboard helpers for an EditText; focus changes happen at once, while keyboard
 * calls are posted to the view's queue.
 */
package mob.exchange.tech.conn.utils.extensions

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun EditText.moveCursorToTheEnd() {
    this.setSelection(this.text.length)
}

fun EditText.showKeyboard() {
    requestFocus()
    // Deferring the call until the view's queue runs lets the keyboard request follow the focus
    // change.
    this.post {
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

@Suppress("unused")
fun EditText.hideKeyboard() {
    clearFocus()
    this.post {
        val imm =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }
}
