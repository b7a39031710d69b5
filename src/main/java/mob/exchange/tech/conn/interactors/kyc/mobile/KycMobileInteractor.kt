/*
 * Drives the KYC phone step by combining the country list, the locally stored mobile state and the
 * remote mobile endpoints. Call loadCountries first, because it fills the default country and the
 * code-to-country map that getKycMobile and getCountry read. saveMobile checks the input, returns
 * early when the number is unchanged, deletes any previous number, saves the new one, and then
 * stores it locally. verifyCode writes the verified flag back onto the stored state. Every
 * dialling code is reduced to digits only before it is compared or sent.
 */
package mob.exchange.tech.conn.interactors.kyc.mobile

import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycMobile
import mob.exchange.tech.conn.models.kyc.network.mobile.KycSaveMobileResult
import mob.exchange.tech.conn.models.kyc.network.mobile.KycVerifyMobileResult
import mob.exchange.tech.conn.repository.kyc.IKycRepository
import mob.exchange.tech.conn.repository.kyc.iso_country.IKycIsoCountryRepository
import mob.exchange.tech.conn.repository.kyc.mobile.IKycMobileRepository

class KycMobileInteractor(private val kycRepository: IKycRepository,
                          private val kycMobileRepository: IKycMobileRepository,
                          private val isoCountryRepository: IKycIsoCountryRepository): IKycMobileInteractor {
    /**
     * Stays null until loadCountries runs; getKycMobile uses it as the default country.
     */
    private var firstCountry: IsoCountry? = null
    /**
     * Keyed by digit-only code, so "+44" is stored under "44". When two countries share a code,
     * the later one in the list wins.
     */
    private var phoneCountries = HashMap<String, IsoCountry>()

    override suspend fun loadCountries() {
        val result = isoCountryRepository.getIsoCountries()
        val countries =  ArrayList(result)

        // first() throws if the repository returns an empty list.
        firstCountry = countries.first()

        for (isoCountry in countries) {
            val formattedMobileCode = getFormattedMobileCode(isoCountry.phoneNumber)
            phoneCountries[formattedMobileCode] = isoCountry
        }
    }

    override fun getKycMobile(): KycMobile {
        // When neither a country nor a code is stored, the first loaded country is filled in and
        // any stored phone number is kept.
        var mobileState = kycRepository.getMobileState() ?: KycMobile()
        if (mobileState.country.isEmpty() && mobileState.countryCode.isEmpty()) {
            mobileState = KycMobile(
                firstCountry?.country ?: "",
                firstCountry?.phoneNumber ?: "",
                mobileState.phoneNumber)
        }
        return mobileState
    }

    override fun getCountry(mobileCode: String): String? {
        val formattedMobileCode = getFormattedMobileCode(mobileCode)
        // The lookup key is formatted first, so "+1" and "1" resolve to the same entry.
        if (phoneCountries.containsKey(formattedMobileCode)) {
            return phoneCountries[formattedMobileCode]!!.country
        }

        return null
    }

    override suspend fun saveMobile(code: String,
                                    mobileNumber: String,
                                    country: String):  KycBaseResult<KycSaveMobileResult> {
        val formattedMobileCode = getFormattedMobileCode(code)

        // Formatting runs first, so a code made only of symbols, such as "+", counts as empty.
        if (formattedMobileCode.isEmpty() || mobileNumber.isEmpty()) {
            return KycBaseResult(KycSaveMobileResult.INCORRECT_NUMBER,
                Throwable("Country code or mobile phone is empty"))
        }

        // The number itself is not stripped, so any space, dash or "+" rejects it.
        if (Regex("\\D").containsMatchIn(mobileNumber)) {
            return KycBaseResult(KycSaveMobileResult.INCORRECT_NUMBER,
                Throwable("Mobile phone contains not digit symbols"))
        }

        val localMobile = getKycMobile()
        // Only a complete stored number triggers this branch. An identical number returns OK
        // without a network call; a different one is deleted first, and a failed delete aborts the
        // save.
        if (localMobile.countryCode.isNotEmpty() && localMobile.phoneNumber.isNotEmpty()) {
            if (localMobile.countryCode == formattedMobileCode && localMobile.phoneNumber == mobileNumber) {
                return KycBaseResult(KycSaveMobileResult.OK)
            }

            val deleteMobileResult = kycMobileRepository.deleteMobile()
            if (deleteMobileResult.error != null) {
                return KycBaseResult(
                    deleteMobileResult.error.throwable ?: Throwable("Error while delete mobile"))
            }
        }

        val saveMobileResult = kycMobileRepository.saveMobile(formattedMobileCode, mobileNumber)

        // Local state changes only on OK. The country argument is stored as given and is not
        // checked against phoneCountries.
        if (saveMobileResult.value == KycSaveMobileResult.OK) {
            val kycMobile = KycMobile(country, formattedMobileCode, mobileNumber)
            kycRepository.setMobile(kycMobile)
        }

        return saveMobileResult
    }

    override suspend fun resendCode(code: String, mobileNumber: String): KycBaseResult<KycSaveMobileResult> {
        // Resending works by deleting and re-saving the number. Anything other than a true result
        // stops here. The number is not validated and local state is not touched.
        val deleteMobileResult = kycMobileRepository.deleteMobile()

        if (deleteMobileResult.value != true) {
            return KycBaseResult(error = deleteMobileResult.error)
        }

        val formattedMobileCode = getFormattedMobileCode(code)

        return kycMobileRepository.saveMobile(formattedMobileCode, mobileNumber)
    }

    override suspend fun verifyCode(code: String): KycBaseResult<KycVerifyMobileResult> {
        if (code.isEmpty()) {
            return KycBaseResult(KycVerifyMobileResult.INCORRECT_CODE, Throwable("Code is empty"))
        }

        val verifyResult = kycMobileRepository.verifyCode(code)

        // Any returned status rewrites the flag, so a failed check stores it as false. Nothing is
        // written when no state is stored.
        if (verifyResult.value != null) {
            val mobile = kycRepository.getMobileState()
            if (mobile != null) {
                kycRepository.setMobile(KycMobile(mobile.country,
                                                    mobile.countryCode,
                                                    mobile.phoneNumber,
                                                    verifyResult.value == KycVerifyMobileResult.OK))
            }
        }

        return verifyResult
    }

    override fun getFormattedMobileCode(code: String): String {
        // Removes every non-digit, e.g. "+1 (242)" becomes "1242".
        return code.replace(Regex("\\D"), "");
    }
}
