/*
 * Stores a Boolean as one byte, 1 or 0; reading treats only 1 as true.
 */
@file:JvmName("IndicatorKt")

package mob.exchange.tech.conn.adapters.detailindicator.models

import android.os.Parcel

fun Parcel.readCustomBoolean() = readByte() == 1.toByte()

fun Parcel.writeCustomBoolean(value: Boolean) {
    writeByte(if (value) 1.toByte() else 0.toByte())
}
