/*
 * Wraps one private SharedPreferences file with a typed getter and setter per setting. Each getter
 * supplies its own default when the key is absent. Each setter writes through apply(), which
 * updates the in-memory values at once and saves to disk in the background. Indicators are stored
 * as Gson JSON text and rebuilt on read; the other settings are plain primitives or strings.
 */
package mob.exchange.tech.conn.models.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import mob.exchange.tech.conn.fragments.detail.indicator.Indicators;

/**
 * App settings kept in SharedPreferences: the rate-us counters, the auth migration flag and the
 * chart's indicators and period. Java getters and setters, so callers may use either the property
 * or the get/set form.
 */
public class PreferencesManager {
    /**
     * All settings live in this one file; the constants below are its keys, and renaming one
     * leaves the old stored value unread.
     */
    private static final String PREFS_NAME = "app_preferences";
    private static final String RATE_US_LAST_APPEARANCE_TIME = "rate_us_last_appearance_time";
    private static final String SESSION_COUNT_AFTER_LAST_RATE_US = "session_count_after_last_rate_us";
    private static final String FIRST_RATE_US_SHOW = "first_rate_us_show";
    private static final String SHOULD_SHOW_RATE_US = "should_show_rate_us";
    private static final String AUTH_MIGRATION = "auth_migration";
    private static final String INDICATORS = "indicators";
    private static final String PERIOD = "period";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public PreferencesManager(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 until the first launch stores its time.
     */
    public long getRateUsLastAppearanceTime() {
        return prefs.getLong(RATE_US_LAST_APPEARANCE_TIME, 0L);
    }

    public void setRateUsLastAppearanceTime(long time) {
        // apply() reports no write failure; a following get in the same process already sees the
        // new value.
        prefs.edit().putLong(RATE_US_LAST_APPEARANCE_TIME, time).apply();
    }

    public int getSessionCountAfterLastRateUs() {
        // 0 when no count has been stored.
        return prefs.getInt(SESSION_COUNT_AFTER_LAST_RATE_US, 0);
    }

    public void setSessionCountAfterLastRateUs(int count) {
        prefs.edit().putInt(SESSION_COUNT_AFTER_LAST_RATE_US, count).apply();
    }

    /**
     * True until the rate-us dialog has been shown once.
     */
    public boolean getFirstRateUsShow() {
        return prefs.getBoolean(FIRST_RATE_US_SHOW, true);
    }

    public void setFirstRateUsShow(boolean firstShow) {
        prefs.edit().putBoolean(FIRST_RATE_US_SHOW, firstShow).apply();
    }

    /**
     * False once the user has rated or declined for good.
     */
    public boolean getShouldShowRateUs() {
        return prefs.getBoolean(SHOULD_SHOW_RATE_US, true);
    }

    public void setShouldShowRateUs(boolean shouldShow) {
        prefs.edit().putBoolean(SHOULD_SHOW_RATE_US, shouldShow).apply();
    }

    /**
     * True only where a migration to the new auth API is pending; nothing pending by default.
     */
    public boolean getAuthMigration() {
        return prefs.getBoolean(AUTH_MIGRATION, false);
    }

    public void setAuthMigration(boolean migration) {
        prefs.edit().putBoolean(AUTH_MIGRATION, migration).apply();
    }

    /**
     * The stored indicator set, or the default set when none is stored.
     */
    public Indicators getIndicators() {
        String json = prefs.getString(INDICATORS, null);
        Indicators indicators = json == null ? null : gson.fromJson(json, Indicators.class);
        // An absent key, or JSON that Gson reads as null (the text null), falls back to a new
        // default Indicators; malformed JSON makes fromJson throw.
        return indicators == null ? new Indicators() : indicators;
    }

    public void setIndicators(Indicators indicators) {
        // Storing null writes the text null, which getIndicators then turns back into the default
        // set.
        prefs.edit().putString(INDICATORS, gson.toJson(indicators)).apply();
    }

    /**
     * The chart period label, or null when none is stored.
     */
    public String getPeriod() {
        return prefs.getString(PERIOD, null);
    }

    public void setPeriod(String period) {
        // Passing null removes the key, so getPeriod returns null again.
        prefs.edit().putString(PERIOD, period).apply();
    }
}
