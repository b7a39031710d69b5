/*
 * Replaces the base list with currencies that have a positive available amount on the main or the
 * trading balances. They come in first-seen order, with duplicates dropped. The screen sets its
 * own title. A tap replaces this screen with TransferFragment for the tapped currency.
 */
package mob.exchange.tech.conn.fragments.account.select_currency.transfer

import android.os.Bundle
import android.view.View
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.account.TransferFragment
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.utils.navigation.Navigation

/**
 * Transfer currency picker: the deposit list's screen, listing the currencies that hold funds on
 * the main or the trading account. A tap opens the transfer screen with the "side" and
 * "allowWithdraw" this screen was given.
 */
class SelectCurrencyTransferFragment : SelectCurrencyFragment() {

    override fun getSourceCurrencies(): List<CurrencyResponse>? {
        // The linked set lists main-balance currencies first; a currency met again among trading
        // balances is added once only if its CurrencyResponse compares equal.
        val sourceCurrencies = linkedSetOf<CurrencyResponse>()
        for (balance in RXCache.getBalances()) {
            val c = RXCache.getCurrency(balance.currency)
            // Skips currencies missing from the cache and amounts that are missing, unparsable,
            // zero or negative.
            if (c != null && (balance.available?.toDoubleOrNull() ?: 0.0) > 0.0) sourceCurrencies.add(c)
        }
        for (balance in RXCache.tradingBalances.values) {
            val c = RXCache.getCurrency(balance.currency)
            if (c != null && (balance.available?.toDoubleOrNull() ?: 0.0) > 0.0) sourceCurrencies.add(c)
        }
        return sourceCurrencies.toList()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the base class's setup, so this title replaces whatever that setup put there.
        requireView().findViewById<TextView>(R.id.select_currency_title).text = getString(R.string.transfer)
    }

    /**
     * Called from the base class constructor, so the listener reads the arguments only at tap time.
     */
    override fun onItemClick(): View.OnClickListener {
        return View.OnClickListener {
            Navigation.replaceMyself(TransferFragment().apply {
                arguments = Bundle().apply {
                    // The currency code is read from the tapped view's tag.
                    putString("currency", it.tag.toString())
                    // When this screen got no such arguments, side defaults to "trades" and
                    // allowWithdraw to true.
                    putString("side", this@SelectCurrencyTransferFragment.arguments?.getString("side") ?: "trades")
                    putBoolean("allowWithdraw", this@SelectCurrencyTransferFragment.arguments?.getBoolean("allowWithdraw", true) ?: true)
                }
            })
        }
    }
}
