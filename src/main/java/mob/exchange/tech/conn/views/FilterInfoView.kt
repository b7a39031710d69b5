/*
 * Shows a banner summarising the active date filter, with tap and reset actions. setFilter shows
 * it with a fade-and-slide-in animation and writes the period label for a non-zero date. For date
 * 0 it plays the reverse animation and sets the view gone when that ends. Taps on the banner go to
 * clickListener, and the reset icon clears the filter before calling onCloseClicked.
 */
package mob.exchange.tech.conn.views

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.reports.FilterData
import mob.exchange.tech.conn.utils.Formatter
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class FilterInfoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Indexed directly by FilterData.date, so the order must match the date codes and the date
     * must stay within 0..4.
     */
    private val filterDates = arrayOf(
            context.getString(R.string.all),
            context.getString(R.string.today),
            context.getString(R.string.yesterday),
            context.getString(R.string.one_week),
            context.getString(R.string.custom)
    )
    /**
     * Built on first use, and the same two animator sets are then reused for every show and hide.
     */
    private val animationHelper by lazy { AnimationHelper(this) }

    var clickListener: FilterInfoClickListener? = null

    init {
        // Inflates the child layout into this view itself, which the findViewById calls rely on.
        View.inflate(context, R.layout.layout_filter_info, this)
        // Starts hidden until setFilter receives a non-zero date.
        gone()
        setOnClickListener {
            clickListener?.onViewClicked()
        }
        findViewById<AppCompatImageView>(R.id.reset_filter).setOnClickListener {
            reset()
            clickListener?.onCloseClicked()
        }
    }

    fun setFilter(filterData: FilterData) {
        if (filterData.date != 0) {
            visible()
            with(animationHelper) {
                playShowAnimation { visible() }
            }
            val dateText = filterDates[filterData.date]
            // Codes 1 and 2 show only the start date, and codes 3 and 4 show a start-end range.
            // For example, date 3 gives the one_week label, a colon, then the two formatted dates
            // joined by a dash. Any other code leaves nothing after the colon.
            val optionalPeriod = when (filterData.date) {
                1, 2 -> {
                    Formatter.dateFormatForFilter.format(filterData.startDate)
                }
                3, 4 -> {
                    "${Formatter.dateFormatForFilter.format(filterData.startDate)} - ${Formatter.dateFormatForFilter.format(filterData.endDate)}"
                }
                else -> ""
            }
            findViewById<AppCompatTextView>(R.id.filter_data).text = "$dateText: $optionalPeriod"

        } else {
            // Hides only when shown, so resetting an already hidden banner does not replay the
            // hide animation.
            if (visibility == View.VISIBLE) {
                with(animationHelper) {
                    playHideAnimation { gone() }
                }
            }
        }
    }


    fun reset() = setFilter(FilterData())

    interface FilterInfoClickListener {
        fun onCloseClicked()
        fun onViewClicked()
    }

    inner class AnimationHelper(view: View) {
        private val fadeOutAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f)
        private val fadeInAnimation = ObjectAnimator.ofFloat(view, View.ALPHA, 1.0f)
        /**
         * Each animator gives only an end value, so it starts from the view's current alpha or
         * translation. Hiding slides the view 40 pixels down as it fades, and showing returns both
         * to rest.
         */
        private val slideDownAnimation = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, VERTICAL_SHIFT)
        private val slideUpAnimation = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f)
        private val hideInterpolator = DecelerateInterpolator()
        private val showInterpolator = AccelerateInterpolator()


        private val showAnimation = AnimatorSet().apply {
            playTogether(fadeInAnimation, slideUpAnimation)
            duration = ANIMATION_DURATION
            interpolator = showInterpolator
        }

        private val hideAnimation = AnimatorSet().apply {
            playTogether(fadeOutAnimation, slideDownAnimation)
            duration = ANIMATION_DURATION
            interpolator = hideInterpolator
        }

        fun playShowAnimation(startAction: () -> Unit) {
           showAnimation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {}

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationStart(animator: Animator) {
                    startAction()
                }

                override fun onAnimationRepeat(animator: Animator) {}
            })
            showAnimation.start()
        }

        /**
         * endAction waits for the set to end, so the view stays laid out while it fades and slides
         * away.
         */
        fun playHideAnimation(endAction: () -> Unit) {
            hideAnimation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    endAction()
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationStart(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            })
            hideAnimation.start()
        }
    }

    companion object {
        /**
         * Milliseconds for both sets; VERTICAL_SHIFT is in pixels because TRANSLATION_Y takes
         * pixels.
         */
        private const val ANIMATION_DURATION = 200L
        private const val VERTICAL_SHIFT = 40F
    }
}
