/*
 * Reuses the deposit history tab to list transfer history from RXCache. Tapping a row looks up the
 * full transaction in the transaction history map by the row view's tag, logs an analytics event,
 * and opens the currency detail screen for that transaction's currency.
 */
package mob.exchange.tech.conn.fragments.account

import android.os.Bundle
import android.view.View

import mob.exchange.tech.conn.fragments.currency.detail.CurrencyDetailFragment
import mob.exchange.tech.conn.fragments.markets.DepositHistoryTabFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.TransactionHistoryResponce
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.navigation.Navigation

class TransferHistoryTabFragment : DepositHistoryTabFragment() {

    override fun getRecyclerData(): List<TransactionHistoryResponce> =
        RXCache.getTransferHistory()

    override fun onItemClick(): View.OnClickListener = View.OnClickListener { v ->
        val data = RXCache.getTransactionHistory()[v.tag.toString()] ?: return@OnClickListener
        AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountPaymentHistoryTransfersDetail)
        val fr = CurrencyDetailFragment()
        fr.arguments = Bundle().apply {
            putString("currency", data.currency)
        }
        Navigation.goForward(fr)
    }

    override fun onHashClick(currencyCode: String, hash: String) {
    }
}
