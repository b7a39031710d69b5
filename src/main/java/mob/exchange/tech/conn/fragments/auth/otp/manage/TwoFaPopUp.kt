/*
 * Shows a bottom-sheet dialog with a title, a description, one text input and a progress action
 * button, and reports what the user does through callbacks. getInstance either returns the
 * fragment already registered under a tag or builds a new one whose arguments carry the four
 * strings, and lazy properties read those strings back. Once show has created the view, callers
 * drive the dialog through isError, isProgress and text. Each of these looks up views with
 * requireView, so they only work while the view exists. Typing reaches the caller through
 * onTextChanged, pressing Done, pressing Enter or tapping the button through onAction, and
 * dismissal through onDismiss.
 */
package mob.exchange.tech.conn.fragments.auth.otp.manage

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.EditTextChangedListener
import mob.exchange.tech.conn.utils.extensions.setState
import mob.exchange.tech.conn.views.ProgressButtonView
import mob.exchange.tech.conn.views.edit_text.EditTextWithBackPressedCallback

class TwoFaPopUp: BottomSheetDialogFragment() {

    companion object {

        private const val TAG_KEY = "tagKey"
        private const val TITLE_KEY = "titleKey"
        private const val DESCRIPTION_KEY = "descriptionKey"
        private const val ACTION_KEY = "actionKey"

        /**
         * Reuses a TwoFaPopUp already in fragmentManager under tag. In that case title,
         * description and actionText are ignored, and the existing instance keeps its old
         * arguments.
         */
        fun getInstance(
            fragmentManager: FragmentManager,
            tag: String,
            title: String,
            description: String,
            actionText: String
        ): TwoFaPopUp = fragmentManager.findFragmentByTag(tag) as? TwoFaPopUp
            ?: getInstance(tag, title, description, actionText)

        private fun getInstance(tag: String, title: String, description: String, actionText: String) =
            TwoFaPopUp().apply {
                arguments =  Bundle().apply {
                    putString(TAG_KEY, tag)
                    putString(TITLE_KEY, title)
                    putString(DESCRIPTION_KEY, description)
                    putString(ACTION_KEY, actionText)
                }
            }
    }

    /**
     * Each argument is read once, on first access, and falls back to an empty string when the
     * arguments or the key are missing.
     */
    private val dialogTag: String by lazy {
        arguments?.getString(TAG_KEY) ?: ""
    }

    private val title: String by lazy {
        arguments?.getString(TITLE_KEY) ?: ""
    }

    private val description: String by lazy {
        arguments?.getString(DESCRIPTION_KEY) ?: ""
    }


    private val actionText: String by lazy {
        arguments?.getString(ACTION_KEY) ?: ""
    }

    /**
     * The input's selected flag encodes the error state: selected means no error. If the input
     * cannot be found, the getter reports false. Setting true also clears the typed text.
     */
    var isError: Boolean
        get() = !(requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.isSelected ?: true)
        set(extraError) {
            if (extraError) {
                requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.setText("")
            }
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.isSelected = !extraError
        }

    /**
     * Mirrors the action button's progress flag, and reads false when the button cannot be found.
     */
    var isProgress: Boolean
        get() = requireView().findViewById<ProgressButtonView>(R.id.popup_action)?.getProgress() ?: false
        set(progress) {
            requireView().findViewById<ProgressButtonView>(R.id.popup_action)?.setProgress(progress)
        }

    var text: String
        get() = requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.text.toString()
        set(value) {
            // Detach the listener so setting text programmatically doesn't trigger the callbacks
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.removeTextChangedListener(textListener)
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.setText(value)
            // Moves the cursor to the end before the listener is reattached; for example, the
            // value "123456" puts the selection at index 6.
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.setSelection(value.length)
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)?.addTextChangedListener(textListener)
        }

    var onTextChanged: ((String) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null
    var onAction: ((String) -> Unit)? = null

    /**
     * Any edit clears the error state and enables the button only for non-empty text, so ""
     * disables it. It then forwards the full current text rather than the change.
     */
    private val textListener = EditTextChangedListener {
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).isSelected = true
        requireView().findViewById<ProgressButtonView>(R.id.popup_action).setButtonIsEnable(it.isNotEmpty())
        onTextChanged?.invoke(requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).text.toString())
    }

    /**
     * Returns at once when the fragment is already added, which avoids a second show transaction.
     * showNow commits the transaction synchronously.
     */
    fun show(manager: FragmentManager) {
        if (isAdded)
            return
        super.showNow(manager, dialogTag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the BSDialogStyle theme. setStyle has to run before the dialog is created, which
        // is why it is called in onCreate.
        setStyle(STYLE_NORMAL, R.style.BSDialogStyle)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<AppCompatTextView>(R.id.popup_title).text = title
        requireView().findViewById<AppCompatTextView>(R.id.popup_description).text = description
        // The input starts in the no-error state.
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).isSelected = true
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).addTextChangedListener(textListener)
        // Done, or an Enter key-down, submits the current text. Returning false lets the editor
        // keep its default handling of the action.
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || event?.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).isSelected = true
                onAction?.invoke(requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).text?.toString() ?: "")
            }
            return@setOnEditorActionListener false
        }
        // The input's back-press hook closes the dialog through dismiss, which also hides the
        // keyboard.
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).onBackPressed = {
            dismiss()
        }
        requireView().findViewById<ProgressButtonView>(R.id.popup_action).setText(actionText)
        // The button stays disabled until textListener sees non-empty text.
        requireView().findViewById<ProgressButtonView>(R.id.popup_action).setButtonIsEnable(false)
        requireView().findViewById<ProgressButtonView>(R.id.popup_action).setOnButtonClicked {
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).isSelected = true
            onAction?.invoke(requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).text?.toString() ?: "")
        }

        // Taps outside do not close the sheet, and once the sheet is shown it is put into the
        // expanded state.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setOnShowListener {
            setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_2fa_popup, container, false)
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).requestFocus()
        // The keyboard request is posted to the input's message queue, so it runs after the focus
        // request instead of within the same call.
        requireView()
            .findViewById<EditTextWithBackPressedCallback>(R.id.popup_input)
            .post {
                (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
                    requireView().findViewById(R.id.popup_input), InputMethodManager.SHOW_FORCED
                )
            }
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    /**
     * Resets the input, the error state and the progress so the instance can be shown again.
     * Because textListener stays attached, clearing the text fires it: onTextChanged receives ""
     * and the button is disabled before onDismiss runs.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).setText("")
        requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).isSelected = true
        requireView().findViewById<ProgressButtonView>(R.id.popup_action).setProgress(false)
        onDismiss?.invoke()
    }

    /**
     * Both show overrides ignore the passed tag and use dialogTag, so a tag lookup in getInstance
     * finds this instance.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        super.showNow(manager, dialogTag)
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        super.showNow(manager, dialogTag)
    }

    override fun dismiss() {
        // Skips when the fragment is not added. The keyboard is hidden before super.dismiss
        // because hideKeyboard needs requireView.
        if (isAdded.not()) return
        hideKeyboard()
        super.dismiss()
    }

    /**
     * Closes the soft keyboard using the input's window token.
     */
    private fun hideKeyboard() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            requireView().findViewById<EditTextWithBackPressedCallback>(R.id.popup_input).windowToken, 0
        )
    }
}
