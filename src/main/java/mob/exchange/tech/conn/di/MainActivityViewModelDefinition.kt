/*
 * Koin factory function that creates the MainActivityViewModel from a session interactor and an
 * OTP interactor resolved from the given scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.MainActivityViewModel
import mob.exchange.tech.conn.interactors.auth.session.ISessionInteractor
import mob.exchange.tech.conn.interactors.otp.IOtpInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object MainActivityViewModelDefinition : Function2<Scope, DefinitionParameters, MainActivityViewModel> {
    /**
     * The session interactor is resolved before the OTP interactor, matching the order of the
     * constructor's parameters.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MainActivityViewModel = MainActivityViewModel(
        scope.get<ISessionInteractor>(),
        scope.get<IOtpInteractor>()
    )
}
