/*
 * Shows one license. The key passed in the "license" argument selects an entry from
 * Licenses.licenses, whose name becomes the toolbar title and whose text is built from string
 * resources looked up by name. With no argument or an unknown key, the title is set to an empty
 * string and the text view keeps its layout content.
 */
package mob.exchange.tech.conn.fragments.home.view.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ToolbarView

class LicenseDetailFragment : BaseFragmentNavigation() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setBottomNavigationVisibility(true)
        return inflater.inflate(R.layout.fragment_license_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ToolbarView>(R.id.licensesToolbar).setBtnBackClicked {
            Navigation.goBack()
        }
        val licenses = Licenses.licenses
        // LicensesListFragment sets this key from the keys of the same map, so a tap in that list
        // normally finds an entry.
        val licenseKey = arguments?.getString("license")
        val license: Licenses.License? = if (licenseKey != null) licenses[licenseKey] else null
        requireView().findViewById<ToolbarView>(R.id.licensesToolbar).setTitle(license?.name ?: "")
        val tvLicense = requireView().findViewById<TextView>(R.id.text_license)
        if(license != null) {
            tvLicense.text = provideLicenseText(license)
        }
    }

    private fun provideLicenseText(license: Licenses.License): String {
        val builder = StringBuilder()
        builder.append("")
        if (license.hasCopyright) {
            builder.append(
                getString(
                    resources.getIdentifier(
                        "copyright",
                        "string", requireActivity().packageName), license.copyrightYears, license.copyrightOwner));
        }
        // License bodies are string resources looked up by name: license_<type>
        builder.append(getString(resources.getIdentifier("license_${license.licenseType.type}","string", requireActivity().packageName)));
        return builder.toString()
    }
}
