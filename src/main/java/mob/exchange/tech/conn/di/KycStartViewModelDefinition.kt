/*
 * Koin definition that creates a KycStartViewModel from an IKycStartInteractor and a
 * KycSessionInteractor taken from the requesting scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.kyc.start.KycStartViewModel
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.start.IKycStartInteractor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class KycStartViewModelDefinition : Function2<Scope, DefinitionParameters, KycStartViewModel> {
	/**
	 * Whether this view model and the other KYC view models see one session object depends on how
	 * KycSessionInteractor is scoped.
	 */
	override fun invoke(scope: Scope, params: DefinitionParameters): KycStartViewModel = KycStartViewModel(
		scope.get<IKycStartInteractor>(),
		scope.get<KycSessionInteractor>(),
	)

} // KycStartViewModelDefinition
