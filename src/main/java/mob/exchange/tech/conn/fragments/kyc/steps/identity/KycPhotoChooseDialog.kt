/*
 * Bottom sheet that lets the user pick the gallery or the camera for one photo type and reports
 * the choice to its parent fragment. getInstance stores the type as its enum name in the
 * arguments. onViewCreated reads the type back, resolves the listener from parentFragment, and
 * wires both buttons to call the listener and then dismiss.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.identity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.android.synthetic.main.dialog_identity_photo.view.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.kyc.KycPhotoType

class KycPhotoChooseDialog : BottomSheetDialogFragment() {

    interface PhotoChooseListener {
        fun getPhotoFromDevice(photoType: KycPhotoType)
        fun getPhotoFromCamera(photoType: KycPhotoType)
    }

    /**
     * Overwritten in onViewCreated with the parent fragment. It is null when the parent does not
     * implement the interface, in which case the buttons only dismiss.
     */
    var listener: PhotoChooseListener? = null

    companion object {
        private const val PHOTO_TYPE = "kycPhotoType"

        fun getInstance(photoType: KycPhotoType): KycPhotoChooseDialog {
            val dialog = KycPhotoChooseDialog()
            val bundle = Bundle()
            // The key literal equals PHOTO_TYPE, which onViewCreated reads.
            bundle.putString("kycPhotoType", photoType.name)
            dialog.arguments = bundle
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_identity_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listener = parentFragment as? PhotoChooseListener
        // Missing arguments fall back to SELFIE; a stored name that is not an enum constant would
        // make valueOf throw.
        val photoType = KycPhotoType.valueOf(arguments?.getString(PHOTO_TYPE)
                ?: KycPhotoType.SELFIE.name)
        requireView().btnUpload.setOnClickListener {
            listener?.getPhotoFromDevice(photoType)
            dismiss()
        }
        requireView().btnCamera.setOnClickListener {
            listener?.getPhotoFromCamera(photoType)
            dismiss()
        }
    }
}
