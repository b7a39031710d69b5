/*
 * Lists license names and opens a detail screen for the tapped one. The map's keys are copied into
 * a list once, and that same list backs both the adapter rows and the click handler. A row
 * position therefore maps straight to the key that LicenseDetailFragment looks up again.
 */
package mob.exchange.tech.conn.fragments.home.view.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.utils.navigation.Navigation
import mob.exchange.tech.conn.views.ToolbarView

class LicensesListFragment : BaseFragmentNavigation() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setBottomNavigationVisibility(true)
        return inflater.inflate(R.layout.fragment_licenses_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ToolbarView>(R.id.toolbarLicenses).setBtnBackClicked {
            Navigation.goBack()
        }
        // Keys serve directly as row labels, in the map's iteration order.
        val licenses = Licenses.licenses.keys.toList()
        val listView = requireView().findViewById<ListView>(R.id.licenses_list)
        listView.adapter =
            ArrayAdapter(requireActivity(), android.R.layout.simple_list_item_1, licenses)
        // The position indexes the list given to the adapter; for example, tapping the third row
        // passes licenses[2] as the "license" argument.
        requireView().findViewById<ListView>(R.id.licenses_list).setOnItemClickListener { _, _, position, _ ->
            val detailFragment = LicenseDetailFragment()
            val bundle = Bundle()
            bundle.putString("license", licenses[position])
            detailFragment.arguments = bundle
            Navigation.goForward(detailFragment)
        }
    }
}
