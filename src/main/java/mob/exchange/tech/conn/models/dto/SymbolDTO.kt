package mob.exchange.tech.conn.models.dto

import android.os.Parcel
import android.os.Parcelable

open class SymbolDTO(
    var symbol: String, var base: String, var fee: String,
    var volume: Double = 0.0, var price: Double = 0.0,
    var quantityIncrement: Double = 0.1,
    var tickSize: Double = 0.1,
    var change24: Double = 0.0
): Parcelable{

     /**
      * Equality uses only symbol and price, so two entries with different volume or change24 still
      * compare equal. hashCode is overridden to match.
      */
     override fun equals(other: Any?): Boolean {
         // Returns false when other is null or not a SymbolDTO.
         if (other !is SymbolDTO) return false
         return symbol == other.symbol && price == other.price
    }

    override fun hashCode(): Int {
        return 31 * symbol.hashCode() + price.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(symbol)
        parcel.writeString(base)
        parcel.writeString(fee)
        parcel.writeDouble(volume)
        parcel.writeDouble(price)
        parcel.writeDouble(quantityIncrement)
        parcel.writeDouble(tickSize)
        parcel.writeDouble(change24)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SymbolDTO> = Creator()
    }

    class Creator : Parcelable.Creator<SymbolDTO> {
        /**
         * Fields are read back in exactly the order writeToParcel writes them; reordering either
         * side shifts every value into the wrong property.
         */
        override fun createFromParcel(parcel: Parcel) = SymbolDTO(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble())

        override fun newArray(size: Int): Array<SymbolDTO?> = arrayOfNulls(size)
    }

}
