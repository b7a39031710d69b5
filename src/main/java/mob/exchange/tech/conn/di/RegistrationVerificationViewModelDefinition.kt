/*
 * Koin definition that builds RegistrationVerificationViewModel; its two arguments are resolved
 * separately by get(), each from its own parameter type.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.login_signup.signup.verify.RegistrationVerificationViewModel
import org.koin.core.definition.Definition

internal val RegistrationVerificationViewModelDefinition: Definition<RegistrationVerificationViewModel> =
    { RegistrationVerificationViewModel(get(), get()) }
