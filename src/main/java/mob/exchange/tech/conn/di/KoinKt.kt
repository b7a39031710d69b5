/*
 * Gathers the six Koin modules into one list so they load together.
 */
package mob.exchange.tech.conn.di

fun getAppComponents() = listOf(
    viewModelModule,
    utilsModule,
    interactorModule,
    repositoryModule,
    networkModule,
    storageModule
)
