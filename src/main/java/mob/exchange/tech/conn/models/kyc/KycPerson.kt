/*
 * Person data for one KYC step, with a yyyy-MM-dd birth date, plus helpers that convert that date
 * to and from the MM/dd/yyyy form.
 */
package mob.exchange.tech.conn.models.kyc

import mob.exchange.tech.conn.models.single_event.OneTimeData

class KycPerson(
    val firstName: String = "",
    val lastName: String = "",
    val birthDay: String = "",                          // yyyy-MM-dd
    val nationality: IsoCountry? = null,
    saveResult: ArrayList<KycSavePersonResult> = arrayListOf()
) : KycFillingChecker {

    val saveResult: OneTimeData<ArrayList<KycSavePersonResult>> = OneTimeData(saveResult)

    override fun isFilled() = firstName.isNotEmpty() &&
            lastName.isNotEmpty() && birthDay.isNotEmpty() && nationality != null

    companion object {
        /**
         * Reorders yyyy-MM-dd into MM/dd/yyyy, so 1990-04-23 becomes 04/23/1990; input with fewer
         * than three dash-separated parts throws inside the try and yields an empty string.
         */
        fun formatForUi(inputBirthDay: String): String =
            try {
                inputBirthDay.split("-").let { "${it[1]}/${it[2]}/${it[0]}" }
            } catch (e: Exception) {
                ""
            }

        /**
         * Reverses formatForUi, so 04/23/1990 becomes 1990-04-23; the parts are not checked as
         * numbers, and any part after the third is dropped.
         */
        fun formatFromUi(inputBirthDay: String): String =
            try {
                inputBirthDay.split("/").let { "${it[2]}-${it[0]}-${it[1]}" }
            } catch (e: Exception) {
                ""
            }
    }
}
