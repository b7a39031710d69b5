/*
 * Contract for getting the list of ISO countries as IsoCountry objects.
 */
package mob.exchange.tech.conn.repository.kyc.iso_country

import mob.exchange.tech.conn.models.kyc.IsoCountry

interface IKycIsoCountryRepository {

    suspend fun getIsoCountries(): List<IsoCountry>
}
