/*
 * Koin factory function that creates a MarketsViewModel from a markets interactor and a
 * MarketsTabs instance, both looked up in the given scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.markets.MarketsViewModel
import mob.exchange.tech.conn.fragments.markets.tab.MarketsTabs
import mob.exchange.tech.conn.interactors.markets.IMarketsInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MarketsViewModelDefinition : Function2<Scope, DefinitionParameters, MarketsViewModel> {
    /**
     * MarketsTabs is requested by its concrete type, so Koin must hold a definition for that class
     * alongside the interactor binding.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MarketsViewModel = MarketsViewModel(
        scope.get<IMarketsInteractor>(),
        scope.get<MarketsTabs>()
    )
}
