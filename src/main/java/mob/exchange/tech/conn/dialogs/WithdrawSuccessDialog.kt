/*
 * Shows a dialog with the withdrawn sum, a button that runs the caller's onClick, and a close
 * button; once shown, it dismisses itself after a delay.
 */
package mob.exchange.tech.conn.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import mob.exchange.tech.conn.R

class WithdrawSuccessDialog(context: Context,
                            private val sum:String,
                            onClick: () -> Unit): Dialog(context) {
    init {
        // The no-title feature has to be requested before setContentView, because Android rejects
        // feature requests once content has been set.
        this.window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_withdraw_success)
        findViewById<TextView>(R.id.tv_withdraw_dialog_summ).text = sum
        findViewById<Button>(R.id.btn_track_your_transaction).setOnClickListener { onClick() }
        findViewById<ImageButton>(R.id.btn_close_withdraw_dialog).setOnClickListener { dismiss() }
    }

    override fun show() {
        super.show()
        // Close the dialog automatically after a few seconds
        Handler().postDelayed({
            // The delay is 5000 ms. dismiss on a dialog that is already closed does nothing, so a
            // manual close before then is harmless.
            dismiss()
        }, 5000)
    }
}
