/*
 * Koin definition that builds OtpCreateViewModel from one dependency that get() looks up by type.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateViewModel
import org.koin.core.definition.Definition

internal val OtpCreateViewModelDefinition: Definition<OtpCreateViewModel> =
    { OtpCreateViewModel(get()) }
