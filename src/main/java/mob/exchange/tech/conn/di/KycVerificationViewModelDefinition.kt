/*
 * Koin factory function that creates a KycVerificationViewModel from a verification interactor and
 * the KYC session interactor resolved out of the calling scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.kyc.verification.KycVerificationViewModel
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.verification.IKycVerificationInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycVerificationViewModelDefinition : Function2<Scope, DefinitionParameters, KycVerificationViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): KycVerificationViewModel {
        // KycSessionInteractor is requested by its concrete class rather than an interface, so a
        // definition must be registered under that exact type.
        return KycVerificationViewModel(
            scope.get<IKycVerificationInteractor>(),
            scope.get<KycSessionInteractor>()
        )
    }
}
