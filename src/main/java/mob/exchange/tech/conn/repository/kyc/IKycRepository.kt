/*
 * Defines an in-memory store for verification form state: mobile, person, address, identity
 * documents, file counts, verification status and address photos. Most getters return nullable
 * values, so callers must cope with sections that are not loaded yet. Observers watch
 * getUpdateListener to learn when stored state changes.
 */
package mob.exchange.tech.conn.repository.kyc

import androidx.lifecycle.LiveData

import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycIdentity
import mob.exchange.tech.conn.models.kyc.KycMobile
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycVerification

interface IKycRepository {
    fun getMobileState(): KycMobile?
    fun setMobile(mobile: KycMobile)
    fun getPersonState(): KycPerson?
    fun setPerson(person: KycPerson)
    fun getAddressState(): KycAddress?
    fun setAddress(address: KycAddress)
    fun getIdentityState(): KycIdentity?
    fun setIdentity(identity: KycIdentity)
    fun getIdentityFilesCount(): Int?
    fun setIdentityFilesCount(count: Int)
    fun getSelfieFilesCount(): Int?
    fun setSelfieFilesCount(count: Int)
    fun getVerification(): KycVerification?
    fun setVerification(verification: KycVerification)
    /**
     * Emits Unit and carries no data, so observers read the current state back through the
     * getters.
     */
    fun getUpdateListener(): LiveData<Unit>
    fun reset()
    fun setAddressPhotoAvailability(availability: Boolean)
    fun getAddressPhotoAvailability(): Boolean
    fun getAddressPhotos(): ArrayList<KycPhoto>
    fun setAddressPhotos(addressPhotos: ArrayList<KycPhoto>)
}
