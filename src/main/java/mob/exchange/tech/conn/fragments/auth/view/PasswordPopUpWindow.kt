/*
 * Shows a popup by a password field that lists four password rules and highlights each rule the
 * current text meets. The constructor inflates the layout and creates the PopupWindow once. show
 * places the popup above or below an anchor and resets the checklist. checkPassword updates the
 * icons, the text colors and passwordIsValid. After the first layout pass, the view draws its own
 * background bitmap: a bordered, shadowed box with a triangular pointer toward the anchor. The
 * pointer sits at the bottom when the popup is above and at the top when it is below.
 */
package mob.exchange.tech.conn.fragments.auth.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.dip
import mob.exchange.tech.conn.utils.extensions.invisible
import mob.exchange.tech.conn.utils.extensions.visible

/**
 * Used only to compute the upward offset in showAbove; the real popup height comes from layout.
 */
private const val HEIGHT = 140
/**
 * Serves as the shadow radius and y offset, the gap under the anchor in showBelow, and extra
 * bottom inset in getPathAbove.
 */
private const val SHADOW = 4
private const val SHADOW_COLOR = "#3D000000"
private const val STROKE_WIDTH = 2
private const val TRIANGLE_LEFT_OFFSET = 16
/**
 * Pointer height; the pointer's base is twice this wide.
 */
private const val TRIANGLE_SIZE = 12

class PasswordPopUpWindow(context: Context, private val showAbove: Boolean = true) {
    private var window: PopupWindow? = null
    private var windowView: View? = null
    /**
     * Rule rows in layout order; indexes 0 to 3 match the length, digit, upper-case and lower-case
     * checks in checkPassword.
     */
    private val tvArray = ArrayList<TextView>()
    private val ivArray = ArrayList<ImageView>()

    init {
        createWindow(context)
    }

    fun show(anchor: View) {
        if (showAbove) showAbove(anchor) else showBelow(anchor)
    }

    fun dismiss() {
        window?.dismiss()
    }

    /**
     * Resets all four rows to a hidden icon and dimmed text, then lights each rule the password
     * meets, so rows turn off again when text is deleted. Example: "abc12" has a digit and
     * lower-case letters but only 5 chars and no upper-case letter, so rows 2 and 4 light up and
     * passwordIsValid stays false.
     */
    fun checkPassword(password: String) {
        val view = windowView ?: return
        val context = view.context ?: return
        val colorUnused = context.color(R.color.textPrimary_50)
        val colorActive = context.color(R.color.textPrimary)

        ivArray.forEach {
            it.invisible()
        }
        tvArray.forEach {
            it.setTextColor(colorUnused)
        }

        val hasLength = password.length >= 6
        if (hasLength) {
            ivArray[0].visible()
            tvArray[0].setTextColor(colorActive)
        }

        val hasDigit = password.contains("\\d".toRegex())
        if (hasDigit) {
            ivArray[1].visible()
            tvArray[1].setTextColor(colorActive)
        }

        val hasUpper = password.contains("\\p{Upper}".toRegex())
        if (hasUpper) {
            ivArray[2].visible()
            tvArray[2].setTextColor(colorActive)
        }

        val hasLower = password.contains("\\p{Lower}".toRegex())
        if (hasLower) {
            ivArray[3].visible()
            tvArray[3].setTextColor(colorActive)
        }

        passwordIsValid = hasLength && hasDigit && hasUpper && hasLower
    }

    /**
     * Written only by checkPassword; it is false before the first check and after show, which
     * checks an empty string.
     */
    var passwordIsValid: Boolean = false
        private set

    private fun showBelow(anchor: View) {
        // Returning early keeps a repeated show from resetting the checklist.
        if (window?.isShowing == true) return
        val xOffset = (-5).dip()
        val yOffset = SHADOW.dip()
        window?.showAsDropDown(anchor, xOffset, yOffset)
        checkPassword("")
    }

    private fun showAbove(anchor: View) {
        if (window?.isShowing == true) return
        val anchorViewHeight = anchor.height
        val xOffset = (-5).dip()
        // Lifts the popup from its default drop-down spot by the anchor height plus HEIGHT.dip()
        // and TRIANGLE_SIZE.dip(). Example: a 48 px anchor, with those values at 280 and 24, gives
        // yOffset -352.
        val yOffset = (-anchorViewHeight - HEIGHT.dip() - TRIANGLE_SIZE.dip())
        window?.showAsDropDown(anchor, xOffset, yOffset)
        // Text already typed is not reflected until checkPassword is called again.
        checkPassword("")
    }

    private fun createView(context: Context) {
        windowView = LayoutInflater.from(context).inflate(R.layout.view_password_popup, null)
        // Extra padding goes on the side where the pointer is drawn, which is the bottom when
        // above and the top when below.
        val topPadding = if (showAbove) 16.dip() else 32.dip()
        val bottomPadding = if (showAbove) 32.dip() else 16.dip()
        windowView?.setPadding(
            windowView!!.paddingLeft,
            topPadding,
            windowView!!.paddingRight,
            bottomPadding
        )
        tvArray.clear()
        // Insertion order fixes which row each check in checkPassword controls.
        tvArray.add(windowView!!.findViewById(R.id.tvPasswordRule1))
        tvArray.add(windowView!!.findViewById(R.id.tvPasswordRule2))
        tvArray.add(windowView!!.findViewById(R.id.tvPasswordRule3))
        tvArray.add(windowView!!.findViewById(R.id.tvPasswordRule4))
        ivArray.clear()
        ivArray.add(windowView!!.findViewById(R.id.ivPasswordRule1))
        ivArray.add(windowView!!.findViewById(R.id.ivPasswordRule2))
        ivArray.add(windowView!!.findViewById(R.id.ivPasswordRule3))
        ivArray.add(windowView!!.findViewById(R.id.ivPasswordRule4))
        windowView?.setOnClickListener {
            dismiss()
        }
        // The background needs the measured size, so it is drawn on the first global layout; the
        // listener removes itself so this runs once.
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                windowView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                setBackground()
            }
        }
        windowView?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
    }

    private fun setBackground() {
        val view = windowView ?: return
        val context = view.context
        val bitmapWidth = view.width
        val bitmapHeight = view.height
        // Nothing is drawn while the view has no size.
        if (bitmapWidth == 0 || bitmapHeight == 0) return
        val shadow = SHADOW.dip().toFloat()
        val strokeWidth = STROKE_WIDTH.dip().toFloat()
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        borderPaint.setShadowLayer(shadow, 0f, shadow, Color.parseColor(SHADOW_COLOR))
        // Shadow layers on shapes need software rendering on older Android versions.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        borderPaint.strokeWidth = strokeWidth
        borderPaint.color = context.color(R.color.border)
        borderPaint.style = Paint.Style.STROKE
        val backgroundPaint = Paint()
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.color = context.color(R.color.backgroundDark)
        val canvas = Canvas(bitmap)
        // Insetting by the shadow plus half the stroke keeps the stroke, which straddles the path,
        // and the shadow inside the bitmap.
        val path = getPath(
            width = bitmapWidth.toFloat(),
            height = bitmapHeight.toFloat(),
            offset = shadow + strokeWidth.div(2)
        )
        canvas.drawPath(path, borderPaint)
        // The fill is drawn after the border, so it covers the inner half of the stroke and the
        // shadow under the box.
        canvas.drawPath(path, backgroundPaint)
        view.background = BitmapDrawable(view.resources, bitmap)
    }

    private fun createWindow(context: Context) {
        createView(context)
        window =
            PopupWindow(windowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
    }

    private fun getPath(width: Float, height: Float, offset: Float): Path {
        return if (showAbove) getPathAbove(width, height, offset) else getPathBelow(width, height, offset)
    }

    /**
     * The box's bottom edge is raised by the pointer height and SHADOW.dip(). The pointer hangs
     * from the bottom edge, with its base starting triangleLeftOffset from the left inset and its
     * tip halfway along the base.
     */
    private fun getPathAbove(width: Float, height: Float, offset: Float): Path {
        val path = Path()
        val triangleSize = TRIANGLE_SIZE.dip().toFloat()
        val triangleLeftOffset = TRIANGLE_LEFT_OFFSET.dip().toFloat()
        val endX = width - offset
        val endY = height - offset - triangleSize - SHADOW.dip()
        path.moveTo(offset, offset)
        path.lineTo(endX, offset)
        path.lineTo(endX, endY)
        path.lineTo(triangleLeftOffset + offset + triangleSize * 2, endY) // start point of triangle close to right
        path.lineTo(triangleLeftOffset + offset + triangleSize, endY + triangleSize)
        path.lineTo(triangleLeftOffset + offset, endY) // start point of triangle close to left
        path.lineTo(offset, endY)
        path.close()
        return path
    }

    /**
     * This mirrors getPathAbove: the top edge is lowered by the pointer height, the pointer tip
     * touches the top inset, and the box reaches height minus offset.
     */
    private fun getPathBelow(width: Float, height: Float, offset: Float): Path {
        val path = Path()
        val triangleSize = TRIANGLE_SIZE.dip().toFloat()
        val triangleLeftOffset = TRIANGLE_LEFT_OFFSET.dip().toFloat()
        val endX = width - offset
        val endY = height - offset
        path.moveTo(offset, offset + triangleSize)
        path.lineTo(triangleLeftOffset + offset, offset + triangleSize) // start point of triangle close to left
        path.lineTo(triangleLeftOffset + offset + triangleSize, offset)
        path.lineTo(triangleLeftOffset + offset + triangleSize * 2, offset + triangleSize) // start point of triangle close to right
        path.lineTo(endX, offset + triangleSize)
        path.lineTo(endX, endY)
        path.lineTo(offset, endY)
        path.close()
        return path
    }
}
