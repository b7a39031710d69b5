/*
 * Koin factory function that creates a KycAddressViewModel, pulling an address interactor and the
 * KYC session interactor from the supplied scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.kyc.steps.address.KycAddressViewModel
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.address.IKycAddressInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KycAddressViewModelDefinition : Function2<Scope, DefinitionParameters, KycAddressViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): KycAddressViewModel {
        // Arguments are passed by position in the constructor's order, and each get call throws if
        // its type has no definition in the scope.
        return KycAddressViewModel(
            scope.get<IKycAddressInteractor>(),
            scope.get<KycSessionInteractor>()
        )
    }
}
