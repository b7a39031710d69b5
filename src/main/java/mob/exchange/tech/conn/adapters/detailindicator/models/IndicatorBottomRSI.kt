/*
 * Holds the single length setting of an RSI indicator drawn below the chart and round-trips it
 * through a Parcel. Reading follows the write order: title, full title, length, then the selected
 * and active flags.
 */
package mob.exchange.tech.conn.adapters.detailindicator.models

import android.os.Parcel
import android.os.Parcelable

class IndicatorBottomRSI(
    title: String = "",
    titleFull: String = "",
    var lengthFast: Int = DEFAULT_RSI_LENGTH_FAST
) : Indicator(title, titleFull, false), Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    ) {
        // The flags are read after the constructor call because they are not constructor
        // parameters.
        selected = parcel.readCustomBoolean()
        active = parcel.readCustomBoolean()
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(title)
        parcel?.writeString(titleFull)
        parcel?.writeInt(lengthFast)
        parcel?.writeCustomBoolean(selected)
        parcel?.writeCustomBoolean(active)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Resets only lengthFast to 9; the title and the selected and active flags from the base class
     * stay untouched.
     */
    override fun setToDefault() {
        lengthFast = DEFAULT_RSI_LENGTH_FAST
    }

    companion object CREATOR : Parcelable.Creator<IndicatorBottomRSI> {
        const val DEFAULT_RSI_LENGTH_FAST = 9

        override fun createFromParcel(parcel: Parcel): IndicatorBottomRSI {
            return IndicatorBottomRSI(parcel)
        }

        override fun newArray(size: Int): Array<IndicatorBottomRSI?> {
            return arrayOfNulls(size)
        }
    }
}
