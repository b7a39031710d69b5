/*
 * Koin definition that builds OtpVerificationViewModel; creation fails if Koin has no binding for
 * its one dependency.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.otp.create.verification.OtpVerificationViewModel
import org.koin.core.definition.Definition

internal val OtpVerificationViewModelDefinition: Definition<OtpVerificationViewModel> =
    { OtpVerificationViewModel(get()) }
