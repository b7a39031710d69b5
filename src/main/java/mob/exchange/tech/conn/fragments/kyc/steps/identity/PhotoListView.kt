/*
 * Shows a vertical list of KYC photo rows, one inflated item_kyc_photo view per photo, each with a
 * file name, status text, a progress overlay, delete and reload buttons, and a thumbnail. A map
 * from each photo to its row lets later add, update and delete calls find the existing row instead
 * of rebuilding the list. Each row's divider is hidden on the last row and shown on the rows above
 * it. Thumbnails load through Glide from the photo's file, or fall back to a generic file icon.
 * Row taps, delete taps and reload taps are passed to the callback properties set by the host.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.identity

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.kyc.KycPhoto
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import java.io.File

/**
 * Vertical list of photo rows; setPhotos rebuilds it, and addPhoto, updatePhoto and deletePhoto
 * edit single rows through viewHash.
 */
class PhotoListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Maps each photo to its inflated row, so lookups follow KycPhoto's equals and hashCode; it is
     * cleared together with the child views in setPhotos.
     */
    private val viewHash = HashMap<KycPhoto, View>()
    /**
     * Read only in setPhotos. When false, every row built there has its divider hidden.
     */
    var showDivider = true
    /**
     * Read when a row is created, so changing it later does not affect rows already built.
     */
    var showDeleteButton = true
    /**
     * The tapped row's thumbnail is passed along with the photo and already carries a transition
     * name.
     */
    var photoClickListener: ((KycPhoto, ivPhoto: ImageView) -> Unit)? = null
    var deleteClickListener: ((KycPhoto) -> Unit)? = null
    var reloadClickListener: ((KycPhoto) -> Unit)? = null

    init {
        // Sets the list to full width and wraps its height to the rows.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL
    }

    /**
     * Rebuilds the list from scratch. An empty list hides the whole view, and a non-empty one
     * makes it visible again.
     */
    fun setPhotos(photos: ArrayList<KycPhoto>) {
        removeAllViews()
        viewHash.clear()
        if (photos.isEmpty()) {
            gone()
            return
        }
        visible()
        photos.forEachIndexed { index, kycPhoto ->
            val lastItem = !showDivider || index == photos.lastIndex
            createPhotoView(kycPhoto)
            updatePhoto(kycPhoto, lastItem)
        }
    }

    /**
     * A photo that already has a row is only refreshed in place, with its divider left as it was.
     */
    fun addPhoto(kycPhoto: KycPhoto) {
        val photoView = viewHash[kycPhoto]
        if (photoView != null) {
            updatePhoto(kycPhoto)
            return
        }
        // The current last row gains its divider, because the new row becomes the last. With no
        // children, getChildAt(-1) returns null and nothing changes.
        getChildAt(childCount - 1)?.findViewById<View>(R.id.border)?.visible() //update last border
        if (childCount == 0) {
            visible()
        }
        createPhotoView(kycPhoto)
        updatePhoto(kycPhoto, true)
    }

    /**
     * A photo without a row is ignored.
     */
    fun deletePhoto(kycPhoto: KycPhoto) {
        val photoView = viewHash[kycPhoto]
        if (photoView != null) {
            // Assumes the removed row is the last child, so the row before it (childCount - 2)
            // loses its divider. The entry is also removed from viewHash.
            getChildAt(childCount - 2)?.findViewById<View>(R.id.border)?.gone() //update last border
            removeView(photoView)
            viewHash.remove(kycPhoto)
        }
    }

    /**
     * Refreshes an existing row's texts, colours, progress overlay and thumbnail. Photos without a
     * row are ignored. hideDivider only ever hides the divider and never shows it again.
     */
    fun updatePhoto(kycPhoto: KycPhoto, hideDivider: Boolean = false) {
        val photoView = viewHash[kycPhoto]
        if (photoView != null) {

            photoView.findViewById<TextView>(R.id.tvFileName).text = kycPhoto.name
            if (kycPhoto.progress) {
                // The first matching flag wins, so a photo marked both for deleting and uploading
                // shows "deleting".
                val descriptionId = when {
                    kycPhoto.isDelete -> R.string.deleting
                    kycPhoto.isUpload -> R.string.uploading
                    kycPhoto.isDownload -> R.string.downloading
                    else -> R.string.loading
                }
                photoView.findViewById<TextView>(R.id.tvFileDescription).setText(descriptionId)
                photoView.findViewById<FrameLayout>(R.id.progress).visible()
            } else {
                // When not in progress, the size is shown with an "Mb" suffix, for example 2
                // becomes "2 Mb".
                photoView.findViewById<TextView>(R.id.tvFileDescription).text = "${kycPhoto.size} Mb"
                photoView.findViewById<FrameLayout>(R.id.progress).gone()
            }

            if (hideDivider) {
                photoView.findViewById<View>(R.id.border).gone()
            }

            // The error branch overwrites the name and description set above. It also shows the
            // divider and tints it red, even on a row whose divider was just hidden.
            if (kycPhoto.error) {
                photoView.findViewById<AppCompatImageView>(R.id.btnReload).visible()
                photoView.findViewById<View>(R.id.border).visible()

                val descriptionId = when {
                    kycPhoto.isDelete -> R.string.delete_failed
                    kycPhoto.isUpload -> R.string.upload_failed
                    kycPhoto.isDownload -> R.string.download_failed
                    else -> R.string.error
                }
                photoView.findViewById<TextView>(R.id.tvFileName).text = context.getString(descriptionId)
                photoView.findViewById<TextView>(R.id.tvFileDescription).text = context.getString(R.string.try_again)

                val errorColor = context.color(R.color.red)
                photoView.findViewById<View>(R.id.border).setBackgroundColor(errorColor)
                photoView.findViewById<TextView>(R.id.tvFileName).setTextColor(errorColor)
                photoView.findViewById<TextView>(R.id.tvFileDescription).setTextColor(errorColor)
            } else {
                photoView.findViewById<AppCompatImageView>(R.id.btnReload).gone()

                photoView.findViewById<View>(R.id.border).setBackgroundColor(context.color(R.color.border))
                photoView.findViewById<TextView>(R.id.tvFileName).setTextColor(context.color(R.color.textHeader))
                photoView.findViewById<TextView>(R.id.tvFileDescription).setTextColor(context.color(R.color.textPrimary_50))
            }

            val ivPhoto = photoView.findViewById<AppCompatImageView>(R.id.ivPhoto)
            setPhotoPreview(ivPhoto, kycPhoto.file)
        }
    }

    /**
     * Inflates a row without attaching it, wires its listeners, then appends it and records it in
     * viewHash. The listeners capture this kycPhoto instance.
     */
    private fun createPhotoView(kycPhoto: KycPhoto) {
        val photoView = LayoutInflater.from(context)
            .inflate(R.layout.item_kyc_photo, this, false)

        //set transition name
        val ivPhoto = photoView.findViewById<AppCompatImageView>(R.id.ivPhoto)
        // The uploaded name is preferred as the transition name, and the local name is used when
        // the uploaded name is empty.
        val transitionName = kycPhoto.uploadedName.ifEmpty { kycPhoto.name }
        ViewCompat.setTransitionName(ivPhoto, transitionName)

        if (showDeleteButton) {
            photoView.findViewById<AppCompatImageView>(R.id.btnDelete).setOnClickListener {
                deleteClickListener?.invoke(kycPhoto)
            }
        } else {
            photoView.findViewById<AppCompatImageView>(R.id.btnDelete).gone()
        }
        photoView.setOnClickListener {
            // Taps on the row are ignored while this photo shows an error or is in progress.
            if (!kycPhoto.error && !kycPhoto.progress) {
                photoClickListener?.invoke(kycPhoto, photoView.findViewById<AppCompatImageView>(R.id.ivPhoto))
            }
        }
        photoView.findViewById<AppCompatImageView>(R.id.btnReload).setOnClickListener {
            reloadClickListener?.invoke(kycPhoto)
        }

        addView(photoView)
        viewHash[kycPhoto] = photoView
    }

    /**
     * A null file shows the placeholder icon. Otherwise Glide decodes a 48dp by 48dp preview from
     * the file.
     */
    private fun setPhotoPreview(ivPhoto: ImageView, file: File?) {
        if (file == null) {
            setPhotoPlaceholder(ivPhoto)
            return
        }

        // Because both listener methods return true, Glide does not put the result into the target
        // itself. onResourceReady therefore sets the drawable by hand.
        Glide.with(this)
            .load(file)
            .override(dip(48), dip(48))
            .centerInside()
            .encodeQuality(30)
            .addListener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    error: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    firstResource: Boolean,
                ): Boolean {
                    setPhotoPreview(ivPhoto, file) //loop loading till load completed successfully
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    firstResource: Boolean,
                ): Boolean {
                    // The dark rounded background is applied only once a preview has loaded.
                    ivPhoto.setImageDrawable(resource)
                    ivPhoto.setBackgroundResource(R.drawable.bg_background_dark_r4)
                    return true
                }
            })
            .into(ivPhoto)
    }

    /**
     * Shows the generic file icon centred and unscaled on the same dark background used for loaded
     * previews.
     */
    private fun setPhotoPlaceholder(ivPhoto: ImageView) {
        ivPhoto.setBackgroundResource(R.drawable.bg_background_dark_r4)
        ivPhoto.setImageResource(R.drawable.ic_file)
        ivPhoto.scaleType = ImageView.ScaleType.CENTER
    }
}
