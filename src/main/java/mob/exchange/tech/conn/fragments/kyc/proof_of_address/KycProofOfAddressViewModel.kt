/*
 * Drives the proof-of-address photo screen. It loads the server's photo list, downloads each
 * photo, and lets the user upload, delete or retry photos. The photo list lives inside the state
 * LiveData and is changed in place, while per-photo changes reach observers as one-time created,
 * updated or removed events. Each network call runs in a coroutine stored in jobMap, so onClose
 * and repeatRequest can cancel them all. Upload and download send the current list to the
 * interactor's address cache when the call succeeds, and so does a delete that is not cancelled or
 * expired.
 */
package mob.exchange.tech.conn.fragments.kyc.proof_of_address

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mob.exchange.tech.conn.fragments.kyc.KycBaseViewModel
import mob.exchange.tech.conn.fragments.kyc.KycUiState
import mob.exchange.tech.conn.interactors.kyc.KycSessionInteractor
import mob.exchange.tech.conn.interactors.kyc.identity.IKycPhotoInteractor
import mob.exchange.tech.conn.models.kyc.KycBaseResult
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.models.kyc.network.identity.KycPhotoInfo
import mob.exchange.tech.conn.models.single_event.OneTimeData

class KycProofOfAddressViewModel(
    private val interactor: IKycPhotoInteractor,
    sessionInteractor: KycSessionInteractor
) : KycBaseViewModel(sessionInteractor) {

    private val _state = MutableLiveData<KycUiState<ArrayList<KycPhoto>>>()
    private val _createdPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    private val _updatedPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    private val _removedPhoto = MutableLiveData<OneTimeData<KycPhoto>>()
    private val _photoIsAlreadyExist = MutableLiveData<OneTimeData<Boolean>>()

    val state: LiveData<KycUiState<ArrayList<KycPhoto>>>
        get() = _state
    val createdPhotoState: LiveData<OneTimeData<KycPhoto>>
        get() = _createdPhoto
    val updatedPhotoState: LiveData<OneTimeData<KycPhoto>>
        get() = _updatedPhoto
    val removedPhotoState: LiveData<OneTimeData<KycPhoto>>
        get() = _removedPhoto
    val photoIsAlreadyExistState: LiveData<OneTimeData<Boolean>>
        get() = _photoIsAlreadyExist

    /**
     * This is the very ArrayList held by state, so changes made through it reach observers only on
     * a later emission. It is null until setup first sets state, and the public actions do nothing
     * until then.
     */
    private val addressList: ArrayList<KycPhoto>?
        get() = _state.value?.state

    /**
     * Photo jobs are keyed by photo name, so a new job for the same name replaces the old entry.
     * The setup job is keyed by its hashCode string.
     */
    private val jobMap = ConcurrentHashMap<String, Job>()

    /**
     * This is also true when state is unset or the list is empty, because the null-safe chain
     * yields null and null is not true.
     */
    val photoIsLoaded: Boolean
        get() = _state.value?.state?.any { it.progress } != true

    init {
        val job = viewModelScope.launch(Dispatchers.Main) { setup() }
        jobMap[job.hashCode().toString()] = job
    }

    /**
     * A duplicate upload is refused before any network call, with only a one-time flag emitted.
     */
    fun uploadAddressPhoto(file: File) {
        if (fileIsAlreadyExisted(file)) {
            _photoIsAlreadyExist.value = OneTimeData(true)
            return
        }
        val photo = KycPhoto(file = file, type = KycPhotoType.ADDRESS)
        addressList?.let { uploadPhoto(it, photo) }
    }

    fun deleteAddressPhoto(photo: KycPhoto) {
        addressList?.let { removePhoto(it, photo) }
    }

    fun reloadAddressPhoto(photo: KycPhoto) {
        addressList?.let { reloadPhoto(it, photo) }
    }

    fun onClose() {
        refreshJob?.cancel()
        if (jobMap.isNotEmpty()) {
            for (job in jobMap.values) {
                job.cancel()
            }
            jobMap.clear()
        }
    }

    /**
     * Every tracked job is cancelled first. If the last updated photo was uploading, only that
     * upload is retried. Otherwise the whole list is loaded again from scratch.
     */
    override fun repeatRequest() {
        for (job in jobMap.values) {
            job.cancel()
        }
        jobMap.clear()

        val value = _updatedPhoto.value?.value
        if (value?.isUpload == true) {
            reloadAddressPhoto(value)
        } else {
            val job = viewModelScope.launch(Dispatchers.Main) { setup() }
            jobMap[job.hashCode().toString()] = job
        }
    }

    /**
     * A cancelled or expired result always returns true, so callers stop. Only the first expired
     * result sets isRefreshState and posts a refresh state, and later ones just return true.
     */
    override fun <T> resultIsCanceledOrExpired(result: KycBaseResult<T>): Boolean {
        return when {
            result.isCancel -> true
            result.tokenIsExpired -> {
                if (isRefreshState) {
                    true
                } else {
                    isRefreshState = true
                    refreshState.postValue(KycUiState(true))
                    true
                }
            }
            else -> false
        }
    }

    /**
     * The screen first shows an empty list in progress. An error result leaves an empty error
     * state, and the other results get a fresh empty list to fill.
     */
    private suspend fun setup() {
        _state.value = KycUiState(arrayListOf(), inProgress = true)
        val result = interactor.getPhotoInfoListPhotos()
        if (resultIsCanceledOrExpired(result)) return
        if (result.error != null) {
            _state.value = KycUiState(arrayListOf(), isError = true)
            return
        } else {
            result.logIfError()
            _state.value = KycUiState(arrayListOf())
        }

        // The list is filled through addressList, which reads from _state, and every entry starts
        // its download.
        addressList?.addAll(result.value?.address.toKycPhotoList())
        addressList?.forEach { downloadPhoto(it) }

        // Re-emit so observers receive the filled list
        _state.value = _state.value
    }

    /**
     * A retry runs only for a photo still in the list. The state flags are checked in a fixed
     * order: delete, then upload, then download.
     */
    private fun reloadPhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        if (list.contains(photo).not()) return
        photo.error = false
        photo.progress = true
        when {
            photo.isDelete -> removePhoto(list, photo)
            photo.isUpload -> uploadPhoto(list, photo)
            photo.isDownload -> {
                _updatedPhoto.value = OneTimeData(photo)
                downloadPhoto(photo)
            }
        }
    }

    private fun removePhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        if (list.contains(photo).not()) return

        // Any running job for this photo is cancelled before the delete starts.
        jobMap[photo.name]?.cancel()
        jobMap.remove(photo.name)

        photo.progress = true
        photo.error = false
        photo.setDeleteState(true)
        _updatedPhoto.value = OneTimeData(photo)
        val job = viewModelScope.launch {
            val result = interactor.deletePhoto(photo)

            // A cancelled delete emits an update and stops, and the photo stays in the list.
            if (result.isCancel) {
                _updatedPhoto.value = OneTimeData(photo)
                return@launch
            } else {
                result.logIfError()
            }

            if (resultIsCanceledOrExpired(result)) return@launch

            _updatedPhoto.value = OneTimeData(photo)

            // After the call, the photo leaves the list only if its error flag is clear. Otherwise
            // it stays and another update is emitted.
            if (photo.error.not()) {
                list.remove(photo)
                _removedPhoto.value = OneTimeData(photo)
            } else {
                _updatedPhoto.value = OneTimeData(photo)
            }

            if (result.error == null) {
                val photoList = addressList ?: return@launch
                interactor.saveKycAddressPhotoToCache(photoList)
            }
        }

        jobMap[photo.name] = job
    }

    /**
     * A photo not yet in the list is appended and announced as created. A photo already there, as
     * on a retry, is announced as updated.
     */
    private fun uploadPhoto(list: ArrayList<KycPhoto>, photo: KycPhoto) {
        photo.setUploadState(true)
        if (list.contains(photo)) {
            _updatedPhoto.value = OneTimeData(photo)
        } else {
            list.add(photo)
            _createdPhoto.value = OneTimeData(photo)
        }

        val job = viewModelScope.launch {
            val result = interactor.setPhoto(photo)

            if (resultIsCanceledOrExpired(result)) {
                // An expired token still emits an update, while a cancelled upload emits nothing.
                if (result.tokenIsExpired) {
                    _updatedPhoto.value = OneTimeData(photo)
                }
                return@launch
            } else {
                result.logIfError()
            }

            // Upload state stays set only when the photo ended with an error, which lets
            // reloadPhoto pick the upload branch on retry.
            photo.setUploadState(photo.error)
            _updatedPhoto.value = OneTimeData(photo)

            if (result.error == null) {
                val photoList = addressList ?: return@launch
                interactor.saveKycAddressPhotoToCache(photoList)
            }
        }

        jobMap[photo.name] = job
    }

    /**
     * The started job overwrites any jobMap entry under the same photo name.
     */
    private fun downloadPhoto(photo: KycPhoto) {
        photo.setDownloadState(true)

        val job = viewModelScope.launch {
            val result = interactor.getPhoto(photo)

            if (resultIsCanceledOrExpired(result)) return@launch

            result.logIfError()

            // Download state stays set only on error, so a retry goes down the download branch.
            photo.setDownloadState(photo.error)
            _updatedPhoto.value = OneTimeData(photo)

            if (result.error == null) {
                val photoList = addressList ?: return@launch
                interactor.saveKycAddressPhotoToCache(photoList)
            }
        }

        jobMap[photo.name] = job
    }

    /**
     * A file counts as a duplicate if its name equals an uploadedName in the list, or if the same
     * File is already there. Both checks give false while addressList is null.
     */
    private fun fileIsAlreadyExisted(file: File): Boolean {
        val name = file.name
        if (addressList?.map { it.uploadedName }?.contains(name) == true) return true

        return addressList?.find { it.file == file } != null
    }

    /**
     * A null server list gives an empty list; each entry starts in progress, since setup downloads
     * it right away.
     */
    private fun ArrayList<KycPhotoInfo>?.toKycPhotoList(): ArrayList<KycPhoto> {
        val list = ArrayList<KycPhoto>()
        if (this != null) {
            forEach {
                list.add(
                    KycPhoto(
                        id = it.id,
                        name = it.name,
                        progress = true,
                        type = KycPhotoType.ADDRESS
                    )
                )
            }
        }
        return list
    }

}
