/*
 * Drives the KYC verification summary screen. It builds a KycUiVerification from the interactor's
 * stored mobile, person, address, identity and verification data, fetches and downloads the photos
 * when either photo list is empty, and publishes the result as LiveData. Every launched coroutine
 * is kept in jobMap so that cancelSaving and repeatRequest can cancel them. Each finished download
 * is reported on its own through updatedPhoto and then recalculates photosIsNotLoaded, which
 * decides whether interactor updates or screenIsActive rebuild the state. A cancelled or
 * token-expired result ends its flow quietly, and repeatRequest picks it up again later.
 */
package mob.exchange.tech.conn.fragments.kyc.verification

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import mob.exchange.tech.conn.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.fragments.kyc.KycUiState
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.verification.IKycVerificationInteractor
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.models.kyc.KycStatus
import mob.exchange.tech.conn.models.single_event.OneTimeData

class KycVerificationViewModel(
    private val interactor: IKycVerificationInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {
    /**
     * Interactor updates rebuild the screen only while photosIsNotLoaded is false, so a refresh
     * does not discard photos that are still downloading or have failed.
     */
    private val state = MediatorLiveData<KycUiState<KycUiVerification>>().apply {
        addSource(interactor.getUpdateListener()) {
            if (!photosIsNotLoaded) updateState()
        }
    }
    private val updatedPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    /**
     * Submit and photo-list jobs are keyed by their hash code, and downloads by photo name, so
     * that everything in flight can be cancelled together.
     */
    private val jobMap = HashMap<String, Job>()
    /**
     * Set only by checkPhotoLoading. It is true while any photo list is null or empty, or while it
     * holds a photo in progress or in error.
     */
    private var photosIsNotLoaded = false
    /**
     * Lets repeatRequest tell an interrupted submit apart from an interrupted rebuild, since both
     * leave the state with inProgress set.
     */
    private var submitInProgress = false

    fun getState(): LiveData<KycUiState<KycUiVerification>> = state

    fun getUpdatedPhotoState(): LiveData<OneTimeData<KycPhoto>> = updatedPhoto

    fun screenIsActive() {
        if (photosIsNotLoaded) {
            updateState()
        }
    }

    fun submit() {
        // With no current state there is nothing to submit. The current content is kept so the
        // screen still shows it while in progress or on error.
        val inProgressState = state.value?.state ?: return
        state.value = KycUiState(inProgressState, inProgress = true)
        submitInProgress = true

        val job = viewModelScope.launch {
            val submitResult = interactor.submit()
            // On cancel or token expiry the state is left with inProgress set, so repeatRequest
            // can detect this and call submit again.
            if (resultIsCanceledOrExpired(submitResult)) return@launch

            if (submitResult.error != null) {
                state.value = KycUiState(inProgressState, isError = true)
                return@launch
            } else submitResult.logIfError()

            // The status is requested only after the submit succeeds, and updateState then
            // rebuilds the screen from the interactor.
            val statusResult = interactor.getStatus()
            if (resultIsCanceledOrExpired(statusResult)) return@launch

            if (statusResult.error != null) {
                state.value = KycUiState(inProgressState, isError = true)
                return@launch
            } else statusResult.logIfError()

            updateState()
        }
        jobMap[job.hashCode().toString()] = job
    }

    /**
     * The flags are reset and the photo is emitted before the download starts, so the view shows a
     * spinner at once.
     */
    fun reloadPhoto(photo: KycPhoto) {
        photo.error = false
        photo.progress = true
        updatedPhoto.value = OneTimeData(photo)

        downloadPhoto(photo)
    }

    fun cancelSaving() {
        // Whether the photos are incomplete is recorded before their jobs are cancelled, so
        // screenIsActive rebuilds the screen when it becomes active again.
        checkPhotoLoading()

        refreshJob?.cancel()
        jobMap.forEach {
            it.value.cancel()
        }
        jobMap.clear()
    }

    /**
     * Both cases return true so callers stop at once. Only the first expiry sets isRefreshState
     * and posts a refresh state, and later expiries while it is set return without posting again.
     */
    override fun <T> resultIsCanceledOrExpired(result: KycBaseResult<T>): Boolean {
        when {
            result.isCancel -> return true
            result.tokenIsExpired -> when {
                isRefreshState -> return true
                else -> {
                    isRefreshState = true
                    refreshState.postValue(KycUiState(true))
                    return true
                }
            }
        }
        return false
    }

    override fun repeatRequest() {
        jobMap.forEach {
            it.value.cancel()
        }
        jobMap.clear()

        // A submit runs again only if it was interrupted while its progress state was still
        // showing. Otherwise the screen is rebuilt.
        if (state.value?.inProgress == true && submitInProgress) submit()
        else updateState()
    }

    private fun updateState() {
        submitInProgress = false
        // An empty placeholder with inProgress set is shown while the new state is assembled.
        state.value = KycUiState(KycUiVerification(), inProgress = true)

        val mobileState = interactor.getMobileState()
        val personState = interactor.getPersonState()
        val addressState = interactor.getAddressState()
        val identityState = interactor.getIdentityState()
        val photos = ArrayList(identityState.identity).apply {
            addAll(identityState.selfie)
        }
        val addressPhotoIsAvailable = interactor.addressPhotoIsAvailable()
        val addressPhotos = interactor.getAddressPhotos()

        val verificationState = interactor.getVerificationState()
        // An initial status that already carries a comment means more information was requested
        val status = if (verificationState.status == KycStatus.INIT && verificationState.comment.isNotEmpty()) KycStatus.INFORMATION_REQUEST else verificationState.status

        val uiState = KycUiVerification(
            status = status,
            phone = mobileState.countryCode + mobileState.phoneNumber,
            fullName = personState.firstName + " " + personState.lastName,
            date = personState.birthDay,
            citizenship = personState.nationality?.country ?: "",
            address_1 = addressState.addressFirst,
            address_2 = addressState.addressSecond,
            city = addressState.city,
            postcode = addressState.postcode,
            county = addressState.country?.country ?: "",
            documents = photos,
            addressIsAvailable = addressPhotoIsAvailable,
            addressPhotos = addressPhotos,
            comment = verificationState.comment,
        )

        // The interactor's photo lists are used directly only when both are filled. If either is
        // empty, the photo list is fetched again.
        when {
            photos.isNotEmpty() && addressPhotos.isNotEmpty() -> {
                state.value = KycUiState(uiState)
            }
            else -> {
                val job = viewModelScope.launch {
                    loadPhotos(uiState)
                }
                jobMap[job.hashCode().toString()] = job
            }
        }
    }

    /**
     * Rebuilds all three photo lists from the server response, starts one download for each photo,
     * and then publishes the state. For example, 2 identity, 1 selfie and 1 address photo give 3
     * documents, 1 address photo and 4 download jobs.
     */
    private suspend fun loadPhotos(preState: KycUiVerification) {
        val result = interactor.getPhotoInfoListPhotos()
        if (resultIsCanceledOrExpired(result)) return

        result.logIfError()
        if (result.error != null) {
            state.value = KycUiState(preState, isError = true)
            return
        }

        // Clearing drops the cached entries copied in by updateState, so no photo appears twice.
        preState.documents.clear()
        result.value?.identity?.forEach {
            val photo = KycPhoto(
                name = it.name,
                id = it.id,
                progress = true,
                type = KycPhotoType.IDENTITY
            )
            preState.documents.add(photo)

            downloadPhoto(photo)
        }
        result.value?.selfie?.forEach {
            val photo = KycPhoto(
                name = it.name,
                id = it.id,
                progress = true,
                type = KycPhotoType.SELFIE
            )
            preState.documents.add(photo)

            downloadPhoto(photo)
        }

        preState.addressPhotos.clear()
        result.value?.address?.forEach {
            val photo = KycPhoto(
                name = it.name,
                id = it.id,
                progress = true,
                type = KycPhotoType.ADDRESS
            )
            preState.addressPhotos.add(photo)

            downloadPhoto(photo)
        }

        state.value = KycUiState(preState)
    }

    private fun downloadPhoto(photo: KycPhoto) {
        photo.setDownloadState(true)
        val job = viewModelScope.launch {
            val result = interactor.downloadPhoto(photo)
            if (resultIsCanceledOrExpired(result)) return@launch

            result.logIfError()

            photo.setDownloadState(photo.error)
            updatedPhoto.value = OneTimeData(photo)
            checkPhotoLoading()
        }
        // A second download of the same photo name replaces the earlier entry.
        jobMap[photo.name] = job
    }

    private fun checkPhotoLoading() {
        val statePhotos = state.value?.state?.documents
        // A null or empty list counts as still loading. So with no documents, photosIsNotLoaded
        // stays true even when every address photo has finished.
        val photosLoading = statePhotos.isNullOrEmpty() || statePhotos.any { it.error || it.progress }

        val addressStatePhotos = state.value?.state?.addressPhotos
        val addressPhotosLoading = addressStatePhotos.isNullOrEmpty() || addressStatePhotos.any { it.error || it.progress }

        photosIsNotLoaded = photosLoading || addressPhotosLoading
    }
}
