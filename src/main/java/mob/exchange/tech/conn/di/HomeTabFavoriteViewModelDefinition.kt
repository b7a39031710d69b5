/*
 * Koin definition that builds a HomeTabFavoriteViewModel with no dependencies; the module
 * registers it as a HomeTabBaseViewModel.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.home.viewmodel.HomeTabFavoriteViewModel
import org.koin.core.definition.Definition

internal val HomeTabFavoriteViewModelDefinition: Definition<HomeTabFavoriteViewModel> =
    { HomeTabFavoriteViewModel() }
