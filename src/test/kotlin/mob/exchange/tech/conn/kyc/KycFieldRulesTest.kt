/*
 * Exercises the KYC person, address and mobile interactors against in-memory fakes instead of a
 * server. Each fake call appends a short label to calls, so a test can assert both the returned
 * result codes and which calls happened, in what order. One KycRepository is shared by all three
 * interactors as the local store of person, address, verification and mobile. Tests seed it first,
 * because a person save sends the stored address and an address save sends the stored person.
 * JUnit builds a fresh instance per test, so the log and the store start empty every time.
 */
package mob.exchange.tech.conn.kyc

import kotlinx.coroutines.runBlocking
import mob.exchange.tech.conn.interactors.kyc.address.KycAddressInteractor
import mob.exchange.tech.conn.interactors.kyc.mobile.KycMobileInteractor
import mob.exchange.tech.conn.interactors.kyc.person.KycPersonInteractor
import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycMobile
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycSaveAddressResult
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult
import mob.exchange.tech.conn.models.kyc.KycStatus
import mob.exchange.tech.conn.models.kyc.KycVerification
import mob.exchange.tech.conn.models.kyc.network.KycStatusResponse
import mob.exchange.tech.conn.models.kyc.network.mobile.KycSaveMobileResult
import mob.exchange.tech.conn.models.kyc.network.mobile.KycVerifyMobileResult
import mob.exchange.tech.conn.repository.kyc.KycRepository
import mob.exchange.tech.conn.repository.kyc.address.IKycAddressRepository
import mob.exchange.tech.conn.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.repository.kyc.mobile.IKycMobileRepository
import mob.exchange.tech.conn.repository.kyc.person.IKycPersonRepository
import mob.exchange.tech.conn.repository.kyc.verification.IKycVerificationRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The local checks the KYC person, address and mobile steps make before anything goes to the
 * server, and the birthday conversion between the screen (MM/dd/yyyy) and the server (yyyy-MM-dd).
 */
class KycFieldRulesTest {

    /**
     * An empty log after invalid input proves that the check stopped before any repository was
     * reached.
     */
    private val calls = arrayListOf<String>()

    private val verificationRepository = object : IKycVerificationRepository {
        // Status reads always report "initial"; status and reset calls are logged so that the
        // order after a rejection can be checked.
        override suspend fun getKycStatus() = KycBaseResult(KycStatusResponse(status = "initial")).also { calls += "status" }
        override suspend fun resetRejectedStatus() = KycBaseResult(true).also { calls += "reset" }
        override suspend fun submit() = KycBaseResult(true)
    }
    private val personRepository = object : IKycPersonRepository {
        // Last name and city are logged together to show that the person goes out with the stored
        // address.
        override suspend fun setPerson(kycPerson: KycPerson, kycAddress: KycAddress) =
            KycBaseResult(arrayListOf(KycSavePersonResult.SUCCESS)).also { calls += "person ${kycPerson.lastName} ${kycAddress.city}" }
    }
    private val addressRepository = object : IKycAddressRepository {
        // Mirrors the person fake: the city comes from the address sent and the last name from the
        // stored person.
        override suspend fun setAddress(kycAddress: KycAddress, kycPerson: KycPerson) =
            KycBaseResult(arrayListOf(KycSaveAddressResult.OK)).also { calls += "address ${kycAddress.city} ${kycPerson.lastName}" }
    }
    private val mobileRepository = object : IKycMobileRepository {
        // Code and number are logged exactly as the interactor passes them, so the stripped
        // dialling code shows up in the log.
        override suspend fun saveMobile(countryCode: String, phone: String) =
            KycBaseResult(KycSaveMobileResult.OK).also { calls += "save $countryCode $phone" }
        override suspend fun deleteMobile() = KycBaseResult(true).also { calls += "delete" }
        override suspend fun verifyCode(code: String) = KycBaseResult(KycVerifyMobileResult.OK)
    }
    private val isoRepository = object : IKycIsoCountryRepository {
        // The only known country is GB, with dialling code "44".
        override suspend fun getIsoCountries() = listOf(GB)
    }

    /**
     * A plain in-memory store with no fakes behind it; it keeps whatever the interactors save.
     */
    private val kycRepository = KycRepository()
    private val personInteractor = KycPersonInteractor(personRepository, kycRepository, verificationRepository)
    private val addressInteractor = KycAddressInteractor(kycRepository, addressRepository, verificationRepository)
    private val mobileInteractor = KycMobileInteractor(kycRepository, mobileRepository, isoRepository)

    /**
     * The defaults form a valid person, so each test only overrides the field it breaks.
     */
    private fun person(first: String = "Ann", last: String = "Lee", birthDay: String = "04/15/1990", nationality: IsoCountry? = GB) =
        KycPerson(first, last, birthDay, nationality)

    /**
     * The second address line is always empty and the postcode is fixed.
     */
    private fun address(first: String = "1 Main St", city: String = "London", country: IsoCountry? = GB) =
        KycAddress(first, "", city, "N1 1AA", country)

    @Test
    fun personFieldChecksStopBeforeTheServer() = runBlocking {
        kycRepository.setAddress(address())
        // A name made only of spaces counts as invalid, and each invalid field gives a list
        // holding exactly one result code.
        assertEquals(listOf(KycSavePersonResult.FIRST_NAME_IS_INVALID), personInteractor.setPerson(person(first = "  ")).value)
        assertEquals(listOf(KycSavePersonResult.LAST_NAME_IS_INVALID), personInteractor.setPerson(person(last = "  ")).value)
        // A country built with no arguments counts as no nationality.
        assertEquals(listOf(KycSavePersonResult.NATIONALITY_IS_INVALID), personInteractor.setPerson(person(nationality = IsoCountry())).value)
        // A date already in server form is rejected on the screen side.
        assertEquals(listOf(KycSavePersonResult.BIRTHDAY_IS_INVALID), personInteractor.setPerson(person(birthDay = "1990-04-15")).value)
        // An empty first name takes another path than a blank one: no result list, but an error.
        val notFilled = personInteractor.setPerson(person(first = ""))
        assertNull(notFilled.value)
        assertTrue(notFilled.error != null)
        // None of the invalid inputs reached a repository.
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun validPersonResetsARejectionThenGoesWithTheStoredAddress() = runBlocking {
        kycRepository.setAddress(address(city = "Leeds"))
        // The store holds a rejected verification with its reason, which triggers the reset on
        // save.
        kycRepository.setVerification(KycVerification(KycStatus.REJECTED, "blurred"))
        val sent = person()
        assertEquals(listOf(KycSavePersonResult.SUCCESS), personInteractor.setPerson(sent).value)
        // Order matters: the rejection is reset and the status read again before the person is
        // sent, with the city of the stored address.
        assertEquals(listOf("reset", "status", "person Lee Leeds"), calls)
        // The saved person is kept in the shared store exactly as it was sent.
        assertEquals(sent, kycRepository.getPersonState())
    }

    @Test
    fun addressFieldChecksStopBeforeTheServer() = runBlocking {
        kycRepository.setPerson(person())
        // A null country and an empty IsoCountry() both give COUNTRY_IS_INCORRECT.
        assertEquals(listOf(KycSaveAddressResult.COUNTRY_IS_INCORRECT), addressInteractor.setAddress(address(country = null)).value)
        assertEquals(listOf(KycSaveAddressResult.COUNTRY_IS_INCORRECT), addressInteractor.setAddress(address(country = IsoCountry())).value)
        // A first line made only of a space is rejected like an empty one.
        assertEquals(listOf(KycSaveAddressResult.ADDRESS_1_IS_INCORRECT), addressInteractor.setAddress(address(first = " ")).value)
        assertEquals(listOf(KycSaveAddressResult.CITY_IS_INCORRECT), addressInteractor.setAddress(address(city = "")).value)
        assertEquals(emptyList<String>(), calls)
        // A valid address goes out with the last name of the stored person.
        assertEquals(listOf(KycSaveAddressResult.OK), addressInteractor.setAddress(address(city = "York")).value)
        assertEquals(listOf("address York Lee"), calls)
    }

    @Test
    fun mobileNumberChecks() = runBlocking {
        // A code with no digits, an empty number and a number with a dash are all rejected
        // locally.
        assertEquals(KycSaveMobileResult.INCORRECT_NUMBER, mobileInteractor.saveMobile("+", "7700900", "").value)
        assertEquals(KycSaveMobileResult.INCORRECT_NUMBER, mobileInteractor.saveMobile("+44", "", "").value)
        assertEquals(KycSaveMobileResult.INCORRECT_NUMBER, mobileInteractor.saveMobile("+44", "77-00", "").value)
        assertEquals(emptyList<String>(), calls)

        // The dialling code goes without "+" or spaces; nothing stored yet, so nothing is deleted.
        assertEquals(KycSaveMobileResult.OK, mobileInteractor.saveMobile("+4 4", "7700900", "United Kingdom").value)
        assertEquals(listOf("save 44 7700900"), calls)
        // The stored mobile keeps the country name, the stripped code and the number as given.
        assertEquals(KycMobile("United Kingdom", "44", "7700900"), kycRepository.getMobileState())

        // The same number again needs no call; another one replaces the stored one on the server.
        assertEquals(KycSaveMobileResult.OK, mobileInteractor.saveMobile("+44", "7700900", "United Kingdom").value)
        assertEquals(KycSaveMobileResult.OK, mobileInteractor.saveMobile("+44", "7700901", "United Kingdom").value)
        // The delete comes between the two saves; the repeated number added no call.
        assertEquals(listOf("save 44 7700900", "delete", "save 44 7700901"), calls)
    }

    @Test
    fun countryIsFoundByItsDiallingCode() = runBlocking {
        // Countries must be loaded before any lookup.
        mobileInteractor.loadCountries()
        // "+44" matches GB's dialling code "44"; a code no country has gives null.
        assertEquals("United Kingdom", mobileInteractor.getCountry("+44"))
        assertNull(mobileInteractor.getCountry("+999"))
        // With nothing stored, the first country is offered.
        assertEquals(KycMobile("United Kingdom", "44", ""), mobileInteractor.getKycMobile())
    }

    @Test
    fun birthdayIsConvertedBetweenScreenAndServerForms() {
        assertEquals("1990-04-15", KycPerson.formatFromUi("04/15/1990"))
        assertEquals("04/15/1990", KycPerson.formatForUi("1990-04-15"))
        // A date without slashes cannot be split and converts to an empty string, and so does
        // empty input.
        assertEquals("", KycPerson.formatFromUi("04151990"))
        assertEquals("", KycPerson.formatForUi(""))
    }

    @Test
    fun serverStatusesMapOntoScreens() {
        // Several server strings fall onto one screen status, and any unknown string falls back to
        // INIT.
        assertEquals(KycStatus.PENDING, KycStatus.mapKycStatus("preapproved"))
        assertEquals(KycStatus.REJECTED, KycStatus.mapKycStatus("not_yet"))
        assertEquals(KycStatus.INFORMATION_REQUEST, KycStatus.mapKycStatus("information_requested"))
        assertEquals(KycStatus.INIT, KycStatus.mapKycStatus("something new"))
    }

    private companion object {
        /**
         * Name, two- and three-letter codes, and a dialling code kept without "+".
         */
        val GB = IsoCountry("United Kingdom", "GB", "GBR", "44")
    }
}
