/*
 * Handles a tap on one chart period button. It updates the period label and view model, marks the
 * tapped button as selected, and logs an analytics event. It then either changes the visible
 * candle chart's period or subscribes to candles and switches to that chart, and finally closes
 * the period dialog.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import android.view.View
import android.widget.TextView

import java.util.ArrayList

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.detail.ChartsFragment
import mob.exchange.tech.conn.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.network.ApplicationSubscriptionManager
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.visible

internal class PeriodButtonClickListener(private val textView: TextView, private val items: ArrayList<TextView>,
                                         private val fragment: SymbolDetailFragmentHorizontal) : View.OnClickListener {
	override fun onClick(view: View?) {
		// Tapping the period that is already selected does nothing, so no subscription or
		// analytics event is repeated.
		if (view!!.isSelected) {
			return
		}
		val period = fragment.view!!.findViewById<TextView>(R.id.btn_chart_settings_period)
		period.text = textView.text
		fragment.viewModel.updatePeriod(textView.text.toString())
		// Only the button bound to this listener ends up selected, which is the state the early
		// return above checks.
		items.forEach {
			it.isSelected = (it == textView)
		}
		// The label prefix is "Markets_" only when parent equals "MarketsFragment"; any other
		// value, including null, gives "Trades_".
		AnalyticsManager.sendEvent(AnalyticsManager.Event.SymbolDetailGraphicTab,
			(fragment.parent == MarketsFragment::class.simpleName).let { mother ->
				if (mother) {
					"Markets_"
				} else {
					"Trades_"
				}
			}, (view as TextView).text)
		val item = fragment.view!!.findViewById<TextView>(R.id.btn_chart_settings_indicatiors)
		item.visible()
		// The candles chart is looked up by its class's simple name used as a fragment tag.
		val generalChart = fragment.childFragmentManager.findFragmentByTag(fragment.candlesChart.javaClass.simpleName)
		if (generalChart?.isVisible == true) {
			fragment.candlesChart.changePeriod(fragment.period(view))
		} else {
			val period = fragment.period(view)
			// periods lives on the class rather than the instance, so a period is subscribed only
			// once while it stays in that collection.
			if (!SymbolDetailFragmentHorizontal.periods.contains(period)) {
				ApplicationSubscriptionManager.subscribeCandles(fragment.symbol, period)
				SymbolDetailFragmentHorizontal.periods.add(period)
			}
			fragment.changeChart(fragment.candlesChart as ChartsFragment)
		}
		fragment.chartSettingsPeriodDialog.dismiss()
	}
	
}
