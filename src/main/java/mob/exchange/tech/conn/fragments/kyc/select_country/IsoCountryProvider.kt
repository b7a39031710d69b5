/*
 * Declares a single callback through which an implementer receives a chosen IsoCountry.
 */
package mob.exchange.tech.conn.fragments.kyc.select_country

import mob.exchange.tech.conn.models.kyc.IsoCountry

interface IsoCountryProvider {
    fun provideIsoCountry(isoCountry: IsoCountry)
}
