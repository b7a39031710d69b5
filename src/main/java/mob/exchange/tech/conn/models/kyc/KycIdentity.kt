/*
 * The identity step is filled only once it has at least one identity photo and one selfie.
 */
package mob.exchange.tech.conn.models.kyc

data class KycIdentity(
    val identity: ArrayList<KycPhoto> = arrayListOf(),
    val selfie: ArrayList<KycPhoto> = arrayListOf(),
) : KycFillingChecker {

    override fun isFilled() = identity.isNotEmpty() && selfie.isNotEmpty()
}
