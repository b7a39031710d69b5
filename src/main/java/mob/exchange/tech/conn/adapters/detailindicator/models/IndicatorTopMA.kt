/*
 * Holds the MA indicator settings for the main chart area (isTop is true): the isEMA switch,
 * length, price source and offset. The Parcel constructor mirrors writeToParcel field for field.
 * SourceType is stored as its ordinal and rebuilt through SourceType.values(), so the order of the
 * enum constants must stay stable.
 */
package mob.exchange.tech.conn.adapters.detailindicator.models

import android.os.Parcel
import android.os.Parcelable

import mob.exchange.tech.conn.fragments.detail.indicator.SourceType

class IndicatorTopMA(
    title: String = "",
    titleFull: String = "",
    var isEMA: Boolean = false,
    var length: Int = DEFAULT_MA_LENGTH,
    var sourceType: SourceType = DEFAULT_MA_SOURCE,
    var offset: Int = DEFAULT_MA_OFFSET,
) : Indicator(title, titleFull, true), Parcelable {
    /**
     * The trailing reads fill the flags, which are not constructor parameters.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readCustomBoolean(),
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
        parcel?.writeCustomBoolean(isEMA)
        parcel?.writeInt(length)
        parcel?.writeInt(sourceType.ordinal)
        parcel?.writeInt(offset)
        parcel?.writeCustomBoolean(selected)
        parcel?.writeCustomBoolean(active)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Resets length to 9, offset to 0 and source to OPEN; isEMA, the title and the selected and
     * active flags keep their current values.
     */
    override fun setToDefault() {
        length = DEFAULT_MA_LENGTH
        offset = DEFAULT_MA_OFFSET
        sourceType = DEFAULT_MA_SOURCE
    }

    companion object CREATOR : Parcelable.Creator<IndicatorTopMA> {
        const val DEFAULT_MA_LENGTH = 9
        val DEFAULT_MA_SOURCE = SourceType.OPEN
        const val DEFAULT_MA_OFFSET = 0

        override fun createFromParcel(parcel: Parcel): IndicatorTopMA {
            return IndicatorTopMA(parcel)
        }

        override fun newArray(size: Int): Array<IndicatorTopMA?> {
            return arrayOfNulls(size)
        }
    }
}
