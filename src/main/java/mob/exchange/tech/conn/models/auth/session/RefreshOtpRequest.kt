/*
 * Gson request body pairing a session and a passcode under the given JSON names, both defaulting
 * to null.
 */
package mob.exchange.tech.conn.models.auth.session

import com.google.gson.annotations.SerializedName

data class RefreshOtpRequest(
    @SerializedName("session") val session: String? = null,
    @SerializedName("passcode") val passcode: String? = null,
)
