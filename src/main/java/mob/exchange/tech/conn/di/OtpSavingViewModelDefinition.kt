/*
 * Koin definition that builds OtpSavingViewModel, with its single dependency looked up by type at
 * creation.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.otp.create.saving.OtpSavingViewModel
import org.koin.core.definition.Definition

internal val OtpSavingViewModelDefinition: Definition<OtpSavingViewModel> =
    { OtpSavingViewModel(get()) }
