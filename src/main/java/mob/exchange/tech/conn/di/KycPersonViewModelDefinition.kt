/*
 * Koin definition that creates a KycPersonViewModel from an IKycPersonInteractor plus the
 * KycSessionInteractor that the other KYC view model definitions also request.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.kyc.steps.person.KycPersonViewModel
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.person.IKycPersonInteractor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class KycPersonViewModelDefinition : Function2<Scope, DefinitionParameters, KycPersonViewModel> {
	/**
	 * Each get resolves at invocation time, so a missing binding surfaces when this view model is
	 * first requested.
	 */
	override fun invoke(scope: Scope, params: DefinitionParameters): KycPersonViewModel = KycPersonViewModel(
		scope.get<IKycPersonInteractor>(),
		scope.get<KycSessionInteractor>(),
	)

} // KycPersonViewModelDefinition
