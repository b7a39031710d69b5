/*
 * Koin definition that creates a RecoveryConfirmationViewModel over an IRecoveryPasswordInteractor
 * resolved from the requesting scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.password.recovery.resend.RecoveryConfirmationViewModel
import mob.exchange.tech.conn.interactors.reset.IRecoveryPasswordInteractor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class RecoveryConfirmationViewModelDefinition : Function2<Scope, DefinitionParameters, RecoveryConfirmationViewModel> {
	/**
	 * RecoveryNewPasswordViewModel requests the same interactor type, so a scoped or single
	 * binding lets both recovery view models share one instance.
	 */
	override fun invoke(scope: Scope, params: DefinitionParameters): RecoveryConfirmationViewModel = RecoveryConfirmationViewModel(
		scope.get<IRecoveryPasswordInteractor>(),
	)

} // RecoveryConfirmationViewModelDefinition
