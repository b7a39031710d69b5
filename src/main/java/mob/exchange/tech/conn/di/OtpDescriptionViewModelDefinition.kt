/*
 * Koin definition that builds OtpDescriptionViewModel; both arguments come from get(), each typed
 * by the matching constructor parameter.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.otp.create.decription.OtpDescriptionViewModel
import org.koin.core.definition.Definition

internal val OtpDescriptionViewModelDefinition: Definition<OtpDescriptionViewModel> =
    { OtpDescriptionViewModel(get(), get()) }
