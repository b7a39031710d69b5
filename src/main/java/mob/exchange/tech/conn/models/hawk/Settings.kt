/*
 * Persists app settings and login state in Hawk key-value storage through companion functions that
 * each read or write one key, with a default for absent values. Credentials, session and email are
 * stored at sign-in and cleared together by logOut, which also resets the balance and API-rights
 * schedulers. Favorite changes rewrite the whole stored list, then notify RXCache and send
 * analytics events.
 */
package mob.exchange.tech.conn.models.hawk

import android.util.Log

import com.orhanobut.hawk.Hawk

import java.util.Locale
import java.util.UUID

import mob.exchange.tech.conn.models.TAG
import mob.exchange.tech.conn.models.cache.RXCache
import mob.exchange.tech.conn.utils.AnalyticsManager.Event
import mob.exchange.tech.conn.utils.AnalyticsManager.sendEvent
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.BalanceScheduler
import mob.exchange.tech.conn.utils.date.ClockProvider

class Settings {
    companion object {

        private const val RPC_ID = "prc_id"
        private const val TIMER_STARTED_AT = "timer_started_at"
        private const val SECONDS_LEFT = "sec_left"
        private const val LOCALE = "locale_changelly_pro"
        private const val EMAIL = "email"
        private const val FILTER_BALANCES = "filter_balances"
        private const val FAVORITES = "favorites"
        private const val LAST_CURRENCY = "last_currency"
        private const val PIN = "picode"
        private const val PIN_ENABLED = "pin_enabled"
        private const val DEFAULT_LAST_CURRENCY = "BTCUSD"
        private const val IS_LOGIN = "is_login"
        /**
         * Language codes getLocale accepts from the device default; any other falls back to "en".
         */
        private val languages = arrayOf("en", "pt", "in", "es", "ko", "zh", "ru")

        /**
         * Writes only once: an absent key reads as "0", so later calls keep the first stored
         * value. The first 10 characters of a UUID are 8 hex digits, a hyphen and one more hex
         * digit.
         */
        fun initRpcID() {
            if (Hawk.get<String>(RPC_ID, "0") == "0") {
                val uuid = UUID.randomUUID().toString().substring(0, 10)

                Log.d(TAG.UUID.tag, uuid)

                Hawk.put(RPC_ID, uuid)
            }
        }

        /**
         * Returns a new 10-character value on each call and does not read the ID stored by
         * initRpcID.
         */
        fun getRpcID() = UUID.randomUUID().toString().substring(0, 10)


        fun lastTradeCurrency(): String {
            return Hawk.get(LAST_CURRENCY, DEFAULT_LAST_CURRENCY)
        }

        fun setLastTradeCurrency(currency: String) {
            Hawk.put(LAST_CURRENCY, currency)
        }

        fun publicKey() = Hawk.get(TAG.PUBLIC_KEY.tag, "0")
        fun privateKey() = Hawk.get(TAG.PRIVATE_KEY.tag, "0")

        /**
         * Matches whole strings in the stored list; an absent or empty list gives false.
         */
        fun isFavorite(currency: String): Boolean {
            return Hawk.get(FAVORITES, ArrayList<String>()).indexOf(currency) != -1
        }

        /**
         * Reads, appends and writes back the whole list without a duplicate check, so adding the
         * same currency twice stores it twice; observers are notified only after the write.
         */
        fun addToFavorites(currency: String) {
            sendEvent(Event.MarketsMainAddToFavorite, currency)
            val fav = Hawk.get(FAVORITES, ArrayList<String>())
            fav.add(currency)
            Hawk.put(FAVORITES, fav)
            RXCache.favorites.postValue(RXCache.favorites_2)
            RXCache.favoriteChange.postValue(currency)
            sendEvent(Event.GlobalAddToFav, currency)
        }

        /**
         * ArrayList.remove drops only the first matching entry; removing an absent currency still
         * writes the list and notifies observers.
         */
        fun removeFromFavorites(currency: String) {
            sendEvent(Event.MarketsMainRemoveFromFavorite, currency)
            val fav = Hawk.get(FAVORITES, ArrayList<String>())
            fav.remove(currency)
            Hawk.put(FAVORITES, fav)
            RXCache.favorites.postValue(RXCache.favorites_2)
            RXCache.favoriteChange.postValue(currency)

            sendEvent(Event.GlobalRemoveFromFav, currency)
        }

        fun getFavorites(): List<String> {
            return Hawk.get(FAVORITES, ArrayList<String>())
        }

        fun setLogin(isLogin: Boolean) {
            Hawk.put(IS_LOGIN, isLogin)
        }

        fun isLogin() = Hawk.get(IS_LOGIN, false)

        fun enableTouchId(flag: Boolean) {
            if (flag)
                Hawk.put(TAG.TOUCH_ID_KEY.tag, flag)
            else
                Hawk.put(TAG.TOUCH_ID_KEY.tag, flag)
        }

        fun touchIdEnabled() = Hawk.get(TAG.TOUCH_ID_KEY.tag, true)

        /**
         * Stamps the creation time from ClockProvider's clock; getLoginCredentialsTimeMillis
         * returns 0 when nothing was saved.
         */
        fun saveLoginCredentials(pApiKey: String, sApiKey: String) {
            Hawk.put(TAG.PUBLIC_KEY.tag, pApiKey)
            Hawk.put(TAG.PRIVATE_KEY.tag, sApiKey)

            Hawk.put(TAG.TIME_API_KEY_CREATION.tag, ClockProvider.clock.millis())
        }

        fun getLoginCredentialsTimeMillis() = Hawk.get(TAG.TIME_API_KEY_CREATION.tag, 0L)

        fun saveEmail(email: String) {
            Hawk.put(TAG.EMAIL.tag, email)
        }

        fun getUserEmail() = Hawk.get<String>(TAG.EMAIL.tag, "")

        fun savePassword(password: String) {
            Hawk.put(TAG.PASSWORD.tag, password)

        }

        val userPassword: String get() = Hawk.get<String>(TAG.PASSWORD.tag, "")

        fun removePassword() {
            Hawk.delete(TAG.PASSWORD.tag)
        }

        var accessToken: String
            get() = Hawk.get<String>(TAG.TOKEN.tag, "")
            set(value) {
                Hawk.put(TAG.TOKEN.tag, value)
            }

        var session: String
            get() = Hawk.get<String>(TAG.SESSION.tag, "")
            set(value) {
                Hawk.put(TAG.SESSION.tag, value)
            }

        /**
         * After this, both accessToken and session read as an empty string.
         */
        fun clearSession() {
            Hawk.delete(TAG.SESSION.tag)
            Hawk.delete(TAG.TOKEN.tag)
        }

        fun saveResetEmail(email: String) {
            Hawk.put(TAG.RESET_EMAIL.tag, email)
        }

        fun getResetEmail() = Hawk.get<String>(TAG.RESET_EMAIL.tag, "")

        fun resetLoginCredentials() {
            Hawk.delete(TAG.PUBLIC_KEY.tag)
            Hawk.delete(TAG.PRIVATE_KEY.tag)
        }

        /**
         * Clears login state, keys, session, emails, favorites and PIN timer keys, and resets both
         * schedulers; the PIN, its enabled flag, password, Touch ID, balance filter and last
         * currency are kept.
         */
        fun logOut() {
            Hawk.delete(IS_LOGIN)
            BalanceScheduler.reset()
            ApiRightsStateScheduler.reset()
            resetLoginCredentials()
            clearSession()
            Hawk.delete(TAG.RESET_EMAIL.tag)
            Hawk.delete(TAG.EMAIL.tag)
            Hawk.delete(FAVORITES)
            resetSecondsLeft()
            resetStartTimerSeconds()
        }

        fun setFilterBalancesEnabled(enabled: Boolean) {
            Hawk.put(FILTER_BALANCES, enabled)
        }

        fun isFilterBalancesEnabled() = Hawk.get(FILTER_BALANCES, false)

        /**
         * Returns null when no PIN is stored, so checkPin then fails for every input.
         */
        fun getPin() = Hawk.get<String>(PIN)

        fun checkPin(pin: String) = pin == getPin()

        fun setPin(pin: String?) {
            Hawk.put(PIN, pin)
        }

        fun isPinEnabled() = Hawk.get(PIN_ENABLED, true)


        fun setPinEnabled(pinEnabled: Boolean) {
            Hawk.put(PIN_ENABLED, pinEnabled)
        }

        /**
         * Null when no countdown is stored, for example right after logOut.
         */
        fun secondsLeft() = Hawk.get<Int>(SECONDS_LEFT)

        fun setSecondsLeft(seconds: Int) {
            Hawk.put(SECONDS_LEFT, seconds)
        }

        fun resetSecondsLeft() {
            Hawk.delete(SECONDS_LEFT)
        }

        fun saveIncorrectPinTime(time: Long) {
            Hawk.put(TIMER_STARTED_AT, time)
        }

        /**
         * The as? cast yields null both when the key is absent and when the stored value is not a
         * Long.
         */
        fun getIncorrectPinTime() = Hawk.get<Any?>(TIMER_STARTED_AT, null) as? Long

        fun resetStartTimerSeconds() {
            Hawk.delete(TIMER_STARTED_AT)
        }

        /**
         * A stored locale wins; otherwise the device language is used if listed, so a device set
         * to "ru" gives "ru" and one set to "de" gives "en".
         */
        fun getLocale(): String {
            var locale = Hawk.get<String?>(LOCALE, null)

            if (locale == null) {
                locale = Locale.getDefault().language
                if (!languages.contains(locale)) locale = "en"
            }

            return locale ?: "en"
        }

        /**
         * True only after both API keys were saved, since absent keys read as "0".
         */
        fun logined() = publicKey() != "0" && privateKey() != "0"
    }


}
