/*
 * getDialog builds and keeps a dialog, and show and hide act on the last one built. When none has
 * been built yet, show and hide do nothing and isShowing is false.
 */
package mob.exchange.tech.conn.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View

import mob.exchange.tech.conn.R

/**
 * Tells that the new PIN is saved; its button moves on through onNext, as does the caller's own
 * timeout.
 */
class PinDialog(private val onNext: () -> Unit) {

    /**
     * The last dialog built; every getDialog call replaces it.
     */
    var dialog: Dialog? = null
        private set

    val isShowing: Boolean
        get() = dialog?.isShowing == true

    /**
     * Builds the dialog for this context; show() displays the last one built.
     */
    fun getDialog(context: Context, cancelable: Boolean): Dialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_pin, null)
        // The button only calls onNext and does not dismiss the dialog here.
        view.findViewById<View>(R.id.btn_pin_dialog).setOnClickListener { onNext() }
        return AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(cancelable)
            .create()
            .also { dialog = it }
    }

    fun show() {
        dialog?.show()
    }

    fun hide() {
        dialog?.dismiss()
    }
}
