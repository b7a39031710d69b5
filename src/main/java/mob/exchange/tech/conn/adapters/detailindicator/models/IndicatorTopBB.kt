/*
 * Holds the length and mult settings of an indicator drawn on the main chart (isTop is true), with
 * defaults 20 and 2, and passes them through a Parcel. Values are read back in the order they are
 * written, so both methods must change together.
 */
package mob.exchange.tech.conn.adapters.detailindicator.models

import android.os.Parcel
import android.os.Parcelable

class IndicatorTopBB(
    title: String = "",
    titleFull: String = "",
    var length: Int = DEFAULT_BB_LENGTH,
    var mult: Int = DEFAULT_BB_MULT
) : Indicator(title, titleFull, true), Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readInt()
    ) {
        selected = parcel.readCustomBoolean()
        active = parcel.readCustomBoolean()
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(title)
        parcel?.writeString(titleFull)
        parcel?.writeInt(length)
        parcel?.writeInt(mult)
        parcel?.writeCustomBoolean(selected)
        parcel?.writeCustomBoolean(active)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only length and mult return to 20 and 2; the title and the selected and active flags are
     * kept.
     */
    override fun setToDefault() {
        length = DEFAULT_BB_LENGTH
        mult = DEFAULT_BB_MULT
    }

    companion object CREATOR : Parcelable.Creator<IndicatorTopBB> {
        const val DEFAULT_BB_LENGTH = 20
        const val DEFAULT_BB_MULT = 2

        override fun createFromParcel(parcel: Parcel): IndicatorTopBB {
            return IndicatorTopBB(parcel)
        }

        override fun newArray(size: Int): Array<IndicatorTopBB?> {
            return arrayOfNulls(size)
        }
    }
}
