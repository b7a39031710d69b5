/*
 * Holds the settings of a MACD indicator drawn below the chart (isTop is false) and carries them
 * through an Android Parcel. The secondary constructor reads the fields in exactly the order
 * writeToParcel writes them, so any new field must go into both at the same position. setToDefault
 * restores only the four MACD settings from the companion defaults: 12, 26, OPEN and 9.
 */
package mob.exchange.tech.conn.adapters.detailindicator.models

import android.os.Parcel
import android.os.Parcelable

import mob.exchange.tech.conn.fragments.detail.indicator.SourceType

class IndicatorBottomMACD(
    title: String = "",
    titleFull: String = "",
    var lengthFast: Int = DEFAULT_MACD_LENGTH_FAST,
    var lengthSlow: Int = DEFAULT_MACD_LENGTH_SLOW,
    var sourceType: SourceType = DEFAULT_MACD_SOURCE,
    var lengthSignal: Int = DEFAULT_MACD_LENGTH_SIGNAL
) : Indicator(title, titleFull, false), Parcelable {

    /**
     * The source is stored as its enum ordinal, so reordering the SourceType constants changes
     * what existing parcels decode to, and an ordinal past the end of values() throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt(),
        SourceType.values()[parcel.readInt()],
        parcel.readInt()
    ) {
        selected = parcel.readCustomBoolean()
        active = parcel.readCustomBoolean()
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(title)
        parcel?.writeString(titleFull)
        parcel?.writeInt(lengthFast)
        parcel?.writeInt(lengthSlow)
        parcel?.writeInt(sourceType.ordinal)
        parcel?.writeInt(lengthSignal)
        parcel?.writeCustomBoolean(selected)
        parcel?.writeCustomBoolean(active)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The title and the selected and active flags are kept; only the calculation settings are
     * reset.
     */
    override fun setToDefault() {
        lengthFast = DEFAULT_MACD_LENGTH_FAST
        lengthSlow = DEFAULT_MACD_LENGTH_SLOW
        sourceType = DEFAULT_MACD_SOURCE
        lengthSignal = DEFAULT_MACD_LENGTH_SIGNAL
    }

    companion object CREATOR : Parcelable.Creator<IndicatorBottomMACD> {
        const val DEFAULT_MACD_LENGTH_FAST = 12
        const val DEFAULT_MACD_LENGTH_SLOW = 26
        val DEFAULT_MACD_SOURCE = SourceType.OPEN
        const val DEFAULT_MACD_LENGTH_SIGNAL = 9

        override fun createFromParcel(parcel: Parcel): IndicatorBottomMACD {
            return IndicatorBottomMACD(parcel)
        }

        override fun newArray(size: Int): Array<IndicatorBottomMACD?> {
            return arrayOfNulls(size)
        }
    }
}
