/*
 * Koin definition that builds RegistrationResendViewModel; get() resolves its single argument from
 * whatever Koin binds for that type.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.login_signup.signup.resend.RegistrationResendViewModel
import org.koin.core.definition.Definition

internal val RegistrationResendViewModelDefinition: Definition<RegistrationResendViewModel> =
    { RegistrationResendViewModel(get()) }
