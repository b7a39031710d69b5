/*
 * Koin definition that builds OtpBackupCodeViewModel; its single argument is resolved by type from
 * the current Koin scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.otp.create.backup_code.OtpBackupCodeViewModel
import org.koin.core.definition.Definition

internal val OtpBackupCodeViewModelDefinition: Definition<OtpBackupCodeViewModel> =
    { OtpBackupCodeViewModel(get()) }
