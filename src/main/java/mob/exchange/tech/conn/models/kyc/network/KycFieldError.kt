/*
 * Turns a JSON error body into a map from each field name to its list of messages, using one Gson
 * instance shared through the companion object. Text that fails to parse yields an empty map, and
 * so does text that Gson parses to null, such as an empty string.
 */
package mob.exchange.tech.conn.models.kyc.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class KycFieldError(
    val errors: HashMap<String, List<String>> = hashMapOf()
) {

    companion object {

        private val gson = Gson()

        fun getInstance(errorString: String): KycFieldError {
            return KycFieldError(getErrorsMap(errorString))
        }

        private fun getErrorsMap(errorString: String): HashMap<String, List<String>> {
            // The anonymous TypeToken subclass keeps the full generic map type, which a plain
            // class literal would lose to erasure.
            val type = object : TypeToken<HashMap<String, List<String>>>() {}.type
            var errorsMap: HashMap<String, List<String>>? = null
            try {
                errorsMap = gson.fromJson(errorString, type)
            } catch (e: Exception){
                // unparseable error body: fall back to an empty map
            }
            return errorsMap?: hashMapOf()
        }

    }

}
