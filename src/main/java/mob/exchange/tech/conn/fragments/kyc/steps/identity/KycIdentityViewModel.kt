/*
 * Runs the identity-verification photo screen: it loads the identity and selfie photo lists into
 * one KycIdentity state, then starts upload, download, reload and delete work for single photos
 * through the interactor. setup() builds the state, fills both lists from the server photo info
 * and starts a download for each entry. Later calls find the matching list in that state and
 * change photos and lists in place, then report the change through one-shot LiveData events. Each
 * coroutine is stored in jobMap so onClose and repeatRequest can cancel it. Every photo call does
 * nothing until setup has filled the state, because the list getters return null before that.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.identity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import mob.exchange.tech.conn.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.fragments.kyc.KycUiState
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.identity.IKycPhotoInteractor
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycIdentity
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfo
import mob.exchange.tech.conn.models.single_event.OneTimeData

class KycIdentityViewModel(
    private val interactor: IKycPhotoInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {

    private val state = MutableLiveData<KycUiState<KycIdentity>>()

    private val createdPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    private val updatedPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    private val removedPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    private val photoIsAlreadyExist = MutableLiveData<OneTimeData<Boolean>>()

    /**
     * Photo work is keyed by photo name, so a new operation on the same photo replaces the older
     * entry. Setup jobs are keyed by the job's hash code.
     */
    private val jobMap = ConcurrentHashMap<String, Job>()

    private fun getIdentityList(): ArrayList<KycPhoto>? {
        return state.value?.state?.identity
    }

    private fun getSelfieList(): ArrayList<KycPhoto>? {
        return state.value?.state?.selfie
    }

    val identityCreationIsAllowed: Boolean
        get() {
            val maxCountOfIdentity = 3
            // A null list counts as full, so this is false before the state loads unless the
            // interactor is out of its init state. With 2 photos, 2 < 3 gives true; with 3 it
            // gives false unless isInitState() is false.
            return (getIdentityList()?.size ?: maxCountOfIdentity) < maxCountOfIdentity || interactor.isInitState().not()
        }

    val selfieCreationIsAllowed: Boolean
        get() {
            val maxCountOfSelfie = 3
            return (getSelfieList()?.size ?: maxCountOfSelfie) < maxCountOfSelfie || interactor.isInitState().not()
        }

    val photoIsLoaded: Boolean
        get() {
            // True when no photo in either list still has progress set; lists that are null count
            // as loaded.
            val photo = getSelfieList()?.find { it.progress }
            val identity = getIdentityList()?.find { it.progress }
            return photo == null && identity == null
        }

    val identityIsEmpty: Boolean
        get() {
            return getIdentityList().isNullOrEmpty()
        }

    val selfieIsEmpty: Boolean
        get() {
            return getSelfieList().isNullOrEmpty()
        }

    fun setupScreen() {
        // The null check stops a second load when the screen is shown again and the state already
        // exists.
        if (state.value == null) {
            val job = viewModelScope.launch(Dispatchers.Main) {
                setup()
            }
            jobMap[job.hashCode().toString()] = job
        }
    }

    fun getState(): LiveData<KycUiState<KycIdentity>> = state

    fun getPhotoIsAlreadyExistState(): LiveData<OneTimeData<Boolean>> = photoIsAlreadyExist

    fun getCreatedPhotoState(): LiveData<OneTimeData<KycPhoto>> = createdPhoto

    fun getUpdatedPhotoState(): LiveData<OneTimeData<KycPhoto>> = updatedPhoto

    fun getRemovedPhotoState(): LiveData<OneTimeData<KycPhoto>> = removedPhoto

    fun uploadIdentity(file: File) {
        // A duplicate is matched against both lists, by uploaded name or by the same File. It
        // raises the already-exist event and no upload starts.
        if (fileIsAlreadyExisted(file)) {
            photoIsAlreadyExist.value = OneTimeData(true)
            return
        }
        val photo = KycPhoto(file, KycPhotoType.IDENTITY)
        // If the state has not loaded yet the list is null and the call is dropped.
        getIdentityList()?.let {
            uploadPhoto(it, photo)
        }
    }

    fun uploadSelfie(file: File) {
        if (fileIsAlreadyExisted(file)) {
            photoIsAlreadyExist.value = OneTimeData(true)
            return
        }
        val photo = KycPhoto(file, KycPhotoType.SELFIE)
        getSelfieList()?.let {
            uploadPhoto(it, photo)
        }
    }

    fun deleteIdentityPhoto(photo: KycPhoto) {
        getIdentityList()?.let {
            removePhoto(it, photo)
        }
    }

    fun deleteSelfiePhoto(photo: KycPhoto) {
        getSelfieList()?.let {
            removePhoto(it, photo)
        }
    }

    fun reloadIdentity(photo: KycPhoto) {
        getIdentityList()?.let {
            reloadPhoto(it, photo)
        }
    }

    fun reloadSelfie(photo: KycPhoto) {
        getSelfieList()?.let {
            reloadPhoto(it, photo)
        }
    }

    private fun reloadPhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        // Photos not in the list are ignored. The flags are checked in order: delete first, then
        // upload, then download. The download branch emits an update right away, because
        // downloadPhoto only emits once the request ends.
        if (list.contains(photo).not()) {
            return
        }
        photo.error = false
        photo.progress = true
        when {
            photo.isDelete -> {
                removePhoto(list, photo)
            }
            photo.isUpload -> {
                uploadPhoto(list, photo)
            }
            photo.isDownload -> {
                updatedPhoto.value = OneTimeData(photo)
                downloadPhoto(photo)
            }
        }
    }

    private fun removePhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        if (list.contains(photo).not()) {
            return
        }
        // Any job still running for this photo, such as an upload, is cancelled before the delete
        // starts.
        jobMap[photo.name]?.cancel()
        jobMap.remove(photo.name)

        photo.progress = true
        photo.error = false
        photo.setDeleteState(true)
        updatedPhoto.value = OneTimeData(photo)
        val job = viewModelScope.launch {
            val result = interactor.deletePhoto(photo)

            // A cancelled delete still emits an update so the UI shows the photo's current flags.
            if (result.isCancel) {
                updatedPhoto.value = OneTimeData(photo)
                return@launch
            }

            result.logIfError()
            if (resultIsCanceledOrExpired(result)) return@launch

            updatedPhoto.value = OneTimeData(photo)
            // photo.error is read after deletePhoto returns. On success the photo leaves the list
            // and a removed event fires. On failure a second update event fires.
            if (photo.error.not()) {
                list.remove(photo)
                removedPhoto.value = OneTimeData(photo)
            } else {
                updatedPhoto.value = OneTimeData(photo)
            }
            // The cache is written only when the result has no error, and the whole state is cast
            // to KycIdentity.
            if (result.error == null) interactor.saveKycIdentityToCache(state.value?.state as KycIdentity)
        }
        jobMap[photo.name] = job
    }

    private fun uploadPhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        // A photo already in the list, such as one being retried, only emits an update. A new
        // photo is added to the list and announced as created.
        photo.setUploadState(true)
        when {
            list.contains(photo) -> {
                updatedPhoto.value = OneTimeData(photo)
            }
            else -> {
                // add new photo into list
                list.add(photo)
                // send event created new photo
                createdPhoto.value = OneTimeData(photo)
            }
        }
        val job = viewModelScope.launch {
            val result = interactor.setPhoto(photo)

            if (resultIsCanceledOrExpired(result)) {
                // Only an expired token emits an update here; a cancelled upload emits nothing.
                if (result.tokenIsExpired) {
                    // send event updated photo
                    updatedPhoto.value = OneTimeData(photo)
                }
                return@launch
            }

            result.logIfError()
            // The upload flag stays set only when the photo has an error. That lets reloadPhoto
            // and repeatRequest send the upload again.
            photo.setUploadState(photo.error)

            updatedPhoto.value = OneTimeData(photo)
            if (result.error == null) interactor.saveKycIdentityToCache(state.value?.state as KycIdentity)
        }
        jobMap[photo.name] = job
    }

    private fun downloadPhoto(photo: KycPhoto) {
        // No event is emitted at the start; callers such as reloadPhoto emit one themselves if
        // they need it.
        photo.setDownloadState(true)
        val job = viewModelScope.launch {
            val result = interactor.getPhoto(photo)

            if (resultIsCanceledOrExpired(result)) return@launch

            result.logIfError()
            // As with upload, the download flag stays set only on error, so a reload runs the
            // download branch again.
            photo.setDownloadState(photo.error)

            updatedPhoto.value = OneTimeData(photo)
            if (result.error == null) interactor.saveKycIdentityToCache(state.value?.state as KycIdentity)
        }
        jobMap[photo.name] = job
    }

    fun onClose() {
        // refreshJob comes from the base class and is cancelled together with every tracked job.
        refreshJob?.cancel()
        if (jobMap.isNotEmpty()) {
            jobMap.values.forEach { it.cancel() }
            jobMap.clear()
        }
    }

    override fun repeatRequest() {
        // Every tracked job is cancelled first. Then the photo from the last update event is
        // retried if its upload flag is still set. In every other case the whole screen runs setup
        // again.
        jobMap.values.forEach { it.cancel() }
        jobMap.clear()

        val lastPhoto = updatedPhoto.value?.value
        if (lastPhoto != null && lastPhoto.isUpload) {
            when (lastPhoto.type) {
                KycPhotoType.IDENTITY -> {
                    reloadIdentity(lastPhoto)
                }
                KycPhotoType.SELFIE -> {
                    reloadSelfie(lastPhoto)
                }
                else -> {
                    // ignore
                }
            }
        } else {
            val job = viewModelScope.launch(Dispatchers.Main) {
                setup()
            }
            jobMap[job.hashCode().toString()] = job
        }
    }

    override fun <T> resultIsCanceledOrExpired(result: KycBaseResult<T>): Boolean {
        if (result.isCancel) {
            return true
        }
        if (result.tokenIsExpired) {
            // Only the first expired token in a refresh cycle sets isRefreshState and posts the
            // refresh state. Later expiries return true without posting again.
            if (isRefreshState) {
                return true
            }
            isRefreshState = true
            refreshState.postValue(KycUiState(true))
            return true
        }
        return false
    }

    private suspend fun setup() {
        // The progress state holds an empty KycIdentity so observers see the loading state before
        // the request.
        state.value = KycUiState(KycIdentity(), inProgress = true)
        val result = interactor.getPhotoInfoListPhotos()

        if (resultIsCanceledOrExpired(result)) return

        if (result.error != null) {
            // On error the state is replaced with an empty, error-flagged identity and no
            // downloads start.
            state.value = KycUiState(KycIdentity(), isError = true)
            return
        }
        result.logIfError()

        // A fresh KycIdentity replaces the progress state. The lists below are then filled into it
        // in place.
        state.value = KycUiState(KycIdentity())

        val photoInfoList = result.value
        getIdentityList()?.addAll(photoInfoList?.identity.toKycPhotoList(KycPhotoType.IDENTITY))
        getSelfieList()?.addAll(photoInfoList?.selfie.toKycPhotoList(KycPhotoType.SELFIE))

        getIdentityList()?.forEach { downloadPhoto(it) }
        getSelfieList()?.forEach { downloadPhoto(it) }
        // Assigning the value to itself notifies observers after the in-place list additions and
        // download flags.
        state.value = state.value
    }

    private fun fileIsAlreadyExisted(file: File): Boolean {
        val name = file.name
        val selfieList = getSelfieList().orEmpty()
        val identityList = getIdentityList().orEmpty()
        // A file counts as present if any photo in either list has an uploaded name equal to the
        // file name, or holds the same File.
        return selfieList.any { it.uploadedName == name } ||
                selfieList.any { it.file == file } ||
                identityList.any { it.uploadedName == name } ||
                identityList.any { it.file == file }
    }

    private fun ArrayList<KycPhotoInfo>?.toKycPhotoList(type: KycPhotoType): ArrayList<KycPhoto> {
        // Each info entry becomes a KycPhoto built from its name and id; a null list gives an
        // empty ArrayList.
        return this?.map { KycPhoto(it.name, it.id, true, type) }
            ?.toCollection(ArrayList()) ?: ArrayList()
    }
}
