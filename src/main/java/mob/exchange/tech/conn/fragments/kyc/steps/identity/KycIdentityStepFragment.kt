/*
 * Drives the KYC documents step, where the user adds identity photos and selfies from the camera
 * or gallery and then moves on to verification. Upload clicks open the choose dialog, whose
 * callbacks start a camera or gallery intent through a picture provider that first records the
 * photo type. onActivityResult then size-checks the returned file and hands it to the view model
 * for upload by that type. The view model's LiveData streams add, update or remove single photos
 * in the two PhotoListViews, and each change restyles Next and both upload buttons. Back
 * navigation shows an exit dialog while photoIsLoaded is false, unless the step was force-closed.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.identity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import java.io.File
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.kyc.KycDeletePhotoDialog
import mob.exchange.tech.conn.fragments.kyc.KycExitPhotoDialog
import mob.exchange.tech.conn.fragments.kyc.KycUiState
import mob.exchange.tech.conn.fragments.kyc.steps.KycStepFragment
import mob.exchange.tech.conn.fragments.kyc.steps.identity.info.KycIdentityInfoFragment
import mob.exchange.tech.conn.fragments.kyc.steps.identity.info.KycSelfieInfoFragment
import mob.exchange.tech.conn.fragments.kyc.steps.identity.photo_provider.CameraPictureProvider
import mob.exchange.tech.conn.fragments.kyc.steps.identity.photo_provider.GalleryPictureProvider
import mob.exchange.tech.conn.fragments.kyc.verification.KycVerificationFragment
import mob.exchange.tech.conn.models.kyc.KycIdentity
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycPhotoType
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
 * Request code matched in onRequestPermissionsResult to recognise the storage and camera request
 * made by permissionIsGranted.
 */
private const val PERMISSIONS_REQUEST_CODE = 123
/**
 * Request codes that onActivityResult uses to decide whether the camera or the gallery provider
 * reads the result.
 */
private const val REQUEST_CAMERA = 1
private const val REQUEST_GALLERY = 12

/**
 * Size limits in bytes, compared with File.length() in checkPhotoSize. Both bounds are inclusive,
 * so a file of exactly 500000 or exactly 10000000 bytes passes.
 */
private const val MIN_PHOTO_SIZE = 500000
private const val MAX_PHOTO_SIZE = 10000000

class KycIdentityStepFragment : KycStepFragment<KycIdentity>(R.layout.fragment_kyc_identity),
     View.OnClickListener, KycPhotoChooseDialog.PhotoChooseListener,
     KycExitPhotoDialog.ClickListener, KycDeletePhotoDialog.DeleteKycPhotoClickListener {

    companion object {
        const val PHOTO_FROM_DEVICE_EXTRA = "photoFromDeviceExtra"
        /**
         * Request codes passed to setTargetFragment when the identity or selfie info screen opens,
         * with the parent fragment as target.
         */
        const val IDENTITY_REQUEST_CODE = 42
        const val SELFIE_REQUEST_CODE = 41
    }

    /**
     * Set only by onCloseStep. Once it is true, canGoBack lets navigation through without the exit
     * dialog.
     */
    private var isForceClose = false
    /**
     * Scroll offset saved in onPause and restored in onResume, so returning from the camera, the
     * gallery or another screen keeps the position.
     */
    private var scrollViewY = 0

    /**
     * Single dialog instances reused across clicks. The isAdded checks before showNow stop a
     * second show while one is already on screen.
     */
    private val exitDialog by lazy {
        KycExitPhotoDialog()
    }
    private val deleteDialog by lazy {
        KycDeletePhotoDialog()
    }

    //todo добавить в модуль
    private val cameraPictureProvider = CameraPictureProvider(getKoin().rootScope.get(named("kycUploadedFiles")))
    /**
     * Both providers are built when the fragment object is constructed, from the same named Koin
     * root-scope dependency. Each holds the pending photo type between starting an intent and
     * onActivityResult.
     */
    private val galleryPictureProvider = GalleryPictureProvider(getKoin().rootScope.get(named("kycUploadedFiles")))

    /**
     * Resolved lazily through Koin on first access.
     */
    override val viewModel: KycIdentityViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every button routes to onClick, which dispatches by view id.
        requireView().findViewById<AppCompatImageView>(R.id.btnIdentityInfo).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnLearnModeIdentity).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btnUploadIdentity).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.btnSelfieInfo).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnLearnModeSelfie).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btnUploadSelfie).setOnClickListener(this)

        requireView().findViewById<AppCompatButton>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btnNext).setOnClickListener(this)

        requireView().findViewById<AppCompatButton>(R.id.btnBack).text = backButtonText
        requireView().findViewById<AppCompatButton>(R.id.btnNext).text = nextButtonText

        // The selfie description takes the app name as its format argument.
        requireView().findViewById<TextView>(R.id.tvSelfieDescription).text = getString(R.string.selfie_description, getString(R.string.app_name))

        // Identity list callbacks: delete shows the shared delete dialog, reload asks the view
        // model to retry that photo, and a click opens the full-screen viewer.
        requireView().findViewById<PhotoListView>(R.id.identityPhotoList).run {
            deleteClickListener = {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsDelete)
                if (!deleteDialog.isAdded) {
                    // The list's callback argument is handed to the dialog; the user's answer
                    // comes back through onDeleteKycPhoto.
                    deleteDialog.showNow(childFragmentManager, it)
                }
            }
            reloadClickListener = {
                viewModel.reloadIdentity(it)
            }
            // Only photos with a local file can be viewed. The shared element name matches
            // KycPhotoViewerFragment.TRANSITION_NAME, which the viewer assigns to its image.
            photoClickListener = { photo, view ->
                val path = photo.file?.absolutePath.orEmpty()

                if (path.isNotEmpty()) {
                    Navigation.goForward(KycPhotoViewerFragment.getInstance(path), Animation(shared = SharedAnimation(view, "kycPhotoImage", true)))
                }
            }
        }

        // Same wiring for the selfie list, except that reload goes to reloadSelfie.
        requireView().findViewById<PhotoListView>(R.id.selfiePhotoList).run {
            deleteClickListener = {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsDelete)
                if (!deleteDialog.isAdded) {
                    deleteDialog.showNow(childFragmentManager, it)
                }
            }
            reloadClickListener = {
                viewModel.reloadSelfie(it)
            }
            photoClickListener = { photo, view ->
                val path = photo.file?.absolutePath.orEmpty()

                if (path.isNotEmpty()) {
                    Navigation.goForward(KycPhotoViewerFragment.getInstance(path), Animation(shared = SharedAnimation(view, "kycPhotoImage", true)))
                }
            }
        }

        // Full state pushes refill both lists and switch between the content and the progress
        // layout.
        viewModel.getState().observe(viewLifecycleOwner, Observer {
            handleState(it.state)
            handleProgressState(it)
        })

        // Single-photo events: the block runs only when once yields a photo, which is routed to
        // the list for its type; other types are ignored. The buttons are restyled afterwards
        // because the photo counts or the loading state may have changed.
        viewModel.getCreatedPhotoState().observe(viewLifecycleOwner, Observer {
            it.once?.run {
                when (type) {
                    KycPhotoType.IDENTITY -> {
                        requireView().findViewById<PhotoListView>(R.id.identityPhotoList).addPhoto(this)
                    }
                    KycPhotoType.SELFIE -> {
                        requireView().findViewById<PhotoListView>(R.id.selfiePhotoList).addPhoto(this)
                    }
                    else -> {}
                }

                changeNextButtonColor()
                changeIdentityUploadAvailability()
                changeSelfieUploadAvailability()
            }
        })

        // Same routing as the created stream, but it updates the photo already in its list.
        viewModel.getUpdatedPhotoState().observe(viewLifecycleOwner, Observer {
            it.once?.run {
                when (type) {
                    KycPhotoType.IDENTITY -> {
                        requireView().findViewById<PhotoListView>(R.id.identityPhotoList).updatePhoto(this)
                    }
                    KycPhotoType.SELFIE -> {
                        requireView().findViewById<PhotoListView>(R.id.selfiePhotoList).updatePhoto(this)
                    }
                    else -> {}
                }

                changeNextButtonColor()
                changeIdentityUploadAvailability()
                changeSelfieUploadAvailability()
            }
        })

        // Same routing again, this time removing the photo from its list.
        viewModel.getRemovedPhotoState().observe(viewLifecycleOwner, Observer {
            it.once?.run {
                when (type) {
                    KycPhotoType.IDENTITY -> {
                        requireView().findViewById<PhotoListView>(R.id.identityPhotoList).deletePhoto(this)
                    }
                    KycPhotoType.SELFIE -> {
                        requireView().findViewById<PhotoListView>(R.id.selfiePhotoList).deletePhoto(this)
                    }
                    else -> {}
                }

                changeNextButtonColor()
                changeIdentityUploadAvailability()
                changeSelfieUploadAvailability()
            }
        })

        // Shows a toast when the view model reports that the chosen file already exists.
        viewModel.getPhotoIsAlreadyExistState().observe(viewLifecycleOwner, Observer {
            it.doOnce {
                showToast(getString(R.string.file_is_exist))
            }
        })
    }

    //todo подумать над обработкой кликов
    override fun onClick(v: View?) {
        // Each click logs an analytics event first. The info icon and the learn-more text open the
        // same screen but log different labels.
        when (v?.id) {
            R.id.btnIdentityInfo -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsIDInfo, "info")
                openIdentityInfoScreen()
            }
            R.id.btnLearnModeIdentity -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsIDInfo, "LearnMore")
                openIdentityInfoScreen()
            }
            R.id.btnUploadIdentity -> {
                // Upload opens the choose dialog only when the view model allows another identity
                // photo; otherwise a toast explains the refusal.
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsIDUpload)
                //todo перенести в функцию и упростить
                if (viewModel.identityCreationIsAllowed) {
                    openPhotoChooseDialog(KycPhotoType.IDENTITY)
                } else {
                    showToast(getString(R.string.deny_photo_loading))
                }
            }
            R.id.btnSelfieInfo -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsSelfieInfo, "info")
                openSelfieInfoScreen()
            }
            R.id.btnLearnModeSelfie -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsSelfieInfo, "LearnMore")
                openSelfieInfoScreen()
            }
            R.id.btnUploadSelfie -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsSelfieUpload)
                // Same gate for selfies.
                if (viewModel.selfieCreationIsAllowed) {
                    openPhotoChooseDialog(KycPhotoType.SELFIE)
                } else {
                    showToast(getString(R.string.deny_photo_loading))
                }
            }

            R.id.btnBack -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsBack)
                goBack()
            }
            R.id.btnNext -> {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCDocumentsNext)
                goNext()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // setupScreen runs on every resume, including returns from the camera or gallery, before
        // the saved scroll offset is applied.
        viewModel.setupScreen()
        requireView().findViewById<ScrollView>(R.id.scrollView).scrollTo(0, scrollViewY)
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<ScrollView>(R.id.scrollView).run {
            scrollViewY = scrollY
        }
    }

    /**
     * Returns whether back navigation may proceed. If the step was force-closed, it always may. If
     * all photos are loaded, the view model is closed first and then true is returned. Otherwise
     * the exit dialog is shown once and false keeps the user on this step.
     */
    override fun canGoBack(): Boolean {
        return if (isForceClose) {
            true
        } else {
            if (viewModel.photoIsLoaded) {
                viewModel.onClose()
                true
            } else {
                if (!exitDialog.isAdded) {
                    exitDialog.showNow(childFragmentManager, null)
                }

                false
            }
        }
    }

    override fun goBack() {
        Navigation.goBack()
    }

    override fun goNext() {
        // The checks run in order and only the first failing one is shown. With both lists empty,
        // the identity message wins; with both lists filled but uploads pending, the uploading
        // message shows.
        val errorMessageRes = when {
            viewModel.identityIsEmpty -> R.string.upload_at_least_one_identity_document
            viewModel.selfieIsEmpty -> R.string.upload_at_least_one_selfie
            !viewModel.photoIsLoaded -> R.string.kyc_block_while_uploading
            else -> null
        }

        if (errorMessageRes != null) {
            showToast(errorMessageRes)
        } else {
            // The view model is closed before leaving. In edit mode the user goes back; otherwise
            // verification replaces this step on top.
            viewModel.onClose()
            if (isEditMode) {
                goBack()
            } else {
                Navigation.replaceTop(KycVerificationFragment())
            }
        }
    }

    override fun onCloseStep() {
        // Marks the close as forced before going back, so canGoBack returns true instead of
        // reopening the exit dialog.
        isForceClose = true
        viewModel.onClose()
        Navigation.goBack()
    }

    override fun onDeleteKycPhoto(photo: KycPhoto) {
        // Any photo that is not of type IDENTITY is deleted as a selfie.
        if (photo.type == KycPhotoType.IDENTITY) {
            viewModel.deleteIdentityPhoto(photo)
        } else {
            viewModel.deleteSelfiePhoto(photo)
        }
    }

    //todo pass data only in uploadIdentity/uploadSelfie
    override fun handleState(state: KycIdentity) {
        // The buttons are restyled first, reading the view model rather than this state; then both
        // lists are replaced from the full state.
        changeNextButtonColor()
        changeIdentityUploadAvailability()
        changeSelfieUploadAvailability()
        requireView().findViewById<PhotoListView>(R.id.identityPhotoList).setPhotos(state.identity)
        requireView().findViewById<PhotoListView>(R.id.selfiePhotoList).setPhotos(state.selfie)
    }

    override fun handleProgressState(kycState: KycUiState<KycIdentity>) {
        // While a request is in progress, both photo sections and the spacer are hidden and the
        // progress container is shown.
        if (kycState.inProgress) {
            requireView().findViewById<LinearLayout>(R.id.containerIdentity).gone()
            requireView().findViewById<LinearLayout>(R.id.containerSelfie).gone()
            requireView().findViewById<View>(R.id.emptySpace).gone()
            requireView().findViewById<FrameLayout>(R.id.containerProgress).visible()
        } else {
            requireView().findViewById<LinearLayout>(R.id.containerIdentity).visible()
            requireView().findViewById<LinearLayout>(R.id.containerSelfie).visible()
            requireView().findViewById<View>(R.id.emptySpace).visible()
            requireView().findViewById<FrameLayout>(R.id.containerProgress).gone()

            // Reached only when nothing is in progress, so the error toast never appears over the
            // progress container.
            if (kycState.isError.once) {
                showToast(R.string.something_went_wrong)
            }
        }
    }

    override fun getPhotoFromDevice(photoType: KycPhotoType) {
        // The limit is checked again here, not only when the upload button is tapped.
        if (showMessageIfLoadingIsBlocked(photoType)) return

        // Records the type so that onActivityResult knows whether the picked file is a selfie or
        // an identity photo.
        galleryPictureProvider.prepareForPhotoType(photoType)
        try {
            // Starting the picker can throw, for example when no app handles the intent. The
            // failure is reported and shown as a toast instead of crashing.
            startActivityForResult(galleryPictureProvider.getGalleryPictureIntent(), REQUEST_GALLERY)
        } catch (exc: Throwable) {
            showToast(R.string.something_went_wrong)
            ErrorWrapper.onError(exc, "kycTakePhotoFromCamera")
        }
    }
    override fun getPhotoFromCamera(photoType: KycPhotoType) {
        if (showMessageIfLoadingIsBlocked(photoType)) return

        cameraPictureProvider.prepareForPhotoType(photoType)
        // When permissions are missing, permissionIsGranted requests them and returns false. The
        // camera is then opened from onRequestPermissionsResult, with the type already stored in
        // the provider.
        if (permissionIsGranted()) {
            showCamera()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CAMERA -> {
                // A null file from the provider skips the upload entirely.
                cameraPictureProvider.handleCameraResult(requireActivity(), resultCode)?.run {
                    // Files outside the size limits are dropped after a toast. Otherwise the
                    // provider's stored type picks the upload, with any non-SELFIE type treated as
                    // identity.
                    if (checkPhotoSize(this)) {
                        if (cameraPictureProvider.photoType == KycPhotoType.SELFIE) {
                            viewModel.uploadSelfie(this)
                        } else {
                            viewModel.uploadIdentity(this)
                        }
                    }
                }
            }
            REQUEST_GALLERY -> {
                galleryPictureProvider.handleGalleryResult(requireActivity(), resultCode, data)?.run {
                    if (checkPhotoSize(this)) {
                        if (galleryPictureProvider.photoType == KycPhotoType.SELFIE) {
                            viewModel.uploadSelfie(this)
                        } else {
                            viewModel.uploadIdentity(this)
                        }
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // indexOf gives -1 for a permission absent from the array, and getOrNull(-1) is null,
            // so a missing entry counts as denied. An empty grantResults array denies both and
            // shows both toasts.
            val readPer = permissions.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val camPer = permissions.indexOf(Manifest.permission.CAMERA)

            val readIsOk = grantResults.getOrNull(readPer) == PackageManager.PERMISSION_GRANTED
            val camIsOk = grantResults.getOrNull(camPer) == PackageManager.PERMISSION_GRANTED
            // The camera opens only when both permissions are granted; each denied permission gets
            // its own toast.
            if (readIsOk && camIsOk) {
                showCamera()
            } else {
                if (!readIsOk) {
                    showToast(R.string.storage_permission_denied)
                }
                if (!camIsOk) {
                    showToast(R.string.camera_permission_denied)
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    private fun showCamera() {
        val cameraIntent = cameraPictureProvider.getCameraPictureIntent(requireContext())
        // A null intent from the provider is shown as a generic error.
        if (cameraIntent != null) {
            try {
                startActivityForResult(cameraIntent, REQUEST_CAMERA)
            } catch (exc: Throwable) {
                showToast(R.string.something_went_wrong)
                ErrorWrapper.onError(exc, "kycTakePhotoFromCamera")
            }
        } else {
            showToast(R.string.something_went_wrong)
        }
    }

    /**
     * Requests both permissions together whenever either one is missing and returns false, so the
     * caller waits for onRequestPermissionsResult. Returns true only when both are already
     * granted.
     */
    private fun permissionIsGranted(): Boolean {

        val storagePermissionCheck = ContextCompat.checkSelfPermission(requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val cameraPermissionCheck = ContextCompat.checkSelfPermission(requireContext(),
            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

        if (!storagePermissionCheck || !cameraPermissionCheck) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA), PERMISSIONS_REQUEST_CODE)

            return false
        }

        return true
    }

    private fun openIdentityInfoScreen() {
        val infoFragment = KycIdentityInfoFragment()
        // The target is the parent fragment, not this one, so any result from the info screen goes
        // there under IDENTITY_REQUEST_CODE.
        infoFragment.setTargetFragment(parentFragment, IDENTITY_REQUEST_CODE)
        Navigation.goForward(infoFragment)
    }

    private fun openSelfieInfoScreen() {
        val infoFragment = KycSelfieInfoFragment()
        infoFragment.setTargetFragment(parentFragment, SELFIE_REQUEST_CODE)
        Navigation.goForward(infoFragment)
    }

    /**
     * Shown in childFragmentManager, so the dialog's parentFragment is this fragment, which the
     * dialog casts to PhotoChooseListener.
     */
    private fun openPhotoChooseDialog(photoType: KycPhotoType) {
        KycPhotoChooseDialog
            .getInstance(photoType)
            .show(childFragmentManager, null)
    }

    /**
     * Highlighted background when another identity photo is allowed, muted otherwise. The button
     * stays clickable, and onClick shows the refusal toast.
     */
    private fun changeIdentityUploadAvailability() {
        val bg = if (viewModel.identityCreationIsAllowed) {
            R.drawable.bg_primary_additional_r2
        } else {
            R.drawable.bg_background_light_r2
        }
        requireView().findViewById<AppCompatButton>(R.id.btnUploadIdentity).setBackgroundResource(bg)
    }

    private fun changeSelfieUploadAvailability() {
        val bg = if (viewModel.selfieCreationIsAllowed) {
            R.drawable.bg_primary_additional_r2
        } else {
            R.drawable.bg_background_light_r2
        }
        requireView().findViewById<AppCompatButton>(R.id.btnUploadSelfie).setBackgroundResource(bg)
    }

    private fun changeNextButtonColor() {
        // tempPhotoIsEmpty is true only when both the selfie and identity lists are non-empty.
        // Together with photoIsLoaded, this matches the conditions goNext accepts, so Next is
        // highlighted exactly when it would proceed.
        val tempPhotoIsEmpty = !viewModel.selfieIsEmpty && !viewModel.identityIsEmpty

        if (viewModel.photoIsLoaded && tempPhotoIsEmpty) {
            requireView().findViewById<AppCompatButton>(R.id.btnNext).setBackgroundResource(R.drawable.bg_primary_additional_r2)
        } else {
            requireView().findViewById<AppCompatButton>(R.id.btnNext).setBackgroundResource(R.drawable.bg_background_light_r2)
        }
    }

    /**
     * Returns true after showing the refusal toast when the requested type is at its limit. Types
     * other than SELFIE and IDENTITY are never blocked.
     */
    private fun showMessageIfLoadingIsBlocked(photoType: KycPhotoType): Boolean {
        val selfieIsBlocked = (photoType == KycPhotoType.SELFIE) && !viewModel.selfieCreationIsAllowed
        val identityIsBlocked = (photoType == KycPhotoType.IDENTITY) && !viewModel.identityCreationIsAllowed

        val errorMessageRes = if (selfieIsBlocked || identityIsBlocked) {
            R.string.deny_photo_loading
        } else {
            null
        }

        return if (errorMessageRes != null) {
            showToast(getString(errorMessageRes))
            true
        } else {
            false
        }
    }

    /**
     * For example, a 300000-byte file gets the minimum-size toast, a 12000000-byte file gets the
     * maximum-size toast, and a 2000000-byte file passes.
     */
    private fun checkPhotoSize(photoFile: File): Boolean {
        val photoSize = photoFile.length()
        return if (photoSize < MIN_PHOTO_SIZE) {
            showToast(R.string.file_min_size)
            false
        } else if (photoSize > MAX_PHOTO_SIZE) {
            showToast(R.string.file_max_size)
            false
        } else {
            true
        }
    }
}
