/*
 * Koin definition that creates a ChangePasswordViewModel, taking its IChangePasswordInteractor
 * from the requesting scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.password.change.ChangePasswordViewModel
import mob.exchange.tech.conn.interactors.change.IChangePasswordInteractor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class ChangePasswordViewModelDefinition : Function2<Scope, DefinitionParameters, ChangePasswordViewModel> {
	/**
	 * Resolution fails with a Koin error if no IChangePasswordInteractor definition is reachable
	 * from this scope.
	 */
	override fun invoke(scope: Scope, params: DefinitionParameters): ChangePasswordViewModel = ChangePasswordViewModel(
		scope.get<IChangePasswordInteractor>(),
	)

} // ChangePasswordViewModelDefinition
