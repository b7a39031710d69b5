/*
 * Reaches the Material bottom sheet container inside a BottomSheetDialog or a
 * BottomSheetDialogFragment's dialog and changes its BottomSheetBehavior. disableScroll keeps the
 * sheet expanded by snapping it back whenever a drag begins. enableScroll passes states through
 * and dismisses the fragment once the sheet is hidden, and setState sets a state directly. When
 * the dialog does not exist yet or lacks the container view, each function does nothing.
 */
package mob.exchange.tech.conn.utils.extensions

import android.view.View
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

fun BottomSheetDialog.disableScroll() {
    val bottomSheet = findViewById<FrameLayout>(mob.exchange.tech.conn.R.id.design_bottom_sheet)

    bottomSheet?.let {
        val behavior = BottomSheetBehavior.from(it)
        // Only the dialog version forces the expanded state up front; the fragment version keeps
        // whatever state the sheet already has.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        val mBottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Resetting to expanded as soon as dragging starts cancels the user's swipe,
                    // so the sheet cannot be pulled down or closed by dragging.
                    if (newState == BottomSheetBehavior.STATE_DRAGGING)
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            }
        behavior.setBottomSheetCallback(mBottomSheetCallback)
    }
}

fun BottomSheetDialogFragment.disableScroll() {
    val bottomSheet = dialog?.findViewById<FrameLayout>(mob.exchange.tech.conn.R.id.design_bottom_sheet)
    bottomSheet?.let {
        val behavior = BottomSheetBehavior.from(it)

        val mBottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_DRAGGING)
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            }
        behavior.setBottomSheetCallback(mBottomSheetCallback)
    }
}

fun BottomSheetDialogFragment.enableScroll() {
    val bottomSheet = dialog?.findViewById<FrameLayout>(mob.exchange.tech.conn.R.id.design_bottom_sheet)
    bottomSheet?.let {
        val behavior = BottomSheetBehavior.from(it)

        val mBottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    behavior.state = newState
                    // A hidden sheet dismisses the fragment, so swiping the sheet away closes the
                    // dialog as well.
                    if (behavior.state == BottomSheetBehavior.STATE_HIDDEN) {
                        this@enableScroll.dismiss()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            }
        behavior.setBottomSheetCallback(mBottomSheetCallback)
    }
}

/**
 * Returns null until the fragment's dialog exists, and setState then does nothing.
 */
fun  BottomSheetDialogFragment.getBottomSheetView(): FrameLayout? =
    dialog?.findViewById(mob.exchange.tech.conn.R.id.design_bottom_sheet)

fun BottomSheetDialogFragment.setState(state: Int) {
    getBottomSheetView()?.let {
        val behavior = BottomSheetBehavior.from(it)
        behavior.state = state
    }
}
