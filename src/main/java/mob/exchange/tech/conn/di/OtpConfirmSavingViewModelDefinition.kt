/*
 * Koin definition that builds OtpConfirmSavingViewModel; each get() call resolves one constructor
 * argument from its parameter type.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.otp.create.confirm_saving.OtpConfirmSavingViewModel
import org.koin.core.definition.Definition

internal val OtpConfirmSavingViewModelDefinition: Definition<OtpConfirmSavingViewModel> =
    { OtpConfirmSavingViewModel(get(), get()) }
