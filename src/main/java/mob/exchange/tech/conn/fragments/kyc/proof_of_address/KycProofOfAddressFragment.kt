/*
 * Lets the user add, view and delete proof-of-address photos, taken with the camera or picked from
 * the gallery, and keeps the on-screen list in step with the view model. The upload button opens a
 * choose dialog, which calls back into getPhotoFromDevice or getPhotoFromCamera. The camera path
 * first checks permissions and may resume in onRequestPermissionsResult. onActivityResult gets a
 * file from the matching provider, filters it by size and passes it to
 * viewModel.uploadAddressPhoto. The view model's full state and its created, updated and removed
 * photo events then redraw addressPhotoList, while canGoBack shows an exit dialog when leaving
 * before a photo is loaded.
 */
package mob.exchange.tech.conn.fragments.kyc.proof_of_address

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import java.io.File

import kotlinx.android.synthetic.main.fragment_kyc_proof_of_address.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.fragments.kyc.KycDeletePhotoDialog
import mob.exchange.tech.conn.fragments.kyc.KycExitPhotoDialog
import mob.exchange.tech.conn.fragments.kyc.KycUiState
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycPhotoChooseDialog
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycPhotoViewerFragment
import mob.exchange.tech.conn.fragments.kyc.steps.identity.photo_provider.CameraPictureProvider
import mob.exchange.tech.conn.fragments.kyc.steps.identity.photo_provider.GalleryPictureProvider
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.repository.kyc.identity.filestorage.IKycPhotoStorage
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.ErrorWrapper
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.animation.Animation
import mob.exchange.tech.conn.utils.navigation.animation.SharedAnimation

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named

/**
 * The two request codes are how onActivityResult tells camera results from gallery results, so
 * they must stay distinct.
 */
private const val REQUEST_CAMERA = 1
private const val REQUEST_GALLERY = 12

/**
 * Both limits are in bytes because checkPhotoSize compares them with File.length(): 1024 * 512 =
 * 524288 and 1024 * 1024 * 10 = 10485760.
 */
private const val MIN_PHOTO_SIZE = 1024 * 512 // 512 kb
private const val MAX_PHOTO_SIZE = 1024 * 1024 * 10 // 10 mb

/**
 * Only results carrying this code are handled as the camera permission request; any other code
 * goes to super.
 */
private const val PERMISSIONS_REQUEST_CODE = 123

class KycProofOfAddressFragment :
    KycBaseFragment(R.layout.fragment_kyc_proof_of_address),
    KycPhotoChooseDialog.PhotoChooseListener, KycExitPhotoDialog.ClickListener,
    KycDeletePhotoDialog.DeleteKycPhotoClickListener {

    override val viewModel by viewModel<KycProofOfAddressViewModel>()

    /**
     * Set only by onCloseStep, so the Navigation.goBack() that follows passes through canGoBack
     * without showing the exit dialog.
     */
    private var isForceClose: Boolean = false
    /**
     * Saved in onPause and reapplied in onResume, so returning from the camera, gallery or photo
     * viewer keeps the scroll position.
     */
    private var scrollViewY: Int = 0

    private val exitDialog by lazy { KycExitPhotoDialog() }
    private val deleteDialog by lazy { KycDeletePhotoDialog() }
    /**
     * Both providers take the storage bound as "kycUploadedFiles" from the Koin root scope,
     * resolved when the fragment is constructed rather than lazily.
     */
    private val cameraPictureProvider = CameraPictureProvider(getKoin().rootScope.get<IKycPhotoStorage>(named("kycUploadedFiles")))
    private val galleryPictureProvider = GalleryPictureProvider(getKoin().rootScope.get<IKycPhotoStorage>(named("kycUploadedFiles")))

    /**
     * Returning false blocks the back navigation. With a photo loaded, the view model is closed
     * and leaving is allowed; otherwise the exit dialog decides. The isAdded check stops a second
     * press from adding the same dialog instance twice.
     */
    override fun canGoBack(): Boolean {
        if (!isForceClose) {
            if (viewModel.photoIsLoaded) {
                viewModel.onClose()
            } else {
                if (!exitDialog.isAdded) {
                    exitDialog.showNow(childFragmentManager, null)
                }
                return false
            }
        }
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCProofOfAddressExitKYC)
            Navigation.goBack()
        }
        btnUploadAddress.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCProofOfAddressUpload)
            openPhotoChooseDialog()
        }
        btnDone.setOnButtonClicked {
            Navigation.goBack()
        }
        // Deletion is not immediate: the photo is handed to the confirm dialog, which calls back
        // onDeleteKycPhoto.
        addressPhotoList.deleteClickListener = { photo ->
            if (!deleteDialog.isAdded) {
                deleteDialog.showNow(childFragmentManager, photo)
            }
        }
        addressPhotoList.reloadClickListener = { photoName ->
            viewModel.reloadAddressPhoto(photoName)
        }
        // A photo whose file is null has an empty path and opens nothing; otherwise the viewer
        // opens with a shared-element transition from the tapped image.
        addressPhotoList.photoClickListener = { kycPhoto, imageView ->
            val imagePath = kycPhoto.file?.absolutePath.orEmpty()
            if (imagePath.isNotEmpty())
                Navigation.goForward(
                    KycPhotoViewerFragment.getInstance(imagePath),
                    animation = Animation(
                        shared = SharedAnimation(imageView, "kycPhotoImage", true)
                    )
                )
        }

        // Observers are tied to viewLifecycleOwner, so they are removed when the view is destroyed
        // and re-registered on each onViewCreated.
        viewModel.state.observe(viewLifecycleOwner, Observer { state ->
            handleState(state)
        })
        // Incremental events are read through once, so only a non-null value changes the list.
        viewModel.createdPhotoState.observe(viewLifecycleOwner, Observer { data ->
            data.once?.let { newPhoto ->
                addressPhotoList.addPhoto(newPhoto)
            }
        })
        viewModel.updatedPhotoState.observe(viewLifecycleOwner, Observer { data ->
            data.once?.let { updatedPhoto ->
                addressPhotoList.updatePhoto(updatedPhoto)
            }
        })
        viewModel.removedPhotoState.observe(viewLifecycleOwner, Observer { data ->
            data.once?.let { removedPhoto ->
                addressPhotoList.deletePhoto(removedPhoto)
            }
        })
        viewModel.photoIsAlreadyExistState.observe(viewLifecycleOwner, Observer { data ->
            data.doOnce {
                showToast(getString(R.string.file_is_exist))
            }
        })
    }

    override fun onResume() {
        super.onResume()
        scrollView.scrollTo(0, scrollViewY)
    }

    override fun onPause() {
        super.onPause()
        scrollViewY = scrollView.scrollY
    }

    override fun onDeleteKycPhoto(photo: KycPhoto) {
        viewModel.deleteAddressPhoto(photo)
    }

    private fun openPhotoChooseDialog() {
        KycPhotoChooseDialog.getInstance(KycPhotoType.ADDRESS).show(childFragmentManager, null)
    }

    /**
     * While loading, the list and upload button are hidden behind the progress view. Once loaded,
     * the whole list is replaced and Done is enabled only when at least one photo exists.
     */
    private fun handleState(state: KycUiState<ArrayList<KycPhoto>>) {
        if (state.inProgress) {
            addressProgress.visible()
            addressPhotoList.gone()
            btnUploadAddress.gone()
        } else {
            addressProgress.gone()
            addressPhotoList.visible()
            btnUploadAddress.visible()
            addressPhotoList.setPhotos(state.state)
            btnDone.setButtonIsEnable(state.state.isNotEmpty())
        }
    }

    /**
     * The provider is prepared with the photo type before the intent is built. Any failure to
     * launch the picker is reported with a toast and passed to ErrorWrapper instead of
     * propagating.
     */
    override fun getPhotoFromDevice(photoType: KycPhotoType) {
        galleryPictureProvider.prepareForPhotoType(photoType)
        try {
            // 12: gallery request code
            startActivityForResult(galleryPictureProvider.getGalleryPictureIntent(), REQUEST_GALLERY)
        } catch (e: Throwable) {
            showToast(R.string.something_went_wrong)
            ErrorWrapper.onError(e, "kycTakePhotoFromCamera")
        }
    }

    /**
     * The camera opens here only if permissions are already granted. Otherwise permissionIsGranted
     * requests them, and showCamera runs later from onRequestPermissionsResult, using the type
     * prepared here.
     */
    override fun getPhotoFromCamera(photoType: KycPhotoType) {
        cameraPictureProvider.prepareForPhotoType(photoType)
        if (permissionIsGranted()) {
            showCamera()
        }
    }

    /**
     * The flag must be set before goBack; without it, canGoBack would show the exit dialog again
     * when no photo is loaded.
     */
    override fun onCloseStep() {
        isForceClose = true
        viewModel.onClose()
        Navigation.goBack()
    }

    /**
     * A null file from a provider uploads nothing. A file outside the size limits is rejected with
     * a toast by checkPhotoSize.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // camera request
            REQUEST_CAMERA -> {
                val file = cameraPictureProvider.handleCameraResult(requireActivity(), resultCode)
                if (file != null && checkPhotoSize(file)) {
                    viewModel.uploadAddressPhoto(file)
                }
            }
            // gallery request
            REQUEST_GALLERY -> {
                val file = galleryPictureProvider.handleGalleryResult(requireActivity(), resultCode, data)
                if (file != null && checkPhotoSize(file)) {
                    viewModel.uploadAddressPhoto(file)
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * indexOf gives -1 for a permission missing from the result, and getOrNull(-1) is null, so
     * that permission counts as denied. The camera opens only when both are granted; otherwise a
     * separate toast is shown for each denied one.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            val indexStorageP = permissions.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val indexCameraP = permissions.indexOf(Manifest.permission.CAMERA)
            val storagePermission = grantResults.getOrNull(indexStorageP) == PackageManager.PERMISSION_GRANTED
            val cameraPermission = grantResults.getOrNull(indexCameraP) == PackageManager.PERMISSION_GRANTED
            if (storagePermission && cameraPermission) {
                showCamera()
            } else {
                if (!storagePermission) {
                    showToast(R.string.storage_permission_denied)
                }
                if (!cameraPermission) {
                    showToast(R.string.camera_permission_denied)
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * A null intent from the provider gets the generic error toast; a thrown launch failure gets
     * the same toast and is also logged.
     */
    private fun showCamera() {
        cameraPictureProvider.getCameraPictureIntent(requireContext())?.let { intent ->
            try {
                startActivityForResult(intent, REQUEST_CAMERA)
            } catch (e: Throwable) {
                showToast(R.string.something_went_wrong)
                ErrorWrapper.onError(e, "kycTakePhotoFromCamera")
            }
        } ?: run {
            showToast(R.string.something_went_wrong)
        }
    }

    /**
     * Both permissions are requested together whenever either is missing. The false return tells
     * getPhotoFromCamera to wait for the permission callback.
     */
    private fun permissionIsGranted(): Boolean {
        val isWritingPermissionGranted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val isCameraPermissionGranted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!isWritingPermissionGranted || !isCameraPermissionGranted) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), PERMISSIONS_REQUEST_CODE)
        }
        return isWritingPermissionGranted && isCameraPermissionGranted
    }

    /**
     * Both bounds are inclusive. For example, a 307200-byte file is below 524288 and shows the
     * minimum-size toast; exactly 524288 bytes passes; 12 MiB (12582912) exceeds 10485760 and
     * shows the maximum-size toast.
     */
    private fun checkPhotoSize(photoFile: File): Boolean {
        val photoSize = photoFile.length()
        return when {
            // below 512 KiB
            photoSize < MIN_PHOTO_SIZE -> {
                showToast(R.string.file_min_size)
                false
            }
            // above 10 MiB
            photoSize > MAX_PHOTO_SIZE -> {
                showToast(R.string.file_max_size)
                false
            }
            else -> {
                true
            }
        }
    }
}
