/*
 * Holds one settings object for each of six chart indicators, grouped into top and bottom sets,
 * and carries them across a Parcel so that they survive being passed between Android components.
 * The parcel constructor and writeToParcel must handle the fields in the same order.
 * fillIndicators needs a Context, so it runs separately after an instance is built or restored,
 * and it sets the short and full title of every indicator from string resources.
 */
package mob.exchange.tech.conn.fragments.detail.indicator

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomMACD
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomRSI
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomVolume
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopBB
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA

class Indicators() : Parcelable {
    var topMA = IndicatorTopMA()
    /**
     * This uses the same model type as topMA and differs only by isEMA = true, which the dialog's
     * metrics read to tell the two apart.
     */
    var topEMA = IndicatorTopMA(isEMA = true)

    var topBB = IndicatorTopBB()

    /**
     * Of the six indicators, only volume starts out selected, so a freshly built set shows volume
     * by default.
     */
    var bottomVolume = IndicatorBottomVolume().apply {
        selected = true
    }
    var bottomMACD = IndicatorBottomMACD()
    var bottomRSI = IndicatorBottomRSI()

    constructor(parcel: Parcel) : this() {
        // Reads must keep the write order in writeToParcel. A null entry falls back to a fresh
        // default, so a restored volume indicator loses the initial selected = true.
        topMA = parcel.readParcelable(IndicatorTopMA::class.java.classLoader) ?: IndicatorTopMA()
        topEMA =
            parcel.readParcelable(IndicatorTopMA::class.java.classLoader) ?: IndicatorTopMA(isEMA = true)
        topBB = parcel.readParcelable(IndicatorTopBB::class.java.classLoader) ?: IndicatorTopBB()
        bottomVolume =
            parcel.readParcelable(IndicatorBottomVolume::class.java.classLoader) ?: IndicatorBottomVolume()
        bottomMACD =
            parcel.readParcelable(IndicatorBottomMACD::class.java.classLoader) ?: IndicatorBottomMACD()
        bottomRSI =
            parcel.readParcelable(IndicatorBottomRSI::class.java.classLoader) ?: IndicatorBottomRSI()
    }

    /**
     * Each indicator is written in a fixed order that the parcel constructor reads back one by
     * one. A new field must be added at the same position in both places. If dest is null, nothing
     * is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeParcelable(topMA, flags)
        dest?.writeParcelable(topEMA, flags)
        dest?.writeParcelable(topBB, flags)
        dest?.writeParcelable(bottomVolume, flags)
        dest?.writeParcelable(bottomMACD, flags)
        dest?.writeParcelable(bottomRSI, flags)
    }

    /**
     * Returns 0, as no file descriptors are carried.
     */
    override fun describeContents(): Int = 0

    /**
     * Each call overwrites title and titleFull on all six indicators with the text for the
     * Context's current locale. Values set earlier, including any restored from a Parcel, are
     * replaced.
     */
    fun fillIndicators(context: Context) {
        topMA.title = context.getString(R.string.indicators_top_ma_title)
        topMA.titleFull = context.getString(R.string.indicators_top_ma_title_full)

        topEMA.title = context.getString(R.string.indicators_top_ema_title)
        topEMA.titleFull = context.getString(R.string.indicators_top_ema_title_full)

        topBB.title = context.getString(R.string.indicators_top_bb_title)
        topBB.titleFull = context.getString(R.string.indicators_top_bb_title_full)

        bottomVolume.title = context.getString(R.string.indicators_bottom_volume_title)
        bottomVolume.titleFull = context.getString(R.string.indicators_bottom_volume_title_full)

        bottomMACD.title = context.getString(R.string.indicators_bottom_macd_title)
        bottomMACD.titleFull = context.getString(R.string.indicators_bottom_macd_title_full)

        bottomRSI.title = context.getString(R.string.indicators_bottom_rsi_title)
        bottomRSI.titleFull = context.getString(R.string.indicators_bottom_rsi_title_full)
    }


    /**
     * Android looks up a static field named CREATOR on Parcelable classes, and naming the
     * companion object CREATOR provides that field.
     */
    companion object CREATOR : Parcelable.Creator<Indicators> {
        override fun createFromParcel(parcel: Parcel): Indicators {
            return Indicators(parcel)
        }

        /**
         * The framework fills the null slots afterwards.
         */
        override fun newArray(size: Int): Array<Indicators?> {
            return arrayOfNulls(size)
        }
    }

}
