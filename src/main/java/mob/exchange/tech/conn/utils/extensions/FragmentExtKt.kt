/*
 * Fragment shortcuts that reach the Context through requireContext for toasts, clipboard copying
 * and dip conversion.
 */
package mob.exchange.tech.conn.utils.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/**
 * requireContext throws IllegalStateException when the fragment is not attached, so these helpers
 * need an attached fragment.
 */
fun Fragment.showToast(@StringRes messageId: Int): Toast = requireContext().showToast(messageId)

fun Fragment.showToast(message: String): Toast = requireContext().showToast(message)

/**
 * Puts [text] on the clipboard under [label].
 */
fun Fragment.copyText(label: String, text: String) {
    val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

fun Fragment.dip(value: Float): Float = value.dip()
