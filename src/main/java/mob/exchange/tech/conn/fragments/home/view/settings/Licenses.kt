package mob.exchange.tech.conn.fragments.home.view.settings

/**
 * Open-source libraries the app is built on, keyed by the name shown in the licenses list. The
 * text of each comes from the string resources "copyright" and "license_<type>".
 */
object Licenses {

    /**
     * Add a constant here only if a matching license string resource exists for its type.
     */
    enum class LicenseType(val type: String) {
        APACHE_2("apache_2")
    }

    class License(
        val name: String,
        val hasCopyright: Boolean,
        val copyrightYears: String,
        val copyrightOwner: String,
        val licenseType: LicenseType
    )

    /**
     * associateBy keys each entry by name and keeps list order. If two entries had the same name,
     * the later one would replace the earlier.
     */
    val licenses: Map<String, License> = listOf(
        License("MPAndroidChart", true, "2020", "Philipp Jahoda", LicenseType.APACHE_2),
        License("RxJava", true, "2016-present", "RxJava Contributors", LicenseType.APACHE_2),
        License("Retrofit", true, "2013", "Square, Inc.", LicenseType.APACHE_2),
        License("OkHttp", true, "2019", "Square, Inc.", LicenseType.APACHE_2),
        License("Gson", true, "2008", "Google Inc.", LicenseType.APACHE_2),
        License("Koin", true, "2017-2020", "Arnaud Giuliani", LicenseType.APACHE_2),
        License("Timber", true, "2013", "Jake Wharton", LicenseType.APACHE_2),
        License("Hawk", true, "2015", "Orhan Obut", LicenseType.APACHE_2)
    ).associateBy { it.name }
}
