/*
 * Drives MainActivity end to end under Robolectric against the test server: the home tabs,
 * favourites, the markets screen with its search and sorting, the settings rows and the language
 * sheet. Each test launches the app through start(), which waits for HomeFragment, then clicks
 * views and polls with waitUntil until the UI reaches the expected state. Expected orders, sets
 * and prices come from tickers(), a direct call to the server's public ticker endpoint, so the
 * assertions follow whatever data the server holds. pageList and rows read the RecyclerView of the
 * ViewPager page that is showing and turn each row's label into a pair id, which the sort and
 * favourites checks then compare.
 */
package mob.exchange.tech.conn.jobs

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import mob.exchange.tech.conn.AppRun
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.AppTest
import mob.exchange.tech.conn.MainActivity
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.hawk.Settings
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import mob.exchange.tech.conn.fragments.auth.otp.manage.TwoFaListFragment
import mob.exchange.tech.conn.fragments.auth.password.change.ChangePasswordFragment
import mob.exchange.tech.conn.fragments.kyc.start.KycStartFragment
import mob.exchange.tech.conn.fragments.home.view.settings.AboutFragment
import mob.exchange.tech.conn.utils.language.Language
import mob.exchange.tech.conn.utils.language.LanguageHelper
import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailFragment
import mob.exchange.tech.conn.fragments.home.view.HomeFragment
import mob.exchange.tech.conn.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.conn.fragments.markets.MarketsFragment
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.flow.FlowTag
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

/** Home, markets, favourites, settings and language, run from MainActivity against the stand-in. */
class MarketsJobsTest : AppTest() {

    /** Stand-in tickers by symbol id: volume and 24h change ratio, as the server reports them. */
    private class Tick(val volume: Double, val change: Double, val last: Double)

    /**
     * Fetches the ticker list synchronously over OkHttp, outside the app, so the expectations are
     * computed apart from what the app shows. The call blocks the test thread until the response
     * arrives.
     */
    private fun tickers(): Map<String, Tick> {
        val body = OkHttpClient().newCall(Request.Builder().url(AppRun.server.urls!!.rest + "public/ticker").build())
            .execute().body!!.string()
        val arr = JSONArray(body)
        /**
         * Symbols with a null last price are dropped, and the rest sets how many rows each home
         * tab must show (t.size). Change is (last - open) / open: open 100 and last 110 give 0.10.
         * associate keeps insertion order, so keys follow the server's order, and a repeated
         * symbol keeps its last entry.
         */
        return (0 until arr.length()).map { arr.getJSONObject(it) }.filter { !it.isNull("last") }.associate {
            val last = it.getString("last").toDouble(); val open = it.getString("open").toDouble()
            it.getString("symbol") to Tick(it.getString("volume").toDouble(), (last - open) / open, last)
        }
    }

    /** A pair's 24h volume in BTC (the base amount at the base's BTC price), as the lists show and sort it. */
    private fun Map<String, Tick>.volBtc(id: String): Double =
        this[id]!!.volume * AppRun.server.market.sym(id).base.let { base -> if (base == "BTC") 1.0 else this[base + "BTC"]!!.last }

    /** The pair ids of the rows of a list, top down ("ETH  BTC" -> "ETHBTC", "BTC / USDT" -> "BTCUSDT"). */
    private fun rows(rv: RecyclerView, tab: String = ""): List<String> = (0 until rv.childCount).map {
        // A markets tab names a pair of its own currency by the base alone ("ETH" on the BTC tab).
        val text = rv.getChildAt(it).findViewById<TextView>(R.id.markets_curr).text.toString()
        (if (text.contains("/")) text else text + tab).replace(Regex("[\\s/]+"), "")
    }

    /**
     * Returns the list of the page the pager shows inside host. Right after setCurrentItem that
     * page fragment may not have a view yet, so the method polls for it.
     */
    private fun pageList(host: Fragment, pager: Int, list: Int): RecyclerView {
        val vp = host.requireView().findViewById<ViewPager>(pager)
        // FragmentPagerAdapter tags each page with the pager's id and its position.
        fun page() = host.childFragmentManager.findFragmentByTag("android:switcher:${vp.id}:${vp.currentItem}")?.view
        // When the page already has a view, waitUntil is skipped.
        if (page() == null) waitUntil("page ${vp.currentItem}") { page() != null }
        // The page is looked up again, so a page replaced while waiting is the one that gets read.
        return page()!!.findViewById(list)
    }

    /**
     * Returns only once navigation has settled on HomeFragment. Every test begins here, so later
     * calls to home() do not fail their cast.
     */
    private fun start(): MainActivity {
        val activity = AppRun.launch().get()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        return activity
    }

    /**
     * The cast throws ClassCastException while another screen is current, so call this only after
     * waiting for HomeFragment.
     */
    private fun home() = Navigation.getCurrentFragment() as HomeFragment

    @Test
    fun homeTabsSortAndHeaderFollowsLogin() {
        val activity = start()
        // A single snapshot of the tickers. The sort keys below read it, so server prices must not
        // move during the test.
        val t = tickers()
        // Each tab title maps to an ascending key for sortedBy. Negating volume and change makes
        // Top volume and Gainers come out descending, while Losers sorts by change ascending. For
        // example, changes 0.10, 0.05 and -0.02 give the Gainers order 0.10, 0.05, -0.02 and the
        // Losers order -0.02, 0.05, 0.10.
        val sortKeys = mapOf<String, (String) -> Double>(
            activity.getString(R.string.top_vol24) to { id -> -t.volBtc(id) },
            activity.getString(R.string.gainers) to { id -> -t[id]!!.change },
            activity.getString(R.string.losers) to { id -> t[id]!!.change })
        for ((tab, key) in sortKeys) {
            AppRun.click(activity, tab)
            var shown = listOf<String>()
            // Polls until the page shows one row per ticker, because a partly filled list would
            // fail both checks. shown keeps the last read for the assertions.
            waitUntil("$tab rows") { shown = rows(pageList(home(), R.id.vp_home_main, R.id.rv_home_tab)); shown.size == t.size }
            assertEquals(t.keys, shown.toSet())
            // sortedBy is stable, so pairs with equal keys keep their shown order and a tie never
            // fails this check.
            assertEquals("$tab order", shown.sortedBy(key), shown)
        }
        // The favourites tab (an icon) with nothing saved shows its prompt, which opens markets.
        home().requireView().findViewById<ViewPager>(R.id.vp_home_main).setCurrentItem(3, false)
        // Nothing has been starred yet, so page 3 must show its empty prompt.
        waitUntil("favourites prompt") { texts(activity).contains(activity.getString(R.string.no_favorites)) }
        AppRun.click(activity, activity.getString(R.string.find_pair))
        waitUntil("markets") { Navigation.getCurrentFragment() is MarketsFragment }
        // Following the prompt switches the active navigation flow as well as the current
        // fragment.
        assertEquals(FlowTag.MARKETS, Navigation.getActiveFlow())

        // Header: the connect prompt logged out, the estimated balance logged in.
        activity.findViewById<View>(R.id.home_menu_item).performClick()
        // The bottom navigation brings home back while the user is still logged out.
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        waitUntil("connect prompt") { texts(activity).contains(activity.getString(R.string.connect_your_account)) }
        Settings.setPinEnabled(false) // no PIN asked after logging in
        // Logging in happens while home is shown. Turning PIN off on the line above keeps
        // AppRun.logIn from stopping on a PIN screen.
        AppRun.logIn()
        // Back on home after logging in, the header shows the estimated balance.
        activity.findViewById<View>(R.id.markets_menu_item).performClick()
        // The header is read only after a round trip through markets, so the check covers what
        // home shows when it is returned to after login.
        waitUntil("markets") { Navigation.getCurrentFragment() is MarketsFragment }
        activity.findViewById<View>(R.id.home_menu_item).performClick()
        waitUntil("balance header") {
            // A missing view or missing text gives null here, which is not equal to true, so
            // polling continues instead of throwing.
            activity.findViewById<TextView>(R.id.text_view_balance)?.text?.isNotBlank() == true
        }
        assertTrue(texts(activity).containsAll(listOf(activity.getString(R.string.deposit), activity.getString(R.string.withdraw))))
        // The secondary currency label must read USD for this user.
        assertEquals("USD", activity.findViewById<TextView>(R.id.secondary_currency).text.toString())
        // The connect prompt must be gone once the balance header is shown.
        assertTrue(!texts(activity).contains(activity.getString(R.string.connect_your_account)))
    }

    /**
     * Selects a home page by index without animation (0 is the first tab, 3 is favourites) and
     * returns its list. Callers poll on the result because rows may fill in after the switch.
     */
    private fun homeList(tab: Int): RecyclerView {
        home().requireView().findViewById<ViewPager>(R.id.vp_home_main).setCurrentItem(tab, false)
        return pageList(home(), R.id.vp_home_main, R.id.rv_home_tab)
    }

    /**
     * Clicks the star on the row whose label resolves to id. The row must be laid out: otherwise
     * indexOf gives -1, getChildAt gives null and the click throws a NullPointerException.
     */
    private fun star(rv: RecyclerView, id: String) {
        val i = rows(rv).indexOf(id)
        rv.getChildAt(i).findViewById<View>(R.id.btn_add_to_favorite).performClick()
    }

    @Test
    fun starAddsAndRemovesFavourites() {
        val activity = start()
        // Because the ticker map keeps server order, this is the server's first symbol that has a
        // last price.
        val id = tickers().keys.first()
        // Waits on the first tab until that row exists, so star() can find it.
        waitUntil("rows") { rows(homeList(0)).contains(id) }
        star(homeList(0), id)
        // The home favourites page must then list exactly that one pair.
        waitUntil("$id in favourites") { rows(homeList(3)) == listOf(id) }
        assertTrue(!texts(activity).contains(activity.getString(R.string.no_favorites)))

        activity.findViewById<View>(R.id.markets_menu_item).performClick()
        waitUntil("markets") { Navigation.getCurrentFragment() is MarketsFragment }
        val markets = Navigation.getCurrentFragment() as MarketsFragment
        // Markets page 0 is its favourites tab; the currency tabs follow it.
        markets.requireView().findViewById<ViewPager>(R.id.vp_markets).setCurrentItem(0, false)
        // A favourite saved from home must also appear on the markets favourites page.
        waitUntil("$id in markets favourites") { rows(pageList(markets, R.id.vp_markets, R.id.rv_markets_tab)) == listOf(id) }
        // The star on the favourites row removes it again, and both favourites tabs follow.
        star(pageList(markets, R.id.vp_markets, R.id.rv_markets_tab), id)
        // The empty list and the prompt are required in the same poll, so a list that empties
        // before its prompt shows does not pass early.
        waitUntil("markets favourites empty") {
            rows(pageList(markets, R.id.vp_markets, R.id.rv_markets_tab)).isEmpty() &&
                texts(activity).contains(activity.getString(R.string.no_favorites))
        }
        activity.findViewById<View>(R.id.home_menu_item).performClick()
        waitUntil("home") { Navigation.getCurrentFragment() is HomeFragment }
        // Home's favourites page must agree with the removal made on markets.
        waitUntil("home favourites prompt") {
            rows(homeList(3)).isEmpty() && texts(activity).contains(activity.getString(R.string.no_favorites))
        }
    }

    @Test
    fun marketsTabsSearchSortAndOpen() {
        val activity = start()
        val t = tickers()
        activity.findViewById<View>(R.id.markets_menu_item).performClick()
        waitUntil("markets") { Navigation.getCurrentFragment() is MarketsFragment }
        val markets = Navigation.getCurrentFragment() as MarketsFragment
        val tl = markets.requireView().findViewById<TabLayout>(R.id.tl_markets)
        // Tab 0 is favourites, so titles are read from index 1: the currency tabs in this fixed
        // order.
        assertEquals(listOf("BTC", "ETH", "USDT", "DAI"), (1 until tl.tabCount).map { tl.getTabAt(it)!!.text.toString() })
        // This local helper looks up the current page again on every call, since pages and their
        // views change across tab switches.
        fun list() = pageList(markets, R.id.vp_markets, R.id.rv_markets_tab)

        // The BTC tab opens first: the stand-in's pairs trading BTC (as base or fee currency), each
        // with its last price, volume and change.
        val btc = t.keys.filter { it.take(3) == "BTC" || it.drop(3) == "BTC" }.toSet()
        // The ids are compared as sets, so order is not checked yet. The filter above assumes
        // three-letter codes: for LTCBTC, drop(3) is BTC, and for BTCUSDT, take(3) is BTC.
        waitUntil("BTC rows") { rows(list(), "BTC").toSet() == btc }
        val row = list().getChildAt(0)
        val id = rows(list(), "BTC")[0]
        // Grouping commas are removed before parsing, so 1,234.5 reads as 1234.5. The value must
        // match the ticker's last price within 1e-9.
        assertEquals(t[id]!!.last, row.findViewById<TextView>(R.id.markets_last_price).text.toString().replace(",", "").toDouble(), 1e-9)
        assertTrue(row.findViewById<TextView>(R.id.markets_volume).text.startsWith("Vol "))
        assertTrue(row.findViewById<TextView>(R.id.markets_change).text.endsWith("%"))
        assertTrue(row.findViewById<TextView>(R.id.markets_volume).text.isNotBlank())
        // The second price values the pair's base in BTC: the price itself on a BTC pair, 1 for BTC.
        rows(list(), "BTC").forEachIndexed { i, pair ->
            val r = list().getChildAt(i)
            // For a pair that starts with BTC, the second line must read "1 BTC". Otherwise it
            // repeats the row's own price text, so a price of 0.05 gives "0.05 BTC".
            val inBtc = if (pair.startsWith("BTC")) "1" else r.findViewById<TextView>(R.id.markets_last_price).text.toString()
            assertEquals(pair, "$inBtc BTC", r.findViewById<TextView>(R.id.markets_last_price_usd).text.toString())
        }

        // Rows come by volume, descending; the price column sorts by last price, a second tap reverses.
        waitUntil("by volume") { rows(list(), "BTC").let { it.size == btc.size && it == it.sortedByDescending { id -> t.volBtc(id) } } }
        // The first tap on the Price header sorts descending by last price. Each wait also checks
        // the size, so a half-filled list cannot match by accident.
        AppRun.click(activity, activity.getString(R.string.price))
        waitUntil("by price, descending") { rows(list(), "BTC").let { it.size == btc.size && it == it.sortedByDescending { id -> t[id]!!.last } } }
        AppRun.click(activity, activity.getString(R.string.price))
        waitUntil("by price, ascending") { rows(list(), "BTC").let { it.size == btc.size && it == it.sortedBy { id -> t[id]!!.last } } }

        // Search keeps the pairs whose currency holds the text; no match leaves the list empty.
        val search = markets.requireView().findViewById<EditText>(R.id.et_search)
        // The search text must start to the right of the left icon, meaning its start padding
        // reaches at least the icon's right edge.
        assertTrue("text clears the icon", search.paddingStart >= markets.requireView().findViewById<View>(R.id.btn_left).right)
        search.setText("LTC")
        // Only LTCBTC holds LTC among the BTC tab's pairs.
        waitUntil("LTC only") { rows(list(), "BTC") == listOf("LTCBTC") }
        search.setText("ZZZ")
        // ZZZ matches no currency, so the list has no children at all.
        waitUntil("no rows") { list().childCount == 0 }
        search.setText("LTC")
        // Searching again after an empty result checks that the list recovers from zero rows.
        waitUntil("LTC again") { rows(list(), "BTC") == listOf("LTCBTC") }
        search.setText("")
        // Clearing the text restores the full BTC set.
        waitUntil("all rows again") { rows(list(), "BTC").size == btc.size }

        // The ETH tab builds the USDT page, which re-sorts a moment later for the new sort; a pair
        // opened before then ends that page's view, and its pending run with it.
        markets.requireView().findViewById<ViewPager>(R.id.vp_markets).setCurrentItem(2, false)
        // Page 2 is the ETH tab. The expected count includes every id containing ETH, whether ETH
        // is the base or the quote.
        waitUntil("ETH rows") { list().childCount == t.keys.count { it.contains("ETH") } }
        list().getChildAt(0).performClick()
        waitUntil("detail") { Navigation.getCurrentFragment() is SymbolDetailFragment }
        // The detail fragment receives the opened pair's id in its symbol argument.
        assertTrue((Navigation.getCurrentFragment() as Fragment).requireArguments().getString("symbol")!!.startsWith("ETH"))
        // Advances the main looper past the delayed work described above; the detail screen must
        // still be current afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(Navigation.getCurrentFragment() is SymbolDetailFragment)

        // A pair left at once, before its chart is built 100 ms later, goes back to the list.
        activity.onBackPressed()
        // Back must return to markets with its list filled again before the next row is opened.
        waitUntil("markets again") { Navigation.getCurrentFragment() is MarketsFragment && list().childCount > 0 }
        list().getChildAt(0).performClick()
        // Waits only until the detail's first child fragment has a view, then backs out at once.
        waitUntil("detail view") { (Navigation.getCurrentFragment() as? SymbolDetailFragment)?.childFragmentManager?.fragments?.firstOrNull()?.view != null }
        activity.onBackPressed()
        // Letting the looper run past the delayed chart step must leave markets current rather
        // than reopen the detail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(Navigation.getCurrentFragment() is MarketsFragment)
    }

    /**
     * Requires home to be current. Clicks the settings button in its header and returns the
     * settings fragment once navigation reaches it.
     */
    private fun openSettings(activity: MainActivity): SettingsFragment {
        home().requireView().findViewById<View>(R.id.btn_settings_home_main).performClick()
        waitUntil("settings") { Navigation.getCurrentFragment() is SettingsFragment }
        return Navigation.getCurrentFragment() as SettingsFragment
    }

    @Test
    fun settingsRowsOpenWhatTheyName() {
        val activity = start()
        Settings.setPinEnabled(false) // no PIN asked after logging in
        AppRun.logIn()
        openSettings(activity)
        // Each row title is paired with the fragment class it must open. The loop backs out to
        // settings after each one, so the next title can be clicked.
        val screens = mapOf(
            R.string.settings_change_password to ChangePasswordFragment::class.java,
            R.string.settings_security to TwoFaListFragment::class.java,
            R.string.settings_kyc to KycStartFragment::class.java,
            R.string.licenses to AboutFragment::class.java)
        for ((title, screen) in screens) {
            AppRun.click(activity, activity.getString(title))
            // isInstance also accepts subclasses of the expected screen.
            waitUntil(screen.simpleName) { screen.isInstance(Navigation.getCurrentFragment()) }
            activity.onBackPressed()
            waitUntil("settings again") { Navigation.getCurrentFragment() is SettingsFragment }
        }
        // The terms and fees rows open external links instead of screens: each click must start a
        // VIEW intent carrying that URL string resource.
        val links = mapOf(R.string.settings_terms to R.string.url_terms_of_use_generated,
            R.string.settings_fees to R.string.url_fees_and_limits_generated)
        for ((title, url) in links) {
            AppRun.click(activity, activity.getString(title))
            // nextStartedActivity takes the intent off Robolectric's queue, so each pass sees its
            // own. A row that starts nothing gives null and fails on started.action.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(activity.getString(url), started.dataString)
        }
    }

    @Test
    fun languageSheetSavesAndAppliesTheLanguage() {
        // The default locale is saved and restored in finally, so a change made by picking a
        // language does not leak into later tests.
        val before = Locale.getDefault()
        try {
            val activity = start()
            val settings = openSettings(activity)
            AppRun.click(activity, activity.getString(R.string.language))
            // The sheet is a dialog fragment added to the settings fragment's child manager under
            // this tag.
            waitUntil("language sheet") { settings.childFragmentManager.findFragmentByTag("LanguageDialog") != null }
            val sheet = (settings.childFragmentManager.findFragmentByTag("LanguageDialog") as DialogFragment).dialog!!.window!!.decorView
            waitUntil("languages") { texts(sheet).size == Language.values().size }
            // The entries must appear in the enum's declaration order, each under its full name.
            assertEquals(Language.values().map { it.getFull(activity) }, texts(sheet))

            val es = Language.SPANISH.getFull(activity)
            // A depth-first search for the TextView whose text is the Spanish name; the first
            // match in child order wins.
            fun find(v: View): View? = if (v is TextView && v.text.toString() == es) v
                else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
            var row = find(sheet)
            // Climbs from that label to the nearest clickable ancestor, which is the view that
            // receives the row's click.
            while (row != null && !row.isClickable) row = row.parent as? View
            row!!.performClick()
            // Polls on translated labels, since they appear only once the activity shows resources
            // in the new language.
            waitUntil("Spanish settings") { texts(activity).containsAll(listOf("Idioma", es, "Cambiar contraseña")) }
            val menu = activity.findViewById<BottomNavigationView>(R.id.bottom_nav).menu
            assertEquals(listOf("Inicio", "Mercados"), listOf(R.id.home_menu_item, R.id.markets_menu_item).map { menu.findItem(it).title.toString() })
            assertEquals(Language.SPANISH, LanguageHelper.getLanguage())
            // The choice is persisted as the code es under selectedLanguage in the language
            // preferences.
            assertEquals("es", activity.getSharedPreferences("language", Context.MODE_PRIVATE).getString("selectedLanguage", null))
            assertEquals("es", activity.resources.configuration.locales[0].language)
        } finally {
            Locale.setDefault(before)
        }
    }
}
