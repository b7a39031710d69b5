/*
 * Koin factory function that creates a LoginOtpViewModel around a login interactor taken from the
 * given scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.otp.login.LoginOtpViewModel
import mob.exchange.tech.conn.interactors.auth.login.ILoginInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginOtpViewModelDefinition : Function2<Scope, DefinitionParameters, LoginOtpViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginOtpViewModel {
        // The login interactor is looked up by its interface type, the same type that
        // LoginViewModelDefinition requests.
        return LoginOtpViewModel(
            scope.get<ILoginInteractor>()
        )
    }
}
