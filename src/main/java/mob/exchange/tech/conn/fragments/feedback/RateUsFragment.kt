/*
 * Shows a non-cancelable five-star rating dialog that sends the user to the store listing or a
 * support page, or lets them postpone or turn off the prompt. Tapping a star calls changeUi, which
 * restyles the two action buttons, swaps the hint text and fills, animates and dims the stars, in
 * that order. Each exit button sends an analytics event, writes flags or counters to the injected
 * PreferencesManager and then dismisses. The rating step and the ask-later step share one layout
 * and are switched by visibility.
 */
package mob.exchange.tech.conn.fragments.feedback

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.prefs.PreferencesManager
import mob.exchange.tech.conn.utils.AnalyticsManager

import org.koin.android.ext.android.inject

class RateUsFragment : DialogFragment() {

    companion object {
        const val SHOW_DELAY = 60_000L
        const val TAG = "rate_us"
    }

    /**
     * Holds the press animation for the stars; one instance is built per fragment, and every
     * filled star is given the same AnimationSet.
     */
    inner class RateUsAnimationHelper {
        /**
         * The set scales a star from 1.0 to 1.1 about its centre over 100 ms, then back from 1.1
         * to 1.0 over the next 100 ms because of the offset, so one press lasts 200 ms.
         */
        val starPressAnimation = AnimationSet(true).apply {
            addAnimation(
                ScaleAnimation(
                    1.0f, 1.1f, 1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                ).apply {
                    duration = 100
                }
            )
            addAnimation(
                ScaleAnimation(
                    1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                ).apply {
                    duration = 100
                    startOffset = 100
                }
            )
            // With fillAfter false, the star returns to its normal size when the animation ends
            // instead of holding the last frame.
            fillAfter = false
            interpolator = LinearInterpolator()
        }
    }

    /**
     * The ordinal (0 to 4) is used as an index into the star list in fillStars, so this order must
     * match the order of the star views there.
     */
    enum class RateSystem {
        ONE_STAR, TWO_STARS, THREE_STARS, FOUR_STARS, FIVE_STARS
    }

    /**
     * This is resolved lazily through Koin on first access, which is in onViewCreated.
     */
    private val prefs by inject<PreferencesManager>()
    private val animationHelper = RateUsAnimationHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme argument of 0 keeps the default dialog theme and only removes the title.
        setStyle(STYLE_NO_TITLE, 0)

        // onCreate runs again when the fragment is recreated, so this event can be sent more than
        // once for one dialog.
        AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsShow)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rate_us, container, false)
    }

    override fun onStart() {
        super.onStart()

        // This is set in onStart because the dialog window exists by then. It makes the dialog
        // full width and only as tall as its content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The first-show flag is cleared as soon as the view exists, whatever button the user
        // picks later.
        prefs.setFirstRateUsShow(false)
        // The back key and touches outside the dialog no longer close it, so one of the buttons
        // below is the only way out.
        isCancelable = false

        requireView().findViewById<AppCompatImageView>(R.id.one).setOnClickListener {
            changeUi(RateSystem.ONE_STAR)
        }

        requireView().findViewById<AppCompatImageView>(R.id.two).setOnClickListener {
            changeUi(RateSystem.TWO_STARS)
        }

        requireView().findViewById<AppCompatImageView>(R.id.three).setOnClickListener {
            changeUi(RateSystem.THREE_STARS)
        }

        requireView().findViewById<AppCompatImageView>(R.id.four).setOnClickListener {
            changeUi(RateSystem.FOUR_STARS)
        }

        requireView().findViewById<AppCompatImageView>(R.id.five).setOnClickListener {
            changeUi(RateSystem.FIVE_STARS)
        }

        // The preference is written before the store is opened, so it is already saved if the
        // launch throws and dismiss is never reached.
        requireView().findViewById<AppCompatTextView>(R.id.rate).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsGooglePlay)

            prefs.setShouldShowRateUs(false)
            openGooglePlayStore()

            dismiss()
        }

        requireView().findViewById<AppCompatTextView>(R.id.report).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsFeedback)

            prefs.setShouldShowRateUs(false)
            openSupport()

            dismiss()
        }

        // This close button does not dismiss the dialog. It swaps the rating step for the
        // ask-later step.
        requireView().findViewById<AppCompatImageView>(R.id.close_rate_step).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.rate_step).isVisible = false
            requireView().findViewById<ConstraintLayout>(R.id.ask_later_step).isVisible = true
        }

        // Closing the second step counts as "ask later". It stores the current time and resets the
        // session counter to 0 but leaves shouldShowRateUs on.
        requireView().findViewById<AppCompatImageView>(R.id.close_later_step).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsAskLater)

            prefs.setFirstRateUsShow(false)
            prefs.setRateUsLastAppearanceTime(System.currentTimeMillis())
            prefs.setSessionCountAfterLastRateUs(0)
            dismiss()
        }

        // This does the same work as close_later_step; change both together.
        requireView().findViewById<AppCompatTextView>(R.id.ask_later).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsAskLater)

            prefs.setFirstRateUsShow(false)
            prefs.setRateUsLastAppearanceTime(System.currentTimeMillis())
            prefs.setSessionCountAfterLastRateUs(0)
            dismiss()
        }

        // Unlike ask-later, this only turns the prompt off and records no time or session count.
        requireView().findViewById<AppCompatTextView>(R.id.never_ask).setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.RateUsNeverAsk)

            prefs.setShouldShowRateUs(false)
            dismiss()
        }
    }

    /**
     * Each tap restyles the whole dialog from scratch, so tapping a different star simply
     * overwrites the earlier choice.
     */
    private fun changeUi(rate: RateSystem) {
        toggleButtonVisibility(rate)
        changeFeedbackHint(rate)
        fillStars(rate)
    }

    private fun toggleButtonVisibility(stars: RateSystem) {
        // Both buttons are made visible on every star tap, so they show from the first rating on.
        requireView().findViewById<AppCompatTextView>(R.id.rate).isVisible = true
        requireView().findViewById<AppCompatTextView>(R.id.report).isVisible = true

        // For 1 to 3 stars the report button gets the accent style and rate gets the plain style.
        // For 4 stars the styles swap. For 5 stars rate gets the bg_google_play background
        // instead.
        when (stars) {
            RateSystem.ONE_STAR,
            RateSystem.TWO_STARS,
            RateSystem.THREE_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.rate).background =
                    requireContext().getDrawable(R.drawable.bg_ask_later)
                requireView().findViewById<AppCompatTextView>(R.id.rate).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.textHeader)
                )

                requireView().findViewById<AppCompatTextView>(R.id.report).background =
                    requireContext().getDrawable(R.drawable.bg_leave_feedback)
                requireView().findViewById<AppCompatTextView>(R.id.report).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.textAccent)
                )
            }
            RateSystem.FOUR_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.rate).background =
                    requireContext().getDrawable(R.drawable.bg_leave_feedback)
                requireView().findViewById<AppCompatTextView>(R.id.rate).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.textAccent)
                )

                requireView().findViewById<AppCompatTextView>(R.id.report).background =
                    requireContext().getDrawable(R.drawable.bg_ask_later)
                requireView().findViewById<AppCompatTextView>(R.id.report).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.textHeader)
                )
            }
            RateSystem.FIVE_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.rate).background =
                    requireContext().getDrawable(R.drawable.bg_google_play)
                requireView().findViewById<AppCompatTextView>(R.id.rate).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.textAccent)
                )

                requireView().findViewById<AppCompatTextView>(R.id.report).background =
                    requireContext().getDrawable(R.drawable.bg_ask_later)
                requireView().findViewById<AppCompatTextView>(R.id.report).setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.textHeader)
                )
            }
        }
    }

    /**
     * Each rating has its own hint string. Only five stars uses the highlight colour; the other
     * four use primary.
     */
    private fun changeFeedbackHint(stars: RateSystem) {
        when (stars) {
            RateSystem.ONE_STAR -> {
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).text =
                    requireContext().getString(R.string.rate_hint_one)
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.primary
                    )
                )
            }
            RateSystem.TWO_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).text =
                    requireContext().getString(R.string.rate_hint_two)
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.primary
                    )
                )
            }
            RateSystem.THREE_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).text =
                    requireContext().getString(R.string.rate_hint_three)
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.primary
                    )
                )
            }
            RateSystem.FOUR_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).text =
                    requireContext().getString(R.string.rate_hint_four)
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.primary
                    )
                )
            }
            RateSystem.FIVE_STARS -> {
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).text =
                    requireContext().getString(R.string.rate_hint_five)
                requireView().findViewById<AppCompatTextView>(R.id.feedback_hint).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.highlight
                    )
                )
            }
        }
    }

    private fun fillStars(rate: RateSystem) {
        // The list index equals RateSystem.ordinal, so R.id.one must come first and R.id.five
        // last.
        val views = listOf(
            requireView().findViewById<AppCompatImageView>(R.id.one),
            requireView().findViewById<AppCompatImageView>(R.id.two),
            requireView().findViewById<AppCompatImageView>(R.id.three),
            requireView().findViewById<AppCompatImageView>(R.id.four),
            requireView().findViewById<AppCompatImageView>(R.id.five)
        )

        // Every star is reset first so that picking a lower rating after a higher one clears the
        // stars that were filled before.
        views.forEach {
            it.setImageResource(R.drawable.ic_star_unchecked)
            it.alpha = 1.0f
        }

        // Only a five-star rating uses the gold icon; any other rating fills its stars with the
        // plain checked icon.
        val resId = if (rate == RateSystem.FIVE_STARS) R.drawable.ic_star_gold else R.drawable.ic_star_checked

        // This fills indices 0 through ordinal. For example, THREE_STARS has ordinal 2, so stars
        // 0, 1 and 2 are filled and each plays the shared press animation.
        if (rate.ordinal >= 0) {
            (0..rate.ordinal).forEach { idx ->
                views[idx].setImageResource(resId)
                views[idx].startAnimation(animationHelper.starPressAnimation)
            }
        }

        // Dim the stars above the selected rating
        for (i in views.size - 1 downTo (rate.ordinal + 1)) {
            // For THREE_STARS this runs i = 4, 3 and dims two stars. For FIVE_STARS the range 4
            // downTo 5 is empty, so no star is dimmed.
            views[i].alpha = 0.5f
        }
    }

    /**
     * The address comes from a string resource. The flags keep the opened page out of the back
     * stack once the user leaves it and start it as a separate document task.
     */
    private fun openSupport() {
        val uri = Uri.parse(getString(R.string.url_support_generated))

        startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
        })
    }

    /**
     * The market URI is built from this app's own package name, so the store opens on this app's
     * listing.
     */
    private fun openGooglePlayStore() {
        val uri = Uri.parse("market://details?id=" + requireContext().packageName)

        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
        }

        // If no app handles the market scheme, the web store address is built from the same
        // package id, and the fallback intent carries none of the flags above.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No market app installed, fall back to the web store page
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + requireContext().packageName))
            )
        }
    }
}
