/*
 * Shows the KYC review screen, which renders the applicant's submitted data, documents and
 * proof-of-address photos from KycVerificationViewModel and lets the user edit a step, submit, or
 * leave. onViewCreated wires the listeners and two observers. One observer feeds each KycUiState
 * to handleState, which redraws the whole screen; the other patches a single photo in place. The
 * photoIsViewed flag is shared by openPhotoViewer, onViewCreated and onDestroyView. When the view
 * is torn down only to show the photo viewer, it skips cancelSaving, and when the view comes back
 * from the viewer it skips screenIsActive.
 */
package mob.exchange.tech.conn.fragments.kyc.verification

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.home.view.settings.SettingsFragment
import mob.exchange.tech.conn.fragments.kyc.KycBaseFragment
import mob.exchange.tech.conn.fragments.kyc.KycUiState
import mob.exchange.tech.conn.fragments.kyc.proof_of_address.KycProofOfAddressFragment
import mob.exchange.tech.conn.fragments.kyc.reject.KycRejectFragment
import mob.exchange.tech.conn.fragments.kyc.start.KycStartFragment
import mob.exchange.tech.conn.fragments.kyc.steps.KycStep
import mob.exchange.tech.conn.fragments.kyc.steps.KycStepsRootFragment
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycPhotoViewerFragment
import mob.exchange.tech.conn.fragments.kyc.steps.identity.PhotoListView
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.models.kyc.KycStatus
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.setTextWithColor
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.utils.navigation.animation.Animation
import mob.exchange.tech.conn.utils.navigation.animation.SharedAnimation
import mob.exchange.tech.conn.views.ProgressButtonView
import mob.exchange.tech.conn.views.ToolbarView

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Serves as the click listener for the edit and upload controls registered in onViewCreated, and
 * dispatches them in onClick by view id.
 */
class KycVerificationFragment : KycBaseFragment(R.layout.fragment_kyc_verification), View.OnClickListener {

    // Set while the photo viewer is open, so returning from it neither reloads nor cancels saving
    private var photoIsViewed = false
    /**
     * setHeader picks an entry by KycStatus ordinal, so the order in which onViewCreated adds the
     * views must match the enum's declaration order. A status with ordinal 4 or higher would throw
     * IndexOutOfBoundsException.
     */
    private val headers = arrayListOf<View>()

    /**
     * Resolved lazily through Koin, so it is created on first access and scoped to this fragment.
     */
    override val viewModel: KycVerificationViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onViewCreated runs again each time the view is recreated, for example after returning
        // from the photo viewer. Without the clear, addAll would append after the stale views, and
        // indexes 0 to 3 would still point at the old layout.
        headers.clear()
        headers.addAll(arrayListOf(
                requireView().findViewById(R.id.headerInit),
                requireView().findViewById(R.id.headerPending),
                requireView().findViewById(R.id.headerInformationRequest),
                requireView().findViewById(R.id.headerVerified)
        ))

        // Both photo lists are read-only here, with no divider and no delete button. Their reload
        // and tap callbacks go to the same two handlers, whichever list the photo sits in.
        requireView().findViewById<PhotoListView>(R.id.listPhoto).showDivider = false
        requireView().findViewById<PhotoListView>(R.id.listPhoto).showDeleteButton = false
        requireView().findViewById<PhotoListView>(R.id.listPhoto).reloadClickListener = { photo-> reloadPhoto(photo) }
        requireView().findViewById<PhotoListView>(R.id.listPhoto).photoClickListener = { photo, imageView-> openPhotoViewer(photo, imageView) }
        requireView().findViewById<PhotoListView>(R.id.listAddressPhoto).showDivider = false
        requireView().findViewById<PhotoListView>(R.id.listAddressPhoto).showDeleteButton = false
        requireView().findViewById<PhotoListView>(R.id.listAddressPhoto).reloadClickListener = { photo-> reloadPhoto(photo) }
        requireView().findViewById<PhotoListView>(R.id.listAddressPhoto).photoClickListener = { photo, imageView-> openPhotoViewer(photo, imageView) }

        requireView().findViewById<ToolbarView>(R.id.toolbarKyc).setBtnBackClicked {
            // Falls back to an empty label when no state has been delivered yet.
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCFinalExitKYC, viewModel.getState().value?.state?.status?.name ?: "")
            Navigation.goBack()
        }
        requireView().findViewById<TextView>(R.id.btnShowComments).setOnClickListener {
            Navigation.goForward(KycVerificationCommentFragment.getInstance(viewModel.getState().value?.state?.comment ?: ""))
        }
        requireView().findViewById<ProgressButtonView>(R.id.btnSubmit).setOnButtonClicked {
            // Only INIT and INFORMATION_REQUEST submit. Every other status, including null before
            // the first state arrives, returns to SettingsFragment. The analytics event is picked
            // afterwards, so PENDING and null send nothing.
            val status = viewModel.getState().value?.state?.status
            if (status == KycStatus.INIT || status == KycStatus.INFORMATION_REQUEST) {
                viewModel.submit()
            }else {
                Navigation.goBackTo(SettingsFragment::class.java)
            }
            when (status) {
                KycStatus.INIT -> AnalyticsManager.Event.KYCFinalSubmit
                KycStatus.INFORMATION_REQUEST -> AnalyticsManager.Event.KYCInfoReqResubmit
                KycStatus.VERIFIED -> AnalyticsManager.Event.KYCAccountVerifiedGreat
                else -> null
            }?.let { AnalyticsManager.sendEvent(it) }
        }

        requireView().findViewById<AppCompatImageView>(R.id.btnEditPerson).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.btnEditAddress).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.btnEditIdentity).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.btnEditAddressPhoto).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.btnAddressPhotoInfo).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btnUploadAddressPhoto).setOnClickListener(this)
        
        // Both observers are bound to viewLifecycleOwner, so they detach when the view is
        // destroyed and are registered again on each recreation.
        viewModel.getState().observe(viewLifecycleOwner, { kycState -> handleState(kycState) })
        // Routes one updated photo by its type: ADDRESS goes to the address list, and every other
        // type goes to the document list. This avoids redrawing the rest of the screen.
        viewModel.getUpdatedPhotoState().observe(viewLifecycleOwner, { data ->
            data.once?.let { photo->
                if (photo.type == KycPhotoType.ADDRESS) {
                    requireView().findViewById<PhotoListView>(R.id.listAddressPhoto).updatePhoto(photo)
                }else {
                    requireView().findViewById<PhotoListView>(R.id.listPhoto).updatePhoto(photo)
                }
            }
        })

        // Returning from the photo viewer clears the flag and does not call screenIsActive. Any
        // other creation of the view does call it.
        if (photoIsViewed) {
            photoIsViewed = false
        }else {
            viewModel.screenIsActive()
        }
    }

    override fun onClick(v: View?) {
        // INIT maps to KYCFinalEdit. Any other status, including a null state, maps to
        // KYCInfoReqEdit. The second argument names the section being edited.
        val event = if (viewModel.getState().value?.state?.status == KycStatus.INIT) {
            AnalyticsManager.Event.KYCFinalEdit
        }else AnalyticsManager.Event.KYCInfoReqEdit
        when (v?.id) {
            R.id.btnEditPerson -> {
                AnalyticsManager.sendEvent(event, "PersonalInfo")
                Navigation.goForward(KycStepsRootFragment.getInstance(KycStep.PERSON, true))
            }
            R.id.btnEditAddress -> {
                AnalyticsManager.sendEvent(event, "Address")
                Navigation.goForward(KycStepsRootFragment.getInstance(KycStep.ADDRESS, true))
            }
            R.id.btnEditIdentity -> {
                AnalyticsManager.sendEvent(event, "Documents")
                Navigation.goForward(KycStepsRootFragment.getInstance(KycStep.IDENTITY, true))
            }
            // The edit icon, the info icon and the upload button all open the same
            // proof-of-address screen.
            R.id.btnEditAddressPhoto, R.id.btnAddressPhotoInfo, R.id.btnUploadAddressPhoto -> {
                AnalyticsManager.sendEvent(event, "ProofOfAddress")
                Navigation.goForward(KycProofOfAddressFragment())
            }
        }
    }

    override fun onDestroyView() {
        // Saving is cancelled only when the view goes away for a reason other than opening the
        // photo viewer. This lets work in progress survive a quick look at a photo.
        if (!photoIsViewed) {
            viewModel.cancelSaving()
        }
        super.onDestroyView()
    }

    /**
     * In INIT the fragment allows the default back step by returning true. In every other status,
     * including no state yet, it navigates to SettingsFragment itself and returns false.
     */
    override fun canGoBack(): Boolean {
        if (viewModel.getState().value?.state?.status == KycStatus.INIT) {
            return true
        }else {
            Navigation.goBackTo(SettingsFragment::class.java)
        }
        return false
    }

    private fun reloadPhoto(photo: KycPhoto) {
        viewModel.reloadPhoto(photo)
    }

    private fun openPhotoViewer(kycPhoto: KycPhoto, imageView: ImageView) {
        // A photo with no local file gives an empty path, and then nothing happens. The flag is
        // set before navigating so that the onDestroyView that follows sees it.
        val path = kycPhoto.file?.absolutePath ?: ""
        if (path.isNotEmpty()) {
            photoIsViewed = true
            Navigation.goForward(KycPhotoViewerFragment.getInstance(path),
                    Animation(shared = SharedAnimation(imageView, "kycPhotoImage", true)))
        }
    }

    private fun handleState(kycState: KycUiState<KycUiVerification>) {
        // While a request runs, only the progress overlay shows and none of the fields are
        // touched. The rest of this method runs only once inProgress is false.
        if (kycState.inProgress) {
            requireView().findViewById<FrameLayout>(R.id.contentProgress).visible()
            requireView().findViewById<ScrollView>(R.id.contentVerification).gone()
        }else {
            if (kycState.state.status == KycStatus.REJECTED) {
                // A rejection replaces this screen with KycRejectFragment, passing the reviewer's
                // comment and KycStartFragment as the second argument. None of the fields below
                // are drawn.
                Navigation.replaceWith(KycRejectFragment.getInstance(kycState.state.comment), KycStartFragment::class.java)
            } else {
                requireView().findViewById<FrameLayout>(R.id.contentProgress).gone()
                requireView().findViewById<ScrollView>(R.id.contentVerification).visible()
                // The edit icons show only while the data can still be changed, in INIT or
                // INFORMATION_REQUEST. In PENDING and VERIFIED they are hidden.
                if (kycState.state.status == KycStatus.INFORMATION_REQUEST || kycState.state.status == KycStatus.INIT) {
                    requireView().findViewById<AppCompatImageView>(R.id.btnEditPerson).visible()
                    requireView().findViewById<AppCompatImageView>(R.id.btnEditAddress).visible()
                    requireView().findViewById<AppCompatImageView>(R.id.btnEditIdentity).visible()
                    requireView().findViewById<AppCompatImageView>(R.id.btnEditAddressPhoto).visible()
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.btnEditPerson).gone()
                    requireView().findViewById<AppCompatImageView>(R.id.btnEditAddress).gone()
                    requireView().findViewById<AppCompatImageView>(R.id.btnEditIdentity).gone()
                    requireView().findViewById<AppCompatImageView>(R.id.btnEditAddressPhoto).gone()
                }

                setHeader(kycState.state.status)
                setSubmitButtonText(kycState.state.status)

                requireView().findViewById<TextView>(R.id.tvMobile).text = kycState.state.phone
                requireView().findViewById<TextView>(R.id.tvPersonName).setTextWithColor(R.string.full_name, kycState.state.fullName)
                requireView().findViewById<TextView>(R.id.tvPersonDateOfBirth).setTextWithColor(R.string.date_of_birth, kycState.state.date)
                requireView().findViewById<TextView>(R.id.tvPersonCity).setTextWithColor(R.string.citizenship, kycState.state.citizenship)
                requireView().findViewById<TextView>(R.id.tvAddress_1).setTextWithColor(R.string.address_1, kycState.state.address_1)
                // The second address line is optional. An empty value hides the row instead of
                // showing a label with nothing after it.
                if (kycState.state.address_2.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvAddress_2).visible()
                    requireView().findViewById<TextView>(R.id.tvAddress_2).setTextWithColor(R.string.address_2, kycState.state.address_2)
                } else {
                    requireView().findViewById<TextView>(R.id.tvAddress_2).gone()
                }
                requireView().findViewById<TextView>(R.id.tvAddressCity).setTextWithColor(R.string.city, kycState.state.city)
                requireView().findViewById<TextView>(R.id.tvAddressPostcode).setTextWithColor(R.string.postcode, kycState.state.postcode)
                requireView().findViewById<TextView>(R.id.tvAddressCountry).setTextWithColor(R.string.country, kycState.state.county)

                requireView().findViewById<PhotoListView>(R.id.listPhoto).setPhotos(kycState.state.documents)
                requireView().findViewById<PhotoListView>(R.id.listAddressPhoto).setPhotos(kycState.state.addressPhotos)

                if (kycState.state.addressIsAvailable) {
                    requireView().findViewById<FrameLayout>(R.id.proofOfAddressBlock).visible()
                } else {
                    requireView().findViewById<FrameLayout>(R.id.proofOfAddressBlock).gone()
                }

                // With no address photos the block gets the dark background and hides its edit
                // icon. The upload button and info icon are shown only in INFORMATION_REQUEST, and
                // in other statuses this branch leaves their visibility unchanged. With photos
                // present those two are hidden, and the edit icon keeps the visibility set above.
                if (kycState.state.addressPhotos.isEmpty()) {
                    requireView().findViewById<FrameLayout>(R.id.proofOfAddressBlock).setBackgroundColor(requireContext().color(R.color.backgroundDark))
                    requireView().findViewById<AppCompatImageView>(R.id.btnEditAddressPhoto).gone()
                    if (kycState.state.status == KycStatus.INFORMATION_REQUEST) {
                        requireView().findViewById<AppCompatButton>(R.id.btnUploadAddressPhoto).visible()
                        requireView().findViewById<AppCompatImageView>(R.id.btnAddressPhotoInfo).visible()
                    }
                } else {
                    requireView().findViewById<FrameLayout>(R.id.proofOfAddressBlock).setBackgroundColor(requireContext().color(R.color.backgroundPrimary))
                    requireView().findViewById<AppCompatButton>(R.id.btnUploadAddressPhoto).gone()
                    requireView().findViewById<AppCompatImageView>(R.id.btnAddressPhotoInfo).gone()
                }

                requireView().findViewById<ProgressButtonView>(R.id.btnSubmit).setProgress(kycState.inProgress)

                // Shows the error toast only when isError.once is true. This branch is reached
                // only when inProgress is false and the status is not REJECTED.
                if (kycState.isError.once) {
                    showToast(R.string.something_went_wrong)
                }
            }
        }
    }

    /**
     * Builds "label: value" and colours only the value part. For example, with a label of "City"
     * and a value of "Berlin", first is "City: " with length 6. The text is "City: Berlin" with
     * length 12, so the characters from 6 to 12 get textPrimary.
     */
    private fun TextView.setTextWithColor(firstText: Int, secondText: String?) {
        val first = getString(firstText)+": "
        val text = first+secondText
        this.setTextWithColor(text, R.color.textPrimary, first.length, text.length)
    }

    /**
     * Hides every header and then shows the one whose index equals the status ordinal. REJECTED is
     * skipped because it has no header, and handleState leaves the screen before calling this for
     * that status.
     */
    private fun setHeader(verificationState: KycStatus) {
        if (verificationState != KycStatus.REJECTED) {
            headers.forEach { it.gone() }
            headers[verificationState.ordinal].visible()
        }
    }

    /**
     * The label follows the click handler. VERIFIED shows "great" and PENDING shows "ok", and both
     * of these only leave the screen. INIT and INFORMATION_REQUEST fall through to
     * request_verification, which submits.
     */
    private fun setSubmitButtonText(verificationState: KycStatus) {
        val text = getString(
                when (verificationState) {
                    KycStatus.VERIFIED -> R.string.great
                    KycStatus.PENDING -> R.string.ok
                    else -> R.string.request_verification
                }
        )
        requireView().findViewById<ProgressButtonView>(R.id.btnSubmit).setText(text)
    }
}
