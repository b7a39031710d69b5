/*
 * Registers shared utilities in Koin: one PreferencesManager, a new RateUsConditionHandler for
 * each injection, and one MarketsTabs list.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.markets.tab.MarketsTabs
import mob.exchange.tech.conn.fragments.markets.tab.Tab
import mob.exchange.tech.conn.models.prefs.PreferencesManager
import mob.exchange.tech.conn.utils.condition.RateUsConditionHandler
import mob.exchange.tech.conn.utils.flavorconstants.marketsTabs
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

val favoriteTab: Tab = Tab("FAVORITE", listOf("FAVORITE"))

val utilsModule: Module = module {
    single { PreferencesManager(androidContext()) }
    factory { RateUsConditionHandler(get()) }

    single {
        // The favorite tab always comes first, followed by the flavor's marketsTabs in their own
        // order.
        MarketsTabs(arrayListOf(favoriteTab).also { tabs -> tabs.addAll(marketsTabs) })
    }
}
