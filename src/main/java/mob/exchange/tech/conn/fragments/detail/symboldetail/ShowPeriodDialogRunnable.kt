package mob.exchange.tech.conn.fragments.detail.symboldetail

import android.os.Bundle

/**
 * Shows the period dialog when the given arguments request it.
 */
internal class ShowPeriodDialogRunnable(private val bundle: Bundle, private val fragment: SymbolDetailFragmentHorizontal)
	: Runnable {
	override fun run() {
		// A missing "period" key reads as false, so the dialog is not shown.
		if (bundle.getBoolean("period")) {
			fragment.chartSettingsPeriodDialog.show()
		}
	}
	
}
