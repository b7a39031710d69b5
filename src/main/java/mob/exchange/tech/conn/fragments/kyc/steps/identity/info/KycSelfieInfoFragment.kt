/*
 * Works like the identity info screen but logs selfie-specific analytics events. It also fills two
 * texts by inserting the generated home-page URL string into formatted resources. Uploading opens
 * the same photo-choice dialog. The chosen source is passed back to the target fragment as a
 * device-or-camera flag.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.identity.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycPhotoChooseDialog
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ToolbarView

class KycSelfieInfoFragment : BaseFragmentNavigation(R.layout.fragment_kyc_selfie_info),
    KycPhotoChooseDialog.PhotoChooseListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ToolbarView>(R.id.toolbarSelfieInfo).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCSelfieExitKYC)
            Navigation.goBack()
        }
        requireView().findViewById<AppCompatButton>(R.id.btnGotIt).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCSelfieGotIt)
            Navigation.goBack()
        }
        requireView().findViewById<AppCompatButton>(R.id.btnUpload).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCSelfieUpload)
            KycPhotoChooseDialog().show(childFragmentManager, null)
        }
        // Both texts come from format resources whose placeholder takes the URL string. They are
        // set in code rather than in the layout so that the argument can be inserted.
        requireView().findViewById<TextView>(R.id.tvDescription2).text =
            getString(R.string.selfie_info_2, getString(R.string.url_home_page_generated))
        requireView().findViewById<TextView>(R.id.tvExample).text =
            getString(R.string.selfie_example, getString(R.string.url_home_page_generated))
    }

    /**
     * The photo type passed in is not forwarded; only the source reaches the target, as true for
     * the device and false for the camera in setPhotoResult.
     */
    override fun getPhotoFromDevice(photoType: KycPhotoType) {
        setPhotoResult(true)
    }

    override fun getPhotoFromCamera(photoType: KycPhotoType) {
        setPhotoResult(false)
    }

    /**
     * Navigation back is requested first, and then the target's onActivityResult is called
     * directly with targetRequestCode. A missing target means nothing is reported.
     */
    private fun setPhotoResult(bool: Boolean) {
        Navigation.goBack()
        targetFragment?.onActivityResult(
            targetRequestCode,
            Activity.RESULT_OK,
            Intent().also { it.putExtra("photoFromDeviceExtra", bool) }
        )
    }


}
