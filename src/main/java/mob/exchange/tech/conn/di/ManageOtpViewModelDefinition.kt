/*
 * Koin definition that builds ManageOtpViewModel, with its one constructor argument resolved by
 * type through get().
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.otp.manage.ManageOtpViewModel
import org.koin.core.definition.Definition

internal val ManageOtpViewModelDefinition: Definition<ManageOtpViewModel> =
    { ManageOtpViewModel(get()) }
