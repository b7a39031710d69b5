/*
 * Builds an email input from an inflated layout that holds a text field, a clear button, a
 * suggestion panel and an error text, and resizes itself between a collapsed, an error and a
 * suggestion height. Typed text goes through textChangeListener, which toggles the suggestion
 * panel and the clear button and then reports to onTextChanged. Showing either panel first hides
 * the other at once, without animation. Animated changes share one currentAnimation slot:
 * expanding grows the height and then fades the panel in, collapsing fades it out and then
 * shrinks. An action given to doOnEndAnimationOrNow runs when such a chain ends.
 */
package mob.exchange.tech.conn.fragments.auth.view.email

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.auth.view.email.suggestion.EmailSuggestionView
import mob.exchange.tech.conn.utils.EditTextChangedListener
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showKeyboard
import mob.exchange.tech.conn.utils.extensions.visible

class EmailView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * When the suggestion view's contains returns true for the new text, the panel is hidden;
     * otherwise it is shown and fed the text through textIsChanged. The clear button shows only
     * for non-empty text, and the outside callback runs last.
     */
    private val textChangeListener = EditTextChangedListener { newText ->
        findViewById<EmailSuggestionView>(R.id.viewSuggestion).let {
            if (it.contains(newText)) setSuggestionVisibility(
                false, withAnimation = true
            )
            else {
                setSuggestionVisibility(
                    true, withAnimation = true
                )
                it.textIsChanged(newText)
            }
        }
        if (newText.isEmpty()) findViewById<AppCompatImageView>(R.id.btnClear).gone()
        else findViewById<AppCompatImageView>(R.id.btnClear).visible()
        onTextChanged?.invoke(newText)
    }

    var onTextChanged: ((String) -> Unit)? = null
    var onTextInputFinished: ((String) -> Unit)? = null

    /**
     * Sizes are dp values passed through dip(); in the layout editor (isInEditMode) the raw
     * numbers are used instead.
     */
    private val heightCollapsed = if (!isInEditMode) 40.dip() else 40
    private val heightWithError = if (!isInEditMode) 64.dip() else 64
    private val heightWithSuggestion = if (!isInEditMode) 80.dip() else 80

    /**
     * Only one animator is tracked at a time: each new step cancels the previous one, so a
     * cancelled chain never reaches its later steps.
     */
    private var currentAnimation: ValueAnimator? = null
    /**
     * Holds at most one pending action, which onEndAnimation runs and then clears.
     */
    private var endAnimationCallback: (() -> Unit)? = null

    /**
     * Starts true, so the first call to setSuggestionVisibility(false) is not skipped by its early
     * return.
     */
    var suggestionIsVisible: Boolean = true
        private set

    var errorIsVisible: Boolean = true
        private set

    init {
        inflate(context, R.layout.view_email, this)
        // Attribute index 0 is the hint and index 1 is the starting suggestion visibility. recycle
        // is called after the catch, so the TypedArray is released even when reading fails.
        context.obtainStyledAttributes(attrs, R.styleable.EmailView, defStyleAttr, 0).run {
            try {
                setHint(getString(0) ?: context.getString(R.string.email))
                setSuggestionVisibility(getBoolean(1, false), )
            } catch (e: Exception) {
                e.printStackTrace()
            }

            recycle()
        }

        setErrorVisibility(false)

        findViewById<AppCompatImageView>(R.id.btnClear).setOnClickListener {
            findViewById<AppCompatEditText>(R.id.etEmail).setText("")
        }
        findViewById<AppCompatImageView>(R.id.btnClear).gone()

        findViewById<AppCompatEditText>(R.id.etEmail).addTextChangedListener(textChangeListener)

        // Only IME_ACTION_NEXT is consumed; returning false leaves every other action to the
        // default editor handling.
        findViewById<AppCompatEditText>(R.id.etEmail).setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_NEXT) false
            else {
                onTextInputFinished?.invoke(findViewById<AppCompatEditText>(R.id.etEmail).text.toString())
                true
            }
        }


        findViewById<AppCompatEditText>(R.id.etEmail).run {
            // Gaining focus opens the suggestions unless the current text is already matched by
            // contains; losing focus always closes them.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && !this@EmailView.findViewById<EmailSuggestionView>(R.id.viewSuggestion).contains(
                        this@EmailView.getText()
                    )
                ) setSuggestionVisibility(true, withAnimation = true)
                else if (!hasFocus) setSuggestionVisibility(false, withAnimation = true)
            }
        }

        findViewById<EmailSuggestionView>(R.id.viewSuggestion).emailIsClicked = { newSuggestion ->
            val text = findViewById<AppCompatEditText>(R.id.etEmail).text ?: ""
            val suggestionStart = text.indexOf("@")
            // Replace everything after '@' with the chosen domain, or append it if there is no '@' yet
            setText(
                if (suggestionStart == -1) "${getText()}@$newSuggestion"
                else text.replaceRange(suggestionStart + 1, text.length, newSuggestion).toString()
            )
            setSuggestionVisibility(false, withAnimation = true)

        }
    }

    /**
     * The listener is detached while the text is set, so text set from code neither toggles the
     * suggestions nor calls onTextChanged. The cursor is moved to the end. The clear button is
     * only ever shown here, so setText("") leaves it as it was.
     */
    fun setText(value: String) {
        findViewById<AppCompatEditText>(R.id.etEmail).run {
            removeTextChangedListener(textChangeListener)
            setText(value)
            setSelection(value.length)
            addTextChangedListener(textChangeListener)
            if (value.isNotEmpty()) this@EmailView.findViewById<AppCompatImageView>(R.id.btnClear).visible()
        }
    }

    fun getText(): String = findViewById<AppCompatEditText>(R.id.etEmail).text.toString()

    fun setHint(value: String) {
        findViewById<AppCompatEditText>(R.id.etEmail).hint = value
    }

    fun getHint(): String = findViewById<AppCompatEditText>(R.id.etEmail).hint.toString()

    /**
     * Returns false when no animator has been created yet.
     */
    fun isAnimatedNow() = currentAnimation?.isRunning ?: false

    /**
     * Any earlier pending action is dropped first. While an animation runs, the action waits for
     * onEndAnimation, which only the last step of an expand or collapse chain calls.
     */
    fun doOnEndAnimationOrNow(action: () -> Unit) {
        endAnimationCallback = null

        if (isAnimatedNow()) endAnimationCallback = action
        else action.invoke()
    }

    fun cancelEndAnimationTask() {
        endAnimationCallback = null
    }

    fun showKeyboard() {
        findViewById<AppCompatEditText>(R.id.etEmail).showKeyboard()
    }

    fun hideKeyboard() {
        findViewById<AppCompatEditText>(R.id.etEmail).hideKeyboard()
    }

    /**
     * A repeated state returns at once. A visible error is dropped at once, with the running
     * animation cancelled, before the suggestion change is applied.
     */
    fun setSuggestionVisibility(shown: Boolean, withAnimation: Boolean = false) {
        if (shown == suggestionIsVisible) return
        suggestionIsVisible = shown

        if (errorIsVisible) {
            errorIsVisible = false
            currentAnimation?.cancel()

            // The field is kept selected whenever no error shows and unselected while one does.
            findViewById<AppCompatEditText>(R.id.etEmail).isSelected = true
            findViewById<TextView>(R.id.tvEmailError).gone()

        }

        if (withAnimation) startSuggestionAnimation(shown)
        else {
            if (shown) {
                changeHeight(heightWithSuggestion)
                findViewById<EmailSuggestionView>(R.id.viewSuggestion).visible()
            } else {
                changeHeight(heightCollapsed)
                findViewById<EmailSuggestionView>(R.id.viewSuggestion).gone()
            }
        }
    }

    /**
     * Mirrors setSuggestionVisibility: a visible suggestion panel is hidden at once before the
     * error state changes.
     */
    fun setErrorVisibility(shown: Boolean, withAnimation: Boolean = false) {
        if (shown == errorIsVisible) return
        errorIsVisible = shown

        if (suggestionIsVisible) {
            suggestionIsVisible = false
            currentAnimation?.cancel()
            findViewById<EmailSuggestionView>(R.id.viewSuggestion).gone()

        }

        if (withAnimation) startErrorAnimation(shown)
        else {
            if (shown) {
                changeHeight(heightWithError)
                findViewById<TextView>(R.id.tvEmailError).visible()
                findViewById<AppCompatEditText>(R.id.etEmail).isSelected = false
            } else {
                changeHeight(heightCollapsed)
                findViewById<TextView>(R.id.tvEmailError).gone()
                findViewById<AppCompatEditText>(R.id.etEmail).isSelected = true
            }
        }
    }

    /**
     * heightWithSuggestion is the end height when expanding and the start height when collapsing.
     */
    private fun startSuggestionAnimation(shown: Boolean) {
        if (shown) startExpandAnimation(
            findViewById<EmailSuggestionView>(R.id.viewSuggestion), heightWithSuggestion
        )
        else startCollapsedAnimation(
            findViewById<EmailSuggestionView>(R.id.viewSuggestion), heightWithSuggestion
        )
    }

    private fun startErrorAnimation(shown: Boolean) {
        // The selected state flips at once, before the animation starts.
        findViewById<AppCompatEditText>(R.id.etEmail).isSelected = !shown

        if (shown) startExpandAnimation(findViewById<TextView>(R.id.tvEmailError), heightWithError)
        else startCollapsedAnimation(findViewById<TextView>(R.id.tvEmailError), heightWithError)
    }

    private fun startExpandAnimation(visibilityView: View?, endHeight: Int) {
        // The height grows from collapsed to endHeight, and only then is the view made visible and
        // faded from alpha 0 to 1.
        startBoundsAnimation(heightCollapsed, endHeight) {
            visibilityView?.visible()
            startVisibilityAnimation(true, visibilityView) {
                onEndAnimation()
            }
        }
    }

    private fun startCollapsedAnimation(visibilityView: View?, endHeight: Int) {
        // This is the reverse order: the view fades out, is hidden, and then the height shrinks
        // back to collapsed.
        startVisibilityAnimation(false, visibilityView) {
            visibilityView?.gone()
            startBoundsAnimation(endHeight, heightCollapsed) {
                onEndAnimation()
            }
        }
    }

    private fun startBoundsAnimation(
        start: Int, end: Int, onEnd: (Animator) -> Unit = {}
    ) {
        currentAnimation?.cancel()
        val animator = ValueAnimator.ofInt(start, end).apply {
            duration = 250
            addUpdateListener { valueAnimator -> changeHeight(valueAnimator.animatedValue as Int) }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator?) {}
                // Android calls onAnimationEnd after onAnimationCancel too, so this flag keeps a
                // cancelled step from starting the next step of the chain.
                private var cancelled = false
                override fun onAnimationEnd(p0: Animator?) {
                    if (!cancelled) p0?.let { onEnd(p0) }
                }

                override fun onAnimationCancel(p0: Animator?) {
                    cancelled = true
                }
                override fun onAnimationRepeat(p0: Animator?) {}

            })
        }
        animator.start()
        // The animator is stored so that the next step, or isAnimatedNow, can find and cancel it.
        currentAnimation = animator
    }

    private fun startVisibilityAnimation(
        show: Boolean, view: View?, onEnd: (Animator) -> Unit = {}
    ) {
        currentAnimation?.cancel()
        // The animator is stored in the shared slot before it is configured, so isAnimatedNow sees
        // it once start runs.
        currentAnimation = if (show) ValueAnimator.ofFloat(.0f, 1f)
        else ValueAnimator.ofFloat(1f, .0f)

        currentAnimation?.apply {
            duration = 250
            addUpdateListener { valueAnimator -> view?.alpha = valueAnimator.animatedValue as Float }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator?) {}
                private var cancelled = false
                override fun onAnimationEnd(p0: Animator?) {
                    if (!cancelled) p0?.let { onEnd(p0) }
                }

                override fun onAnimationCancel(p0: Animator?) {
                    cancelled = true
                }
                override fun onAnimationRepeat(p0: Animator?) {}
            })
            start()
        }
    }

    private fun onEndAnimation() {
        // The action is cleared after it runs, so each registered action runs at most once.
        endAnimationCallback?.let {
            it.invoke()
            endAnimationCallback = null
        }
    }

    private fun changeHeight(height: Int) {
        // Assigning layoutParams again makes the new height take effect. Before the view has
        // layout params, nothing happens.
        layoutParams?.let {
            it.height = height
            layoutParams = it
        }
    }


}
