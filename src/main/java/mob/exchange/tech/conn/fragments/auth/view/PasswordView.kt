/*
 * A password entry widget that inflates its own layout around a text field and a show/hide button,
 * and forwards the field's events to lambda properties the host assigns. The hint comes from the
 * view's styled attributes, falling back to a string resource. The masking state is read back from
 * the field's inputType, so the button and changePasswordVisibility stay in sync without a
 * separate flag.
 */
package mob.exchange.tech.conn.fragments.auth.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import android.transition.TransitionManager
import kotlinx.android.synthetic.main.view_password.view.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.EditTextChangedListener
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showKeyboard

class PasswordView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var onClickListener: (() -> Unit)? = null
    var onPasswordVisibilityChanged: ((Boolean) -> Unit)? = null
    var onTextChanged: ((String) -> Unit)? = null
    var onTextInputFinished: ((String) -> Unit)? = null
    /**
     * One shared listener instance, so the text setter can detach and reattach exactly this
     * listener.
     */
    private val textChangeListener = EditTextChangedListener {
        onTextChanged?.invoke(text)
    }

    var text: String
        get() = etPassword.text.toString()
        set(value) {
            // Detaching first means a programmatic set does not fire onTextChanged; only user
            // edits reach the callback.
            etPassword.removeTextChangedListener(textChangeListener)
            etPassword.setText(value)
            // Puts the cursor after the new text; an empty value gives position 0.
            etPassword.setSelection(value.length)
            etPassword.addTextChangedListener(textChangeListener)
        }

    var hint: String
        get() = etPassword.hint.toString()
        set(value) {
            etPassword.hint = value
        }

    // The field's selected state marks the normal (non-error) appearance
    var error: Boolean
        get() = !etPassword.isSelected
        set(value) {
            etPassword.isSelected = !value
        }

    init {
        inflate(context, R.layout.view_password, this)
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.PasswordView, defStyleAttr, 0)
        try {
            // Index 0 is the first attribute of the PasswordView styleable; a missing value falls
            // back to the default password hint.
            hint = attributes.getString(0) ?: context.getString(R.string.password)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        attributes.recycle()

        // Sets the field to selected, which is the normal look.
        error = false
        etPassword.addTextChangedListener(textChangeListener)
        etPassword.setOnClickListener {
            onClickListener?.invoke()
        }


        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onTextInputFinished?.invoke(text)
                return@setOnEditorActionListener true
            } else {
                return@setOnEditorActionListener false
            }
        }
        // The field starts masked; callbacks assigned after construction miss this first call.
        changePasswordVisibility(false)
        btnShowPassword.setOnClickListener {
            // 129 equals TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD, the masked type set
            // below, so a masked field becomes visible and any other type becomes masked.
            changePasswordVisibility(etPassword.inputType == 129)
        }
    }

    fun showKeyboard() {
        etPassword.showKeyboard()
    }

    fun hideKeyboard() {
        etPassword.hideKeyboard()
    }

    /**
     * Replaces any earlier focus listener, so only one callback is active at a time.
     */
    fun addFocusChangeListened(onFocusChanged: (hasFocus: Boolean) -> Unit) {
        etPassword.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            onFocusChanged(hasFocus)
        }
    }

    fun removeFocusChangeListener() {
        etPassword.onFocusChangeListener = null
    }


    private fun changePasswordVisibility(visibility: Boolean) {
        // Animates the icon swap and layout change that follow.
        TransitionManager.beginDelayedTransition(this)
        onPasswordVisibilityChanged?.invoke(visibility)
        if (visibility) {
            etPassword.inputType = InputType.TYPE_CLASS_TEXT
            // Skips font loading in the layout editor preview.
            if (!isInEditMode) {
                etPassword.typeface = ResourcesCompat.getFont(context, R.font.roboto)
            }
            btnShowPassword.setImageResource(R.drawable.ic_password_hide)
        } else {
            etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            if (!isInEditMode) {
                etPassword.typeface = ResourcesCompat.getFont(context, R.font.roboto)
            }
            btnShowPassword.setImageResource(R.drawable.ic_password_show)
        }
        // Keeps the cursor at the end of the text after the input type changes, or at 0 if the
        // text is null.
        etPassword.setSelection(etPassword.text?.length ?: 0)
    }
}
