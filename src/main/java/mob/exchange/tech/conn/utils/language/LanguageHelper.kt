/*
 * Stores the chosen UI language code in a private preferences file and applies it as the default
 * and resource locale. attach must run first; until then, or after detach, reads give English and
 * writes are dropped. updateLocale saves a code and fires onLanguageChanged, and
 * changeContextLocale writes the saved code into a context's configuration.
 */
package mob.exchange.tech.conn.utils.language

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build

import java.util.Locale

private const val LANGUAGE_KEY = "selectedLanguage"

private const val SHARED_LANGUAGE_NAME = "language"

object LanguageHelper {
    private var shared: SharedPreferences? = null

    var onLanguageChanged: (() -> Unit)? = null

    /**
     * No backing field: each read goes to preferences and each write commits synchronously. A
     * missing key or no attached preferences yields "en".
     */
    private var currentLanguage: String
        set(value) {
            shared?.edit()?.apply {
                putString(LANGUAGE_KEY, value)
                commit()
            }
        }
        get() = shared?.getString(LANGUAGE_KEY, Language.ENGLISH.shortName)
                ?: Language.ENGLISH.shortName


    fun attach(context: Context?) {
        shared = context?.getSharedPreferences(SHARED_LANGUAGE_NAME, Context.MODE_PRIVATE)
    }

    fun detach() {
        shared = null
    }

    fun changeContextLocale(context: Context?) {
        if (context == null) return
        // Built from the saved code alone, e.g. "in" for Indonesian, with no region part.
        val locale = Locale(currentLanguage)
        Locale.setDefault(locale)
        val config = context.resources.configuration;
        // API 24 and later use Configuration.setLocale; older versions assign the locale field
        // directly.
        if (Build.VERSION.SDK_INT >= 24) {
            setLocale(config, locale)
        } else {
            setLocaleLegacy(config, locale)
        }
        // Changes this context's resources in place.
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    fun getLanguage(): Language {
        val current = currentLanguage
        // An unknown saved code, e.g. "fr", falls back to ENGLISH.
        return Language.values().find { current == it.shortName } ?: Language.ENGLISH
    }

    /**
     * Only saves and notifies; the configuration changes when changeContextLocale is next called.
     */
    fun updateLocale(language: String) {
        currentLanguage = language
        // Runs after the commit, so a listener that reads currentLanguage sees the new code.
        onLanguageChanged?.invoke()
    }

    private fun setLocale(config: Configuration, locale: Locale) {
        config.setLocale(locale)
    }

    private fun setLocaleLegacy(config: Configuration, locale: Locale) {
        config.locale = locale
    }
}
