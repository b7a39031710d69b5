/*
 * When run, shows the fragment's period bottom sheet, but only if the bundle's boolean "period" is
 * true; a missing key reads as false.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import android.os.Bundle

private class PeriodDialogRunnable(private val bundle: Bundle,
                                   private val portrait: SymbolDetailFragmentPortrait) : Runnable {
    override fun run() {
        if (bundle.getBoolean("period")) {
            portrait.chartSettingsPeriodDialog.show()
        }
    }
}
