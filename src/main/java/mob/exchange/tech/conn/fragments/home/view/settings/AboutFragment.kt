/*
 * Shows the about screen with the bottom navigation visible. Once the view exists, the text is
 * filled from a string resource, the licenses button opens the license list, and the toolbar back
 * button defers to the activity's back handling.
 */
package mob.exchange.tech.conn.fragments.home.view.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ToolbarView

class AboutFragment : BaseFragmentNavigation() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setBottomNavigationVisibility(true)
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tvContent: TextView = requireView().findViewById(R.id.about_content)
        tvContent.text = getString(R.string.about_text)
        val licensesButton = requireView().findViewById<Button>(R.id.btn_to_licenses)
        // The safe call skips wiring if the lookup returns null; on click the analytics event is
        // sent before navigating forward.
        licensesButton?.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.AccountSettingsOpenLicensesClicked)
            Navigation.goForward(LicensesListFragment())
        }
        // Back here goes through the activity's back press, while the license screens call
        // Navigation.goBack instead.
        requireView().findViewById<ToolbarView>(R.id.toolbarAbout).setBtnBackClicked {
            activity?.onBackPressed()
        }
    }
}
