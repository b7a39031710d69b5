/*
 * Koin factory function that creates a SymbolDetailViewModel whose only dependency is a
 * PreferencesManager taken from the given scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.detail.symboldetail.SymbolDetailViewModel
import mob.exchange.tech.conn.models.prefs.PreferencesManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SymbolDetailViewModelDefinition : Function2<Scope, DefinitionParameters, SymbolDetailViewModel> {
    /**
     * No interactor is injected here; the view model receives only the preferences manager,
     * resolved by its type.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SymbolDetailViewModel = SymbolDetailViewModel(
        scope.get<PreferencesManager>()
    )
}
