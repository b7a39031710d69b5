/*
 * Attaches one global layout watcher per listener to the activity's content view. Each watcher
 * turns the visible window frame into a shown or hidden state and calls its listener only on a
 * change.
 */
package mob.exchange.tech.conn.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells listeners when the soft keyboard opens or closes, judged by how much of the window's
 * root view the keyboard covers.
 */
object KeyboardUtils {

    /**
     * Share of the root view height a keyboard covers at least; smaller changes are bars.
     */
    private const val KEYBOARD_MIN_SHARE = 0.15

    interface SoftKeyboardToggleListener {
        fun onToggleSoftKeyboard(isVisible: Boolean)
    }

    private class Watcher(
        private val root: View,
        val listener: SoftKeyboardToggleListener
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        private var wasVisible: Boolean? = null

        override fun onGlobalLayout() {
            val visibleFrame = Rect()
            root.getWindowVisibleDisplayFrame(visibleFrame)
            val height = root.rootView.height
            // E.g. a root height of 2000 and a visible bottom of 1200 leave 800 covered, above the
            // 300 threshold, so the keyboard counts as shown; a zero height never does.
            val isVisible = height > 0 && height - visibleFrame.bottom > height * KEYBOARD_MIN_SHARE
            // wasVisible starts null, so the first layout always reports the current state.
            if (isVisible != wasVisible) {
                wasVisible = isVisible
                listener.onToggleSoftKeyboard(isVisible)
            }
        }

        fun remove() {
            root.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    private val watchers = HashMap<SoftKeyboardToggleListener, Watcher>()

    fun addKeyboardToggleListener(activity: Activity?, listener: SoftKeyboardToggleListener) {
        val root = activity?.findViewById<View>(android.R.id.content) ?: return
        // Adding the same listener again detaches its old watcher first, so it is never called
        // twice per layout.
        removeKeyboardToggleListener(listener)
        val watcher = Watcher(root, listener)
        watchers[listener] = watcher
        root.viewTreeObserver.addOnGlobalLayoutListener(watcher)
    }

    fun removeKeyboardToggleListener(listener: SoftKeyboardToggleListener) {
        watchers.remove(listener)?.remove()
    }
}
