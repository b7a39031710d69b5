/*
 * Wraps an edit text so that releasing the back key while the soft keyboard is up calls
 * onBackPressed before normal handling.
 */
package mob.exchange.tech.conn.views.edit_text

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

class EditTextWithBackPressedCallback : AppCompatEditText {

    var onBackPressed: (() -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-up fires the callback, so one press calls it once; default handling still
        // runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            onBackPressed?.invoke()
        }

        return super.onKeyPreIme(keyCode, event)
    }
}
