/*
 * Two informational screens in the identity step of KYC (know your customer). This one shows the
 * identity-document screen. Its back and "got it" buttons log an analytics event and navigate
 * back. The upload button logs an event and opens KycPhotoChooseDialog as a child dialog. When a
 * source is chosen, this fragment closes and reports the choice to its target fragment through the
 * legacy targetFragment result callback.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.identity.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.AppCompatButton

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.kyc.steps.identity.KycPhotoChooseDialog
import mob.exchange.tech.conn.models.kyc.KycPhotoType
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ToolbarView

class KycIdentityInfoFragment : BaseFragmentNavigation(R.layout.fragment_kyc_identity_info),
    KycPhotoChooseDialog.PhotoChooseListener {

    /**
     * Each of the three listeners sends its own analytics event before acting, so every exit path
     * is counted separately.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ToolbarView>(R.id.toolbarIdentityInfo).setBtnBackClicked {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCIDExitKYC)
            Navigation.goBack()
        }
        requireView().findViewById<AppCompatButton>(R.id.btnGotIt).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCIDGotIt)
            Navigation.goBack()
        }
        requireView().findViewById<AppCompatButton>(R.id.btnUpload).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCIDUpload)
            // Showing the dialog on childFragmentManager makes this fragment its parent, which is
            // how the PhotoChooseListener callbacks below can be reached.
            KycPhotoChooseDialog().show(childFragmentManager, null)
        }
    }

    override fun getPhotoFromDevice(photoType: KycPhotoType) {
        setPhotoResult(true)
    }

    override fun getPhotoFromCamera(photoType: KycPhotoType) {
        setPhotoResult(false)
    }

    /**
     * The boolean is true for device storage and false for camera. It travels to the target under
     * the "photoFromDeviceExtra" key with RESULT_OK. If no target fragment was set, the safe call
     * skips the report and only navigation happens.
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
