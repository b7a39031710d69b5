/*
 * Koin definition that creates a PinViewModel whose only dependency is the ISessionInteractor from
 * the requesting scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.pin.PinViewModel
import mob.exchange.tech.conn.interactors.auth.session.ISessionInteractor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class PinViewModelDefinition : Function2<Scope, DefinitionParameters, PinViewModel> {
	/**
	 * SettingsViewModel is built from the same ISessionInteractor type.
	 */
	override fun invoke(scope: Scope, params: DefinitionParameters): PinViewModel = PinViewModel(
		scope.get<ISessionInteractor>(),
	)

} // PinViewModelDefinition
