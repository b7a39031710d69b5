/*
 * Koin definition that builds RecoveryInputEmailViewModel, resolving its one constructor argument
 * by type when the instance is requested.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.auth.password.recovery.email.RecoveryInputEmailViewModel
import org.koin.core.definition.Definition

internal val RecoveryInputEmailViewModelDefinition: Definition<RecoveryInputEmailViewModel> =
    { RecoveryInputEmailViewModel(get()) }
