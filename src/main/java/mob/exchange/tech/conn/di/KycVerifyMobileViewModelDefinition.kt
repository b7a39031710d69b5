/*
 * Koin definition that creates a KycVerifyMobileViewModel from the same two dependency types as
 * the input-mobile definition, IKycMobileInteractor and KycSessionInteractor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.kyc.steps.mobile.verify.KycVerifyMobileViewModel
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.mobile.IKycMobileInteractor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class KycVerifyMobileViewModelDefinition : Function2<Scope, DefinitionParameters, KycVerifyMobileViewModel> {
	/**
	 * Argument order matters: the mobile interactor is the first constructor argument and the
	 * session interactor is the second.
	 */
	override fun invoke(scope: Scope, params: DefinitionParameters): KycVerifyMobileViewModel = KycVerifyMobileViewModel(
		scope.get<IKycMobileInteractor>(),
		scope.get<KycSessionInteractor>(),
	)

} // KycVerifyMobileViewModelDefinition
