/*
 * A DialogFragment that shows a title, an optional description and one progress-capable action
 * button, configured from string resource ids and options stored in its arguments Bundle. Callers
 * get it through getInstance, which reuses a fragment already registered under the tag or builds
 * one with a fresh Bundle. The lazy properties read that Bundle once, onViewCreated binds the
 * texts and the onAction callback, and onResume sizes the window. Every show path shows
 * synchronously under the tag stored in the arguments, and dismissal runs onDismiss unless
 * dismissWithoutCallback cleared it.
 */
package mob.exchange.tech.conn.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.views.ProgressButtonView

/**
 * Dialog with a title, an optional description and a single action button
 */
class DialogWithOneButton : DialogFragment() {

	private val dialogTag: String by lazy { arguments?.getString(TAG_KEY).orEmpty() }
	private val titleText: String by lazy { getTextFromBundle(TITLE_KEY) }
	private val descriptionText: String by lazy { getTextFromBundle(DESCRIPTION_KEY) }
	private val btnText: String by lazy { getTextFromBundle(BTN_TEXT_KEY) }
	/**
	 * getInt yields 0 when the key is absent, which onResume treats as wrap content.
	 */
	private val dialogWidth: Int by lazy { arguments?.getInt(DIALOG_WIDTH_KEY) ?: 0 }
	/**
	 * A missing key gives false here; the true fallback applies only when there are no arguments
	 * at all.
	 */
	private val cancelOnTouchOutside: Boolean by lazy { arguments?.getBoolean(CANCEL_ON_TOUCH_OUTSIDE_KEY) ?: true }

	var onAction: (() -> Unit)? = null
	var onDismiss: (() -> Unit)? = null
	/**
	 * Goes through requireView, so reading or writing this before the view exists or after it is
	 * destroyed throws.
	 */
	var progress: Boolean
		get() = requireView().findViewById<ProgressButtonView?>(R.id.btn_action)?.getProgress() ?: false
		set(value) {
			requireView().findViewById<ProgressButtonView?>(R.id.btn_action)?.setProgress(value)
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setStyle(STYLE_NO_TITLE, 0)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
		inflater.inflate(R.layout.dialog_with_one_button, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		with(requireView()) {
			findViewById<ImageButton>(R.id.cancel).setOnClickListener { dismiss() }
			findViewById<TextView>(R.id.title).text = titleText
			if (descriptionText.isNotEmpty()) {
				findViewById<TextView>(R.id.description).text = descriptionText
			} else {
				findViewById<TextView>(R.id.description).gone()
			}
			findViewById<ProgressButtonView>(R.id.btn_action).setText(btnText)
		}
		dialog?.setCanceledOnTouchOutside(cancelOnTouchOutside)
		// onAction is read once at this point, so a callback assigned after the view is created
		// never reaches the button.
		requireView().findViewById<ProgressButtonView>(R.id.btn_action).setOnButtonClicked(onAction)
	}

	override fun onResume() {
		super.onResume()
		dialog?.window?.let {
			val params: WindowManager.LayoutParams? = dialog?.window?.attributes
			params?.let {
				// A width of 0, meaning none was supplied, becomes WRAP_CONTENT; any other value,
				// such as 600, is used as given.
				it.width = if (dialogWidth == 0) ViewGroup.LayoutParams.WRAP_CONTENT else dialogWidth
				it.height = ViewGroup.LayoutParams.WRAP_CONTENT
			}
			it.attributes = params
		}
	}

	override fun show(manager: FragmentManager, tag: String?) {
		// The tag argument is ignored in favour of the stored dialogTag, and showNow commits at
		// once so isAdded is true on return.
		super.showNow(manager, dialogTag)
	}

	override fun showNow(manager: FragmentManager, tag: String?) {
		super.showNow(manager, dialogTag)
	}

	fun show(manager: FragmentManager) {
		// Skips a second add when the same instance is already shown, for example after
		// getInstance returned an existing fragment.
		if (!isAdded) {
			super.showNow(manager, dialogTag)
		}
	}

	override fun dismiss() {
		// Dismissing an instance that is not attached does nothing instead of failing.
		if (isAdded) {
			super.dismiss()
		}
	}

	fun dismissWithoutCallback() {
		// Cleared before dismissing so the onDismiss override finds null and skips the callback.
		onDismiss = null
		dismiss()
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		onDismiss?.invoke()
	}

	/**
	 * A resource id of 0, the value getInt returns for a missing key, yields an empty string,
	 * which hides the description.
	 */
	private fun getTextFromBundle(id: String) =
		arguments?.getInt(id)?.let {
			if (it != 0) {
				getString(it)
			} else ""
		} ?: ""

	companion object {
		private const val TAG_KEY = "tagKey"
		private const val TITLE_KEY = "titleKey"
		private const val DESCRIPTION_KEY = "descriptionKey"
		private const val BTN_TEXT_KEY = "btnTextKey"
		private const val DIALOG_WIDTH_KEY = "dialogWidthKey"
		private const val CANCEL_ON_TOUCH_OUTSIDE_KEY = "cancelOnTouchOutsideKey"

		/**
		 * When a fragment already exists under the tag it is returned as is, with its old
		 * arguments and callbacks; the other parameters are then unused.
		 */
		fun getInstance(
			fragmentManager: FragmentManager,
			tag: String,
			@StringRes titleStringId: Int,
			@StringRes descriptionStringId: Int? = null,
			@StringRes btnTextId: Int,
			dialogWidth: Int? = null,
			cancelOnTouchOutside: Boolean = true
		): DialogWithOneButton =
			fragmentManager.findFragmentByTag(tag) as? DialogWithOneButton
				?: getInstance(tag, titleStringId, descriptionStringId, btnTextId, dialogWidth, cancelOnTouchOutside)

		private fun getInstance(
			tag: String,
			@StringRes titleStringId: Int,
			@StringRes descriptionStringId: Int? = null,
			@StringRes btnTextId: Int,
			dialogWidth: Int? = null,
			cancelOnTouchOutside: Boolean = true
		): DialogWithOneButton {
			val fragment = DialogWithOneButton()
			val bundle = Bundle()
			bundle.putString(TAG_KEY, tag)
			bundle.putInt(TITLE_KEY, titleStringId)
			// Leaving the key out makes getTextFromBundle read 0 and return an empty description.
			if (descriptionStringId != null) {
				bundle.putInt(DESCRIPTION_KEY, descriptionStringId)
			}
			bundle.putInt(BTN_TEXT_KEY, btnTextId)
			dialogWidth?.let { bundle.putInt(DIALOG_WIDTH_KEY, it) }
			bundle.putBoolean(CANCEL_ON_TOUCH_OUTSIDE_KEY, cancelOnTouchOutside)
			fragment.arguments = bundle
			return fragment

		}
	}
}
