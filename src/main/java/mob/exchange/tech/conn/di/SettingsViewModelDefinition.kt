/*
 * Koin definition that creates a SettingsViewModel whose only dependency is the ISessionInteractor
 * from the requesting scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.home.view.settings.SettingsViewModel
import mob.exchange.tech.conn.interactors.auth.session.ISessionInteractor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class SettingsViewModelDefinition : Function2<Scope, DefinitionParameters, SettingsViewModel> {
	/**
	 * PinViewModel takes the same ISessionInteractor type.
	 */
	override fun invoke(scope: Scope, params: DefinitionParameters): SettingsViewModel = SettingsViewModel(
		scope.get<ISessionInteractor>(),
	)

} // SettingsViewModelDefinition
