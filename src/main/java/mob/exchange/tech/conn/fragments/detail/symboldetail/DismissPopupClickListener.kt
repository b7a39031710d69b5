/*
 * Closes a popup window when a view is clicked. The constructor also takes a chart value listener
 * and three chart data models, but the click handler reads only the popup.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import android.view.View
import android.widget.PopupWindow

import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import mob.exchange.tech.conn.fragments.detail.BottomBarDataModel
import mob.exchange.tech.conn.fragments.detail.CandleDataModel
import mob.exchange.tech.conn.fragments.detail.TopBarDataModel

internal class DismissPopupClickListener(private val popupWindow: PopupWindow,
                                         private val listener: OnChartValueSelectedListener,
                                         private val candle: CandleDataModel,
                                         private val topIndicators: TopBarDataModel,
                                         private val bottomIndicators: BottomBarDataModel) : View.OnClickListener {
	override fun onClick(v: View?) {
		// The clicked view is ignored, so one instance can serve any view that should close this
		// popup.
		popupWindow.dismiss()
	}
	
}
