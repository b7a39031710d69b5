/*
 * A vertical LinearLayout that inflates the resend-email layout and, during init, fills its title,
 * description, footer, resend visibility and steps-or-single-text mode from styled attributes.
 * Setters on the public properties show or hide the child views as they are assigned, and
 * assigning email rebuilds the highlighted description from the stored description text. A
 * non-empty countdown text blocks resend clicks and changes the resend label's color. The footer
 * ends in a clickable support link that calls onSupportClick and then opens the support form,
 * while setSteps adds bulleted TextViews to the steps container.
 */
package mob.exchange.tech.conn.fragments.auth.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import kotlinx.android.synthetic.main.view_resend_email.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.SharedActions
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible

class ResendEmailView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Both callbacks are optional and are skipped when null; onResend fires only while no
     * countdown text is shown.
     */
    var onResend: (() -> Unit)? = null
    var onSupportClick: (() -> Unit)? = null

    var resendIsVisible: Boolean = false
        set(value) {
            field = value
            if (value) {
                btnResend.visible()
            } else {
                btnResend.gone()
            }
        }

    var resendProgress: Boolean = false
        set(value) {
            field = value
            if (value) {
                progressResend.visible()
            } else {
                progressResend.gone()
            }
        }

    /**
     * Keeps the styled description so that later email assignments can rebuild the whole sentence
     * with it.
     */
    private var description: String = ""

    var email: String = ""
        set(value) {
            field = value
            // Init passed null here, so the placeholder "your email" stays highlighted until this
            // property is assigned.
            setDescription(value, description)
        }

    var stepsIsVisible: Boolean = true
        set(value) {
            field = value
            toggleStepsVisibility(value)
        }

    /**
     * The getter reads the countdown view's current text, so an empty result means no countdown is
     * running.
     */
    var countDownText: String
        get() {
            return countDown?.text?.toString() ?: ""
        }
        set(value) {
            // Empty text means the wait is over: the countdown is hidden and the label turns
            // primary, while a running countdown gives it textPrimary.
            if (value.isEmpty()) {
                countDown.gone()
                tvResend.setTextColor(context.color(R.color.primary))
            } else {
                countDown.visible()
                tvResend.setTextColor(context.color(R.color.textPrimary))
            }
            countDown.text = value
        }

    init {
        View.inflate(context, R.layout.view_resend_email, this)
        orientation = LinearLayout.VERTICAL
        val attributes =
            context.obtainStyledAttributes(attrs, R.styleable.ResendEmailView, defStyleAttr, 0)
        try {
            // The raw indexes 4, 1, 2 and 0 are positions in the R.styleable.ResendEmailView
            // array.
            setTitle(attributes.getString(4) ?: "")
            description = attributes.getString(1) ?: ""
            // A null email makes setDescription fall back to the placeholder text.
            setDescription(null, description)
            setFooter(attributes.getString(2) ?: "")
            resendIsVisible = attributes.getBoolean(0, false)
            val singleText = attributes.getString(R.styleable.ResendEmailView_resend_single_text)
                ?.takeIf { it.isNotEmpty() } ?: ""
            // A single text replaces the list of steps
            if (singleText.isNotEmpty()) {
                // Assigning the property runs its setter, which also hides the steps title and
                // container.
                stepsIsVisible = false
                tvSingleText.visible()
                tvSingleText.text = singleText
            } else {
                stepsIsVisible = true
                tvSingleText.gone()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        attributes.recycle()

        btnResend.setOnClickListener {
            // A shown countdown means resending is still locked, so the click is ignored.
            if (countDownText.isNotEmpty()) return@setOnClickListener
            onResend?.invoke()
        }
    }

    fun setSteps(textArray: List<String>) {
        // Each step is inserted at its list index, which places the new steps before any existing
        // children; a second call puts its list in front of the first.
        textArray.forEachIndexed { index, s -> stepsContainer.addView(getStepTextView(s), index) }
        stepsContainer
    }

    private fun setTitle(title: String) {
        tvTitle.text = title
    }

    private fun setDescription(email: String?, description: String) {
        val emailText = email ?: "your email"
        val fullDescription =
            context.getString(R.string.resend_email_description, emailText, description)
        // The span covers the first occurrence of the email text, exactly emailText.length
        // characters long.
        val emailIndex = fullDescription.indexOf(emailText)
        val spannable = SpannableString(fullDescription).apply {
            setSpan(ForegroundColorSpan(context.color(R.color.textHeader)),
                emailIndex,
                emailIndex + emailText.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        tvDescription.text = spannable
    }

    private fun setFooter(footer: String) {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onSupportClick?.invoke()
                SharedActions.openSupportForm(context)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The link is drawn without an underline and in the primary color.
                ds.isUnderlineText = false
                ds.color = context.color(R.color.primary)
            }
        }
        // The span starts after this trailing space and stops before the final period; for footer
        // "Need help?" (10 chars), the link starts at index 11.
        val spacedFooter = "$footer "
        val supportText = context.getString(R.string.contact_our_support_team)
        // ClickableSpan only receives taps when LinkMovementMethod is set.
        tvFooter.movementMethod = LinkMovementMethod.getInstance()
        val spannableString = SpannableString("$spacedFooter$supportText.")
        spannableString.setSpan(clickableSpan,
            spacedFooter.length,
            spannableString.length - 1,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        tvFooter.text = spannableString
    }

    private fun toggleStepsVisibility(visible: Boolean) {
        if (visible) {
            tvStepsTitle.visible()
            stepsContainer.visible()
        } else {
            tvStepsTitle.gone()
            stepsContainer.gone()
        }
    }

    private fun getStepTextView(stepText: String): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT).apply {
                // A 12.dip() top margin separates each step from the view above it.
                setMargins(0, 12.dip(), 0, 0)
            }
            text = stepText
            // Adds 4.dip() of extra line spacing and keeps the multiplier at 1.
            setLineSpacing(4.dip().toFloat(), 1f)
            setTextColor(context.color(R.color.textPrimary))
            typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
            // Puts the bullet drawable on the left, 10.dip() away from the text.
            setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.bd_bullet),
                null,
                null,
                null)
            compoundDrawablePadding = 10.dip()
        }
    }
}
