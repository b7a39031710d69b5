/*
 * Launches the app logged out, waits for the home screen's market rows, and checks the alphas of
 * the bottom menu icons; it also saves a screenshot and prints the shown texts.
 */
package mob.exchange.tech.conn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import mob.exchange.tech.conn.AppRun.texts
import mob.exchange.tech.conn.AppRun.waitUntil
import mob.exchange.tech.conn.models.cache.RXCache
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/** The start (graphics mode NATIVE, set for all tests in the pom): App, then MainActivity's splash, then home with the stand-in's markets. Also the README's start command. */
class StartTest : AppTest() {
    @Test
    fun startsOnHomeWithMarketsLoggedOut() {
        val activity = AppRun.launch().get()
        // Waits both for the cached base data and for at least two shown texts containing BTC.
        waitUntil("home rows") { RXCache.baseDataIsReady() && texts(activity).count { it.contains("BTC") } >= 2 }

        val menu = activity.findViewById<BottomNavigationView>(R.id.bottom_nav).menu
        // The reports and account icons are expected at alpha 76 of 255, and markets at the full
        // 255.
        assertEquals(76, menu.findItem(R.id.reports_menu_item).icon!!.alpha)
        assertEquals(76, menu.findItem(R.id.account_menu_item).icon!!.alpha)
        assertEquals(255, menu.findItem(R.id.markets_menu_item).icon!!.alpha)

        val root: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The image goes to target/start.png, and the folder is made first if it is missing.
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("On screen: " + texts(activity).joinToString(" | "))
    }
}
