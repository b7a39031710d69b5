/*
 * Koin definition that builds RegistrationViewModel, taking two constructor arguments that get()
 * resolves by type when it is created.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.login_signup.signup.registration.RegistrationViewModel
import org.koin.core.definition.Definition

internal val RegistrationViewModelDefinition: Definition<RegistrationViewModel> =
    { RegistrationViewModel(get(), get()) }
