/*
 * Koin factory function that creates a LoginViewModel around a login interactor obtained from the
 * given scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.login_signup.login.LoginViewModel
import mob.exchange.tech.conn.interactors.auth.login.ILoginInteractor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LoginViewModelDefinition : Function2<Scope, DefinitionParameters, LoginViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginViewModel {
        // scope.get throws when no ILoginInteractor definition is visible from this scope, so that
        // binding must be declared before this runs.
        return LoginViewModel(
            scope.get<ILoginInteractor>()
        )
    }
}
