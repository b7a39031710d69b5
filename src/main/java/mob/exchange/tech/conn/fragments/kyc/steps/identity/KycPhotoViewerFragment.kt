/*
 * Full-screen viewer for one local KYC photo, opened with a shared-element transition from the
 * photo lists. getInstance puts the file path in the arguments, and onCreate sets the bounds and
 * fade transitions. onViewCreated names the image for the shared element, postpones the enter
 * transition, and loads the file with Glide. The transition starts once the image is ready or
 * loading fails.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.identity

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import androidx.core.view.ViewCompat
import androidx.transition.TransitionInflater

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_kyc_photo_viewer.view.*

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.navigation.Navigation

class KycPhotoViewerFragment : BaseFragmentNavigation(R.layout.fragment_kyc_photo_viewer) {

    companion object {
        private const val FILE_PATH = "filePath"
        const val TRANSITION_NAME = "kycPhotoImage"

        fun getInstance(filePath: String): KycPhotoViewerFragment {
            val instance = KycPhotoViewerFragment()
            val bundle = Bundle()
            bundle.putString(FILE_PATH, filePath)
            instance.arguments = bundle
            return instance
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val inflater = TransitionInflater.from(requireContext())
        val imageBoundsTransition = inflater.inflateTransition(R.transition.image_change_bounds)
        val fadeTransition = inflater.inflateTransition(android.R.transition.fade)

        // The image_change_bounds transition animates the shared image, while a plain fade handles
        // the rest of the screen on enter and exit.
        sharedElementEnterTransition = imageBoundsTransition
        enterTransition = fadeTransition
        exitTransition = fadeTransition
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must equal the name passed by the lists' SharedAnimation, or the shared element will not
        // match.
        requireView().image.apply { ViewCompat.setTransitionName(this, TRANSITION_NAME) }
        // With no path argument, nothing is loaded and the transition is never postponed.
        arguments?.getString(FILE_PATH)?.let {
            // The enter transition waits for the image, but after the 250 ms timeout it starts
            // anyway if Glide is slow.
            postponeEnterTransition(250, TimeUnit.MILLISECONDS)
            Glide.with(this)
                    .load(it)
                    .addListener(object : RequestListener<Drawable> {
                        // Returning true tells Glide the listener handled the event, so the target
                        // is not updated. The transition is still started so the screen does not
                        // stay waiting.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            startPostponedEnterTransition()
                            showToast(R.string.something_went_wrong)
                            return true
                        }

                        override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            // Because true is returned, Glide does not set the drawable on the
                            // target itself, so it is set here before the transition starts.
                            requireView().image.setImageDrawable(resource)
                            startPostponedEnterTransition()
                            return true
                        }
                    })
                    .into(requireView().image)
        }
        requireView().toolbarKyc.setBtnBackClicked {
            Navigation.goBack()
        }
    }
}
