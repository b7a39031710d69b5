/*
 * Confirmation dialog for deleting a KYC photo. The caller passes the photo to showNow(manager,
 * photo), which stores it and shows the dialog synchronously without a tag. Delete reports the
 * photo to the parent fragment if that fragment implements DeleteKycPhotoClickListener. Both
 * buttons clear the photo before closing. The photo lives only in a field, so a recreated instance
 * starts with none, and Delete then just dismisses.
 */
package mob.exchange.tech.conn.fragments.kyc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.kyc.KycPhoto

class KycDeletePhotoDialog : DialogFragment() {

    /**
     * Set by showNow and cleared by either button, so a stale photo is never reported on a later
     * showing.
     */
    var kycPhoto: KycPhoto? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_kyc_photo_delete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.btnDelete).setOnClickListener {
            val currentKycPhoto = kycPhoto
            if (currentKycPhoto != null) {
                (parentFragment as? DeleteKycPhotoClickListener)?.onDeleteKycPhoto(currentKycPhoto)
            }
            kycPhoto = null
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            kycPhoto = null
            dismiss()
        }
    }

    fun showNow(manager: FragmentManager, kycPhoto: KycPhoto) {
        this.kycPhoto = kycPhoto
        showNow(manager, null)
    }

    /**
     * Implemented by the fragment hosting this dialog; any other parent receives no callback.
     */
    interface DeleteKycPhotoClickListener {
        fun onDeleteKycPhoto(photo: KycPhoto)
    }
}
