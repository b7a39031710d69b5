/*
 * Pulls one-time tokens out of an intent's data URI for email confirmation, password reset, 2FA
 * creation and 2FA deletion links. Each getter returns everything after its marker as the token.
 * On a match it resets the intent's data to `Uri.EMPTY`, so a second call on the same intent
 * returns null. A null intent, null data or no match also returns null.
 */
package mob.exchange.tech.conn

import android.content.Intent
import android.net.Uri

object   Deeplink {
    fun getRegistrationToken(intent: Intent? = null): String? {
        // A null intent or null data becomes "", which contains no marker, so the result is null.
        val data = intent?.data?.toString() ?: ""
        val tokenBeginPrefix = "email/confirm?token="
        val tokenBeginPrefix2 = "confirm-email?token="
        val indexOfPrefix = data.indexOf(tokenBeginPrefix)
        val indexOfPrefix2 = data.indexOf(tokenBeginPrefix2)
        // The `email/confirm` marker wins if both are present. For `…/confirm-email?token=abc`,
        // only the second marker matches, and the token is `abc`.
        val (correctPrefix, correctIndex) =
                if (indexOfPrefix != -1) {
                    tokenBeginPrefix to indexOfPrefix
                }
                else if (indexOfPrefix2 != -1) {
                    tokenBeginPrefix2 to indexOfPrefix2
                }
                else ("" to -1)


        if (correctIndex != -1) { //from starting intent
            intent?.data = Uri.EMPTY //call it once time on starting
            val startIndex = correctIndex + correctPrefix.length
            // The token runs to the end of the string, so `confirm-email?token=abc&x=1` yields
            // `abc&x=1`.
            return data.substring(startIndex);

        }
        return null
    }

    fun getResetToken(intent: Intent? = null): String? {
        val data = intent?.data?.toString() ?: ""
        var tokenBeginString = "password/set?token="
        // Uses the last occurrence of the marker, unlike the first-occurrence search in
        // `getRegistrationToken`.
        val indexofString = data.lastIndexOf(tokenBeginString)

        if (indexofString != -1) { //from starting intent
            intent?.data = Uri.EMPTY //call it once time on starting
            val startIndex = indexofString + tokenBeginString.length;
            return data.substring(startIndex)
        }
        return null
    }

    fun get2faCreateToken(intent: Intent? = null): String? {
        val data = intent?.data?.toString() ?: ""
        // A `totp/delete/confirm` link does not contain this marker, so it does not match here.
        var tokenBeginString = "totp/confirm?token="
        val indexofString = data.lastIndexOf(tokenBeginString)

        if (indexofString != -1) { //from starting intent
            intent?.data = Uri.EMPTY //call it once time on starting
            val startIndex = indexofString + tokenBeginString.length;
            return data.substring(startIndex)
        }
        return null
    }

    fun get2faDeleteToken(intent: Intent? = null): String? {
        val data = intent?.data?.toString() ?: ""
        // This marker includes the leading slash, so the character before `totp` in the URI must
        // be `/`.
        var tokenBeginString = "/totp/delete/confirm?token="
        val indexofString = data.lastIndexOf(tokenBeginString)

        if (indexofString != -1) { //from starting intent
            intent?.data = Uri.EMPTY //call it once time on starting
            val startIndex = indexofString + tokenBeginString.length;
            return data.substring(startIndex)
        }
        return null
    }
}
