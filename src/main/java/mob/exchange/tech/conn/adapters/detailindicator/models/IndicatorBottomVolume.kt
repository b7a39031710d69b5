/*
 * Holds the volume indicator settings for the lower chart area: whether a moving average is shown
 * and its length, with defaults false and 20. The parcel constructor and writeToParcel must keep
 * the same field order, since Parcel data carries no field names: title, full title, maShow,
 * length, then selected and active.
 */
package mob.exchange.tech.conn.adapters.detailindicator.models

import android.os.Parcel
import android.os.Parcelable

class IndicatorBottomVolume(
    title: String = "",
    titleFull: String = "",
    var maShow: Boolean = DEFAULT_VOLUME_MA_SHOW,
    var length: Int = DEFAULT_VOLUME_MA_LENGTH
) : Indicator(title, titleFull, false), Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readCustomBoolean(),
        parcel.readInt()
    ) {
        selected = parcel.readCustomBoolean()
        active = parcel.readCustomBoolean()
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(title)
        parcel?.writeString(titleFull)
        parcel?.writeCustomBoolean(maShow)
        parcel?.writeInt(length)
        parcel?.writeCustomBoolean(selected)
        parcel?.writeCustomBoolean(active)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Resets maShow and length only; the title and the selected and active flags keep their
     * values.
     */
    override fun setToDefault() {
        maShow = DEFAULT_VOLUME_MA_SHOW
        length = DEFAULT_VOLUME_MA_LENGTH
    }

    companion object CREATOR : Parcelable.Creator<IndicatorBottomVolume> {
        const val DEFAULT_VOLUME_MA_SHOW = false
        const val DEFAULT_VOLUME_MA_LENGTH = 20

        override fun createFromParcel(parcel: Parcel): IndicatorBottomVolume {
            return IndicatorBottomVolume(parcel)
        }

        override fun newArray(size: Int): Array<IndicatorBottomVolume?> {
            return arrayOfNulls(size)
        }
    }
}
