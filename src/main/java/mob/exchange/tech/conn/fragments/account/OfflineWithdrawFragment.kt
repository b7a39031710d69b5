/*
 * Shown in place of the withdraw form when withdrawals are offline. It shows the currency title
 * and its available balance from RXCache, a back button, a button that switches the active flow to
 * the account screen, and a system-monitoring link. setInitValues and initListeners use
 * requireView, so they only work once the view exists, which is why onViewCreated calls them.
 */
package mob.exchange.tech.conn.fragments.account

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag

class OfflineWithdrawFragment : BaseFragmentNavigation() {
    private var currency = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_offline_withdraw, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        arguments?.also {
            // The default "BTC" applies only when the key is missing from the arguments; with no
            // arguments at all, currency stays an empty string.
            currency = it.getString("currency","BTC")
        }
        setInitValues()
        initListeners()
    }

    private fun setInitValues(){
        requireView().findViewById<TextView>(R.id.textViewMarkets).text = "${getString(R.string.withdraw)} ${Formatter.currency(currency)}"
        // If RXCache has no balance for the currency, Formatter.amount receives null.
        requireView().findViewById<TextView>(R.id.tv_withdraw_available).text = "${Formatter.amount(RXCache.getBalance(currency)?.available)} ${Formatter.currency(currency)} ${getString(R.string.available)}"
    }

    private fun initListeners(){
        requireView().findViewById<ImageButton>(R.id.btn_back).setOnClickListener { activity?.onBackPressed() }
        requireView().findViewById<Button>(R.id.btn_withdraw_to_account).setOnClickListener { Navigation.setActiveFlow(FlowTag.ACCOUNT, AccountFragment()) }
        val systemMonitorLink = context?.getString(R.string.url_system_monitoring_generated)
        // The link is hidden when the resource string is empty. A null context leaves the
        // visibility as set in the layout.
        systemMonitorLink?.let { requireView().findViewById<TextView>(R.id.tv_system_monitor_2).visibility = if (it.isEmpty()) View.GONE else View.VISIBLE }
        // The listener is attached whatever the link's visibility; it opens the link through
        // ACTION_VIEW.
        requireView().findViewById<TextView>(R.id.tv_system_monitor_2).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(systemMonitorLink)
            context?.startActivity(i)
        }
    }
}
