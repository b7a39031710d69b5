/*
 * Shows a logout confirmation. Confirming sends an analytics event, runs onConfirm and switches
 * the dialog to a progress state. The close and cancel controls dismiss it.
 */
package mob.exchange.tech.conn.dialogs

import android.app.Activity
import android.view.View

import kotlinx.android.synthetic.main.dialog_logout.view.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.isGone
import mob.exchange.tech.conn.utils.extensions.visible

class LogoutDialog(activity: Activity, private val onConfirm: (() -> Unit)? = null) :
    CustomDialog(activity, false){

    override fun bindViews(v: View) {
        v.logout_close.setOnClickListener{
            this.dismiss()
        }

        // The dialog is not dismissed here; it stays open showing progress while the close and
        // cancel controls are hidden.
        v.btn_log_out.setOnClickListener{
            AnalyticsManager.sendEvent(AnalyticsManager.Event.LogoutSuccess)
            this.onConfirm?.invoke()
            v.btn_log_out.invisible()
            v.progress.visible()
            v.logout_close.gone()
            v.cancel_logout.invisible()
        }
        v.cancel_logout.setOnClickListener {
            // Once progress is visible, cancel no longer dismisses the dialog.
            if (!v.progress.isGone()) return@setOnClickListener
            this.dismiss()
        }
    }

    /**
     * Writes are ignored, so the layout is always dialog_logout.
     */
    override var layout: Int
        get() = R.layout.dialog_logout
        set(value) {}
}
