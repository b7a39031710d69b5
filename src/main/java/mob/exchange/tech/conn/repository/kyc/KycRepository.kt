/*
 * Keeps verification form state in memory and signals changes through one LiveData. Most setters
 * store their value and then call notifyListener. Its gate keeps observers silent until the core
 * sections and both file counts are filled. setAddressPhotoAvailability stores its flag without
 * notifying.
 */
package mob.exchange.tech.conn.repository.kyc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import mob.exchange.tech.conn.models.kyc.KycAddress
import mob.exchange.tech.conn.models.kyc.KycIdentity
import mob.exchange.tech.conn.models.kyc.KycMobile
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycVerification

class KycRepository : IKycRepository {
    override fun getMobileState() = kycMobile
    override fun setMobile(mobile: KycMobile) {
        // An equal value skips both the store and the notification, so loading the same mobile
        // again does not re-trigger observers.
        if (mobile == kycMobile) return
        kycMobile = mobile
        notifyListener()
    }

    override fun getPersonState() = kycPerson
    override fun setPerson(person: KycPerson) {
        if (person == kycPerson) return
        kycPerson = person
        notifyListener()
    }

    override fun getAddressState() = kycAddress
    override fun setAddress(address: KycAddress) {
        if (address == kycAddress) return
        kycAddress = address
        notifyListener()
    }

    override fun getIdentityState() = kycIdentity
    override fun setIdentity(identity: KycIdentity) {
        // There is no equality check here, so it always notifies. It also overwrites both file
        // counts from the identity's lists: two selfie entries set selfieCount to 2.
        kycIdentity = identity
        selfieCount = identity.selfie.size
        identityCount = identity.identity.size
        notifyListener()
    }

    override fun getIdentityFilesCount() = identityCount

    override fun setIdentityFilesCount(count: Int) {
        // The first assignment notifies. After that, only a changed count does: passing 3 while
        // identityCount is already 3 does nothing.
        if (identityCount == null || count != identityCount) {
            identityCount = count
            notifyListener()
        }
    }

    override fun getSelfieFilesCount() = selfieCount
    override fun setSelfieFilesCount(count: Int) {
        if (selfieCount == null || count != selfieCount) {
            selfieCount = count
            notifyListener()
        }
    }

    override fun getVerification(): KycVerification? {
        return kycVerification
    }

    override fun setVerification(verification: KycVerification) {
        if (verification == kycVerification) return
        kycVerification = verification
        notifyListener()
    }

    override fun setAddressPhotoAvailability(availability: Boolean) {
        // This flag changes without notifying observers.
        addressPhotoIsAvailable = availability
    }

    override fun getAddressPhotoAvailability(): Boolean {
        return addressPhotoIsAvailable
    }

    override fun getAddressPhotos(): ArrayList<KycPhoto> {
        return addressPhotos
    }

    override fun setAddressPhotos(addressPhotos: ArrayList<KycPhoto>) {
        // Copies into the existing list instead of replacing it, so a list reference obtained
        // earlier from getAddressPhotos shows the new contents.
        this.addressPhotos.clear()
        this.addressPhotos.addAll(addressPhotos)
        notifyListener()
    }

    /**
     * Nulls the gated fields, so notifyListener stays silent until they are set again.
     * Verification, address photos and photo availability keep their values, and no notification
     * is sent.
     */
    override fun reset() {
        kycMobile = null
        kycPerson = null
        kycAddress = null
        kycIdentity = null
        selfieCount = null
        identityCount = null
    }

    override fun getUpdateListener(): LiveData<Unit> {
        return updateListener
    }

    private var kycMobile: KycMobile? = null
    private var kycPerson: KycPerson? = null
    private var kycAddress: KycAddress? = null
    private var kycIdentity: KycIdentity? = null
    private var selfieCount: Int? = null
    private var identityCount: Int? = null
    private var kycVerification: KycVerification? = null
    /**
     * Written through value, which LiveData only allows on the main thread, so every setter that
     * notifies must be called there.
     */
    private val updateListener = MutableLiveData<Unit>()
    private val addressPhotos = ArrayList<KycPhoto>()
    private var addressPhotoIsAvailable = false

    // Emits only once mobile, person, address and both file counts are known
    private fun notifyListener() {
        // For example, after setMobile, setPerson and setAddress nothing is emitted until
        // setIdentity fills both counts.
        if (kycMobile != null && kycPerson != null && kycAddress != null && identityCount != null && selfieCount != null) {
            updateListener.value = Unit
        }
    }
}
