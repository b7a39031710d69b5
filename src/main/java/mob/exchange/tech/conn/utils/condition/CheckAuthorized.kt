/*
 * A link in a Condition chain that stops the chain with false unless the user is logged in, and
 * otherwise defers to the next link.
 */
package mob.exchange.tech.conn.utils.condition

import android.util.Log
import mob.exchange.tech.conn.models.hawk.Settings

class CheckAuthorized : Condition() {

    companion object {
        private val TAG = CheckAuthorized::class.simpleName
    }

    override fun check(): Boolean {
        if (!Settings.isLogin()) {
            Log.i(TAG, "Authorization condition failed. User is not logged in")
            return false
        }
        return checkNext()
    }
}
