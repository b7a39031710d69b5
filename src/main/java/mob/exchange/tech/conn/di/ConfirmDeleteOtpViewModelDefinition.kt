/*
 * Builds a ConfirmDeleteOtpViewModel for Koin by resolving its single OTP interactor dependency
 * from the scope it is invoked with.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.otp.manage.confirm.ConfirmDeleteOtpViewModel
import mob.exchange.tech.conn.interactors.otp.IOtpInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ConfirmDeleteOtpViewModelDefinition : Function2<Scope, DefinitionParameters, ConfirmDeleteOtpViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConfirmDeleteOtpViewModel {
        // scope.get throws if no IOtpInteractor definition is reachable from this scope, so no
        // view model is created without that binding.
        return ConfirmDeleteOtpViewModel(scope.get<IOtpInteractor>())
    }
}
