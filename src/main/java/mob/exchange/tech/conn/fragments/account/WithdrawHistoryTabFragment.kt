/*
 * Reuses the deposit history tab to list withdraw history from RXCache. Tapping a row logs an
 * analytics event and reopens a withdraw form prefilled with that transaction's currency, address
 * and amount.
 */
package mob.exchange.tech.conn.fragments.account

import android.os.Bundle
import android.view.View

import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.markets.DepositHistoryTabFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.TransactionHistoryResponce
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.navigation.Navigation

class WithdrawHistoryTabFragment : DepositHistoryTabFragment() {

    override fun getRecyclerData(): List<TransactionHistoryResponce> =
        RXCache.getWithdrawHistory()

    override fun onItemClick(): View.OnClickListener = View.OnClickListener { v ->
        val data = RXCache.getTransactionHistory()[v?.tag?.toString() ?: return@OnClickListener] ?: return@OnClickListener
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountPaymentHistoryWithdrawDetail)
        val curr = RXCache.getCurrency(data.currency)
        // The online WithdrawFragment is chosen only when the cached currency has payoutEnabled
        // set to true; a currency not found in the cache falls back to OfflineWithdrawFragment.
        val fr: BaseFragmentNavigation = if (curr?.payoutEnabled == true) WithdrawFragment() else OfflineWithdrawFragment()
        fr.arguments = Bundle().apply {
            putString("currency", data.currency)
            putString("address", data.address)
            putDouble("amount", data.amount)
        }
        Navigation.goForward(fr)
        // WithdrawFragment's shared QR fields are cleared after navigating forward.
        WithdrawFragment.clearQrAddress()
    }
}
