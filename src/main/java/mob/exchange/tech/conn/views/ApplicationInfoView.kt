/*
 * Vertical LinearLayout inflated from view_application_info that passes its two button clicks to
 * optional lambdas and shows a version label.
 */
package mob.exchange.tech.conn.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.view_application_info.view.*
import mob.exchange.tech.conn.R

class ApplicationInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Set by the owner; while null, a click does nothing.
     */
    var onSupportClicked : (() -> Unit)? = null
    var onFeesAndLimitsClicked : (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.view_application_info, this)
        orientation = VERTICAL

        // The listeners read the properties on each click, so lambdas assigned after construction
        // still fire.
        btn_support.setOnClickListener { onSupportClicked?.invoke() }
        btn_fees_and_limits.setOnClickListener { onFeesAndLimitsClicked?.invoke() }
        setCurrentBuildVersion()
    }

    private fun setCurrentBuildVersion() {
        // Joins the localized label text with a fixed version string.
        tv_current_version.text = context.getString(R.string.build_version) + " 1.0.9"
    }

}
