/*
 * Koin definition that creates a KycInputMobileViewModel from an IKycMobileInteractor and a
 * KycSessionInteractor, both taken from the requesting scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.kyc.steps.mobile.input.KycInputMobileViewModel
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.mobile.IKycMobileInteractor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class KycInputMobileViewModelDefinition : Function2<Scope, DefinitionParameters, KycInputMobileViewModel> {
	override fun invoke(scope: Scope, params: DefinitionParameters): KycInputMobileViewModel = KycInputMobileViewModel(
		scope.get<IKycMobileInteractor>(),
		scope.get<KycSessionInteractor>(),
	)

} // KycInputMobileViewModelDefinition
