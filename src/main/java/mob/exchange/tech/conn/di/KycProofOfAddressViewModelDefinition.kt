/*
 * Koin factory function that creates a KycProofOfAddressViewModel; it needs the same two
 * interactor types as the identity step, a photo interactor and the KYC session interactor.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.kyc.proof_of_address.KycProofOfAddressViewModel
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.identity.IKycPhotoInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycProofOfAddressViewModelDefinition : Function2<Scope, DefinitionParameters, KycProofOfAddressViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): KycProofOfAddressViewModel {
        // Lookups run in argument order, photo interactor first; a missing definition for either
        // type makes get throw before the view model exists.
        return KycProofOfAddressViewModel(
            scope.get<IKycPhotoInteractor>(),
            scope.get<KycSessionInteractor>()
        )
    }
}
