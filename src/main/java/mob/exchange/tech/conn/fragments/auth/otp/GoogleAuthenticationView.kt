/*
 * A tappable row that opens an external authenticator app, or that app's store listing when the
 * package is absent. Call setup with a PackageManager so the installed check can run. setup also
 * switches the label between the styled open text and the install string. Each click first
 * notifies onClickListener, then branches on appIsInstalled to openGA or openGooglePlay. openGA
 * itself falls back to the store when no activity can handle its intent.
 */
package mob.exchange.tech.conn.fragments.auth.otp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import mob.exchange.tech.conn.R

class GoogleAuthenticationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Stays null until setup runs. While it and otp are both null, openGA builds no intent and
     * returns without opening anything.
     */
    private var packageManager: PackageManager? = null
    /**
     * Parsed with Uri.parse and sent with ACTION_VIEW, so it is treated as a full URI rather than
     * a bare code.
     */
    private var otp: String? = null
    private var openText: String? = null

    /**
     * Invoked on every click, before any app or store screen is started.
     */
    var onClickListener: (() -> Unit)? = null

    init {
        View.inflate(context, R.layout.view_google_authentication, this)

        // Index 0 is the first attribute of the GoogleAuthenticationView styleable. A missing
        // value or a read failure both leave openText as the open string.
        val params = context.obtainStyledAttributes(
            attrs,
            R.styleable.GoogleAuthenticationView,
            defStyleAttr,
            0
        )
        try {
            openText = params.getString(0) ?: context.getString(R.string.open)
        } catch (e: Exception) {
            openText = context.getString(R.string.open)
            e.printStackTrace()
        }
        // Returns the TypedArray once its value has been read. This runs whether or not the read
        // threw.
        params.recycle()

        setOnClickListener {
            onClickListener?.invoke()
            if (appIsInstalled) openGA() else openGooglePlay()
        }

        // Set here so the label shows before setup, which may later replace it with the install
        // text.
        findViewById<TextView>(R.id.tvAction).text = openText
    }

    fun setup(
        packageManager: PackageManager,
        otp: String? = null
    ) {
        this.packageManager = packageManager
        this.otp = otp
        if (appIsInstalled) {
            findViewById<TextView>(R.id.tvAction).text = openText
        } else {
            findViewById<TextView>(R.id.tvAction).text = context.getString(R.string.install)
        }
    }

    // Counts as installed while no package manager has been supplied via setup
    val appIsInstalled: Boolean
        get() = try {
            // getPackageInfo throws when the package is not installed, and the catch turns that
            // into false. With a null manager the safe call is skipped and true follows.
            packageManager?.getPackageInfo("com.google.android.apps.authenticator2", 0)
            true
        } catch (e: Exception) {
            false
        }

    private fun openGA() {
        try {
            // Prefers the otp URI. Without otp it uses the package's launch intent, and without
            // either it returns silently.
            val intent = otp?.let {
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(it)
                )
            } ?: packageManager?.getLaunchIntentForPackage(
                "com.google.android.apps.authenticator2"
            ) ?: return
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            openGooglePlay()
        }
    }

    private fun openGooglePlay() {
        try {
            // Tries the market scheme first. If nothing resolves it, the https page is opened
            // instead, and a failure there is not caught.
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.authenticator2")
                )
            )
        } catch (e: ActivityNotFoundException) {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2")
                )
            )
        }
    }
}
