/*
 * Holds every top and bottom indicator setting for the detail charts and parcels them so they
 * survive being saved and restored. The parcel constructor reads the fields in the same order that
 * writeToParcel writes them.
 */
package mob.exchange.tech.conn.fragments.detail.charts

import android.os.Parcel
import android.os.Parcelable
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomMACD
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomRSI
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorBottomVolume
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopBB
import mob.exchange.tech.conn.adapters.detailindicator.models.IndicatorTopMA

class ChartSettings() : Parcelable {
    var topMA = IndicatorTopMA()
    var topEMA = IndicatorTopMA(isEMA = true)
    var topBB = IndicatorTopBB()

    var bottomVOL = IndicatorBottomVolume()
    /**
     * Initializers and init blocks run in declaration order, so this runs once bottomVOL exists;
     * volume starts selected, matching the VOLUME default below.
     */
    init {
        bottomVOL.selected = true
    }
    var bottomMACD = IndicatorBottomMACD()
    var bottomRSI = IndicatorBottomRSI()

    var currentBottomChart = BottomChart.VOLUME

    /**
     * Delegating to this() first runs every default and the init block, and then each field is
     * replaced by its parcelled value. A null read falls back to a fresh default instance.
     */
    constructor(parcel: Parcel) : this() {
        topMA = parcel.readParcelable(IndicatorTopMA::class.java.classLoader) ?: IndicatorTopMA()
        // A missing EMA falls back to a default exponential indicator.
        topEMA = parcel.readParcelable(IndicatorTopMA::class.java.classLoader) ?: IndicatorTopMA(isEMA = true)
        topBB = parcel.readParcelable(IndicatorTopBB::class.java.classLoader) ?: IndicatorTopBB()
        bottomVOL = parcel.readParcelable(IndicatorBottomVolume::class.java.classLoader) ?: IndicatorBottomVolume()
        bottomMACD = parcel.readParcelable(IndicatorBottomMACD::class.java.classLoader) ?: IndicatorBottomMACD()
        bottomRSI = parcel.readParcelable(IndicatorBottomRSI::class.java.classLoader) ?: IndicatorBottomRSI()
        // The stored ordinal indexes values(), so 1 gives MACD; a number outside 0..2 throws.
        currentBottomChart = BottomChart.values()[parcel.readInt()]
    }

    /**
     * The order of these writes must stay the same as the order of the reads in the parcel
     * constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(topMA, flags)
        parcel.writeParcelable(topEMA, flags)
        parcel.writeParcelable(topBB, flags)
        parcel.writeParcelable(bottomVOL, flags)
        parcel.writeParcelable(bottomMACD, flags)
        parcel.writeParcelable(bottomRSI, flags)
        parcel.writeInt(currentBottomChart.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable
     * restoration looks up.
     */
    companion object CREATOR : Parcelable.Creator<ChartSettings> {
        override fun createFromParcel(parcel: Parcel): ChartSettings {
            return ChartSettings(parcel)
        }

        override fun newArray(size: Int): Array<ChartSettings?> {
            return arrayOfNulls(size)
        }
    }
}
