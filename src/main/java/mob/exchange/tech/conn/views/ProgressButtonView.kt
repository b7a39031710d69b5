/*
 * Inflates a button and a progress bar, and keeps the wanted text and enabled state apart from
 * what the button shows. While the progress bar is visible, the button is blank and disabled.
 * During that time, setText and setButtonIsEnable only record their values, and setProgress(false)
 * puts them back.
 */
package mob.exchange.tech.conn.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.isVisible
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * A button that shows a spinner instead of its text while its action runs; it takes no taps
 * meanwhile. Its text may be given in the layout as android:text.
 */
class ProgressButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val button: Button
    private val progressBar: ProgressBar
    private var text: String = ""
    /**
     * The enabled state to return to when progress ends.
     */
    private var isButtonEnabled = true

    init {
        View.inflate(context, R.layout.view_progress_button, this)
        button = findViewById(R.id.pbv_button)
        progressBar = findViewById(R.id.pbv_progress)
        progressBar.gone()
        // The text may come from the layout, as android:text.
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).apply {
            // Index 0 is android:text, the only attribute asked for; without it the text is empty.
            setText(getString(0) ?: "")
            recycle()
        }
    }

    fun setText(text: String) {
        this.text = text
        if (!getProgress()) button.text = text
    }

    fun setOnButtonClicked(action: (() -> Unit)?) {
        // A later call replaces this listener; a null action makes taps do nothing.
        button.setOnClickListener { if (!getProgress()) action?.invoke() }
    }

    /**
     * Progress is read from the spinner's visibility; there is no separate flag.
     */
    fun getProgress(): Boolean = progressBar.isVisible()

    fun setProgress(progress: Boolean) {
        if (progress) {
            progressBar.visible()
            button.text = ""
            button.isEnabled = false
        } else {
            progressBar.gone()
            button.text = text
            // Goes back to the last value given to setButtonIsEnable, which is true by default.
            button.isEnabled = isButtonEnabled
        }
    }

    fun setButtonIsEnable(isEnable: Boolean) {
        isButtonEnabled = isEnable
        if (!getProgress()) button.isEnabled = isEnable
    }

    fun setButtonTint(color: Int) {
        ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(color))
    }

    fun setTextColor(color: Int) {
        button.setTextColor(color)
    }
}
