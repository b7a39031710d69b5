/*
 * Lets the user pick a country from a searchable list and returns the choice to the fragment that
 * opened this one. On view creation it builds the adapter and sends search text to the adapter's
 * filter. It then subscribes to the view model's list and only after that asks it to load. When
 * data arrives, the progress bar is hidden and the list is shown. Choosing a row passes the
 * country to the target fragment's onActivityResult under EXTRA_KEY and then closes the screen.
 */
package mob.exchange.tech.conn.fragments.kyc.select_country

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.utils.EditTextChangedListener
import mob.exchange.tech.conn.utils.extensions.gone
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation

import org.koin.androidx.viewmodel.ext.android.viewModel

class KycSelectorCountryFragment : BaseFragmentNavigation(R.layout.fragment_kyc_countries) {
    private val viewModel: SelectCountryKycViewModel by viewModel()

    private lateinit var countryAdapter: SelectKycCountryAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // A missing arguments bundle or a missing key defaults the adapter flag to false.
        val numberIsVisible = arguments?.getBoolean(NUMBER_IS_VISIBLE_KEY, false) ?: false

        countryAdapter = SelectKycCountryAdapter(numberIsVisible) {
            returnSelectedIso(it)
        }
        requireView().findViewById<RecyclerView>(R.id.rvCounties).adapter = countryAdapter

        requireView().findViewById<AppCompatEditText>(R.id.etSearch).addTextChangedListener(
            EditTextChangedListener {
                countryAdapter.setFilter(it)
            }
        )

        requireView().findViewById<AppCompatImageView>(R.id.btnBack).setOnClickListener { Navigation.goBack() }

        viewModel.getIsoList().observe(viewLifecycleOwner) {
            countryAdapter.setCountries(it)

            requireView().findViewById<RecyclerView>(R.id.rvCounties).visible()
            requireView().findViewById<ProgressBar>(R.id.progress).gone()
        }
        // Observing before loading means the first list that is posted gets delivered; calling
        // again cancels any load still running.
        viewModel.loadCountries()
    }

    private fun returnSelectedIso(selectedIso: IsoCountry) {
        // When no target fragment is set the result is dropped, but the screen still closes.
        targetFragment?.onActivityResult(
            targetRequestCode,
            Activity.RESULT_OK,
            Intent().putExtra(EXTRA_KEY, selectedIso)
        )

        // Close
        Navigation.goBack()
    }

    companion object {
        const val EXTRA_KEY = "isoCountryKey"
        private const val NUMBER_IS_VISIBLE_KEY = "numberIsVisible"

        fun getInstance(showNumber: Boolean) = KycSelectorCountryFragment().apply {
            arguments = Bundle().apply {
                putBoolean(NUMBER_IS_VISIBLE_KEY, showNumber)
            }
        }
    }
}
