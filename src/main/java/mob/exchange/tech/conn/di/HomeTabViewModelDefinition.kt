/*
 * Koin definition that builds a HomeTabViewModel with no dependencies, registered as the base
 * home-tab instance.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.home.viewmodel.HomeTabViewModel
import org.koin.core.definition.Definition

internal val HomeTabViewModelDefinition: Definition<HomeTabViewModel> = { HomeTabViewModel() }
