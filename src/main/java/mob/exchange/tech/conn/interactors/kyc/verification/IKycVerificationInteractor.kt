/*
 * Sets out how the verification request is submitted, how its status is fetched, how each cached
 * KYC section is read, and how identity photos are listed and downloaded. The cached-state getters
 * do not suspend and return plain objects. The calls that may do remote work suspend and wrap
 * their outcome in KycBaseResult, which can carry either a value or an error.
 */
package mob.exchange.tech.conn.interactors.kyc.verification

import androidx.lifecycle.LiveData
import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycIdentity
import mob.exchange.tech.conn.models.kyc.KycMobile
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycVerification
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfoList

interface IKycVerificationInteractor {

    suspend fun submit(): KycBaseResult<Boolean>

    suspend fun getStatus(): KycBaseResult<KycVerification>

    fun getPersonState(): KycPerson

    fun getMobileState(): KycMobile

    fun getAddressState(): KycAddress

    fun getIdentityState(): KycIdentity

    fun getAddressPhotos(): ArrayList<KycPhoto>

    fun getVerificationState(): KycVerification

    fun getUpdateListener(): LiveData<Unit>

    suspend fun getPhotoInfoListPhotos(): KycBaseResult<KycPhotoInfoList>

    suspend fun downloadPhoto(photo: KycPhoto): KycBaseResult<Unit>

    fun addressPhotoIsAvailable(): Boolean
}
