/*
 * Koin factory function that creates a KycIdentityViewModel from a photo interactor and the KYC
 * session interactor, both looked up in the given scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycIdentityViewModel
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.identity.IKycPhotoInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycIdentityViewModelDefinition : Function2<Scope, DefinitionParameters, KycIdentityViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): KycIdentityViewModel {
        // Each scope.get resolves by type, so whichever instance Koin holds for
        // IKycPhotoInteractor here is the one the identity step receives.
        return KycIdentityViewModel(
            scope.get<IKycPhotoInteractor>(),
            scope.get<KycSessionInteractor>()
        )
    }
}
