/*
 * Holds a country's name, two codes and a phone-number string, and passes them between Android
 * components as a Parcelable.
 */
package mob.exchange.tech.conn.models.kyc

import android.os.Parcel
import android.os.Parcelable

data class IsoCountry(
    val country: String = "",
    val codeV2: String = "",
    val codeV3: String = "",
    val phoneNumber: String = ""
) : Parcelable {
    class Creator : Parcelable.Creator<IsoCountry> {
        /**
         * Reads the four strings in the order writeToParcel writes them; a null string in the
         * parcel throws here instead of falling back to the empty defaults.
         */
        override fun createFromParcel(parcel: Parcel) = IsoCountry(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
        )
        override fun newArray(size: Int) = arrayOfNulls<IsoCountry>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IsoCountry> = Creator()
    }

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(country)
        writeString(codeV2)
        writeString(codeV3)
        writeString(phoneNumber)
    }
}
