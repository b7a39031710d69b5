/*
 * Koin definition that creates a RecoveryNewPasswordViewModel over an IRecoveryPasswordInteractor
 * resolved from the requesting scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.password.recovery.new_password.RecoveryNewPasswordViewModel
import mob.exchange.tech.conn.interactors.reset.IRecoveryPasswordInteractor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class RecoveryNewPasswordViewModelDefinition : Function2<Scope, DefinitionParameters, RecoveryNewPasswordViewModel> {
	/**
	 * A new view model is created on each invocation, while the interactor instance it receives
	 * follows its own Koin definition.
	 */
	override fun invoke(scope: Scope, params: DefinitionParameters): RecoveryNewPasswordViewModel = RecoveryNewPasswordViewModel(
		scope.get<IRecoveryPasswordInteractor>(),
	)

} // RecoveryNewPasswordViewModelDefinition
