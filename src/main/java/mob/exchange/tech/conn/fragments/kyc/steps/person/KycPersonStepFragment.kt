/*
 * Runs the personal-details step of KYC, collecting first name, last name, date of birth and
 * nationality into KycPersonViewModel and redrawing from the state it publishes. Typing and the
 * date picker fill the fields. Next copies the field text into the view model, then saves only if
 * dataIsFilled passes, and otherwise shows a toast. Each observed state writes the fields back,
 * marks invalid fields from the save result and recolors Next. Nationality arrives through
 * provideIsoCountry after the steps root opens the country picker.
 */
package mob.exchange.tech.conn.fragments.kyc.steps.person

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.android.synthetic.main.fragment_kyc_person.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.kyc.select_country.IsoCountryProvider
import mob.exchange.tech.conn.fragments.kyc.steps.KycStep
import mob.exchange.tech.conn.fragments.kyc.steps.KycStepFragment
import mob.exchange.tech.conn.models.kyc.IsoCountry
import mob.exchange.tech.conn.models.kyc.KycPerson
import mob.exchange.tech.conn.models.kyc.KycSavePersonResult
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.EditTextChangedListener
import mob.exchange.tech.conn.utils.extensions.color
import mob.exchange.tech.conn.utils.extensions.hideKeyboard
import mob.exchange.tech.conn.utils.extensions.showToast
import mob.exchange.tech.conn.utils.extensions.visible
import mob.exchange.tech.conn.utils.navigation.Navigation
import org.koin.androidx.viewmodel.ext.android.getViewModel

class KycPersonStepFragment :
    KycStepFragment<KycPerson>(R.layout.fragment_kyc_person),
    IsoCountryProvider,
    DatePickerDialog.OnDateSetListener {
    companion object {
        /**
         * Request code handed to the steps root when the nationality button opens the country
         * picker.
         */
        const val PERSON_ISO_COUNTRY_REQUEST_CODE = 2
    }

    /**
     * Lazy, so the view model is resolved through Koin on first use rather than at construction.
     */
    override val viewModel by lazy { getViewModel<KycPersonViewModel>() }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        btnCalendar.setOnClickListener {
            openDataDialog()
        }

        btnNationality.setOnClickListener {
            // Drops any red error border as soon as the user goes to pick a nationality again.
            setIncorrectBackground(btnNationality, false)
            stepsRootFragment?.openIsoCountry(PERSON_ISO_COUNTRY_REQUEST_CODE, false)
        }

        btnNext.text = nextButtonText
        btnBack.text = backButtonText

        // The Back button is shown and wired only in edit mode; otherwise it keeps its layout
        // default.
        if (isEditMode) {
            btnBack.visible()
            btnBack.setOnClickListener {
                Navigation.goBack()
            }
        }

        // Field text is pushed into the view model before dataIsFilled runs, so the check sees the
        // current input rather than the last observed state.
        btnNext.setOnClickListener {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.KYCPersonalInfoNext)
            val fName = etFirstName.text.toString()
            val lName = etLastName.text.toString()
            val birthDay = etDateOfBirth.text.toString()
            viewModel.updateState(fName, lName, birthDay)
            if (viewModel.dataIsFilled()) {
                viewModel.save()
            } else {
                showToast(getString(R.string.please_fill_all_detail))
            }
        }

        // Closing the loading dialog cancels the save in progress.
        loadingDialog.onDismiss = {
            viewModel.cancelSaving()
        }

        etFirstName.addTextChangedListener(
            EditTextChangedListener {
                setIncorrectBackground(etFirstName, false)
                changeNextButtonAvailability()
            },
        )
        etLastName.addTextChangedListener(
            EditTextChangedListener {
                setIncorrectBackground(etLastName, false)
                changeNextButtonAvailability()
            },
        )
        // The callback gets a text and a cursor position from BirthDayTextChangeListener and
        // writes both back into the field, so whatever that listener produces replaces the raw
        // input.
        val birthDayTextChangeListener = BirthDayTextChangeListener { text, position ->
            setIncorrectBackground(etDateOfBirth, false)
            changeNextButtonAvailability()
            etDateOfBirth.setText(text)
            etDateOfBirth.setSelection(position)
        }
        etDateOfBirth.addTextChangedListener(birthDayTextChangeListener)

        // Fields are refreshed before the progress UI for each emitted state.
        viewModel.state.observe(viewLifecycleOwner) {
            handleState(it.state)
            handleProgressState(it)
        }
    }

    override fun provideIsoCountry(isoCountry: IsoCountry) {
        viewModel.setIsoCountry(isoCountry)
    }

    /**
     * Keeps the view model in step with the typed text when the fragment pauses, so a later
     * handleState writes back these values rather than older ones.
     */
    override fun onPause() {
        super.onPause()
        val fName = etFirstName.text.toString()
        val lName = etLastName.text.toString()
        val birthDay = etDateOfBirth.text.toString()
        viewModel.updateState(fName, lName, birthDay)
    }

    /**
     * Leaving the step cancels any pending save before the base class decides.
     */
    override fun canGoBack(): Boolean {
        viewModel.cancelSaving()
        return super.canGoBack()
    }

    override fun goBack() {
    }

    override fun goNext() {
        // Moves the steps root on to the ADDRESS step.
        stepsRootFragment?.setCurrentStep(KycStep.ADDRESS)
    }

    override fun onDateSet(
        view: DatePicker?,
        year: Int,
        month: Int,
        dayOfMonth: Int,
    ) {
        // DatePicker months are zero-based, hence month + 1, and months 0..8 get a leading zero.
        // Example: year 1990, month 0, day 5 gives "01/05/1990", and the cursor goes to position
        // 10, the end.
        val formattedDay = if (dayOfMonth < 10)"0${dayOfMonth}" else dayOfMonth.toString()
        val formattedMonth = if (month < 9) "0${month + 1}" else (month + 1).toString()
        val text = "${formattedMonth}/${formattedDay}/$year"
        etDateOfBirth.setText("${formattedMonth}/${formattedDay}/$year")
        etDateOfBirth.setSelection(text.length)
    }

    override fun handleState(state: KycPerson) {
        etLastName.setText(state.lastName)
        etFirstName.setText(state.firstName)
        etDateOfBirth.setText(state.birthDay)
        // The save result's error fields are handled only after the three setText calls, because
        // those calls fire the text listeners, which reset every border to normal and would
        // otherwise wipe out the red ones.
        state.saveResult.doOnce {
            handleFieldErrors(it)
        }

        changeNextButtonAvailability()

        // A missing or empty country leaves the button's current label and color unchanged.
        val country = state.nationality?.country ?: ""
        if (country.isNotEmpty()) {
            btnNationality.text = country
            btnNationality.setTextColor(requireContext().color(R.color.textPrimary))
        }
    }

    /**
     * Each invalid field gets its own toast, so several errors show several toasts. Results not
     * listed fall to the else branch and are ignored.
     */
    private fun handleFieldErrors(errorFields: ArrayList<KycSavePersonResult>) {
        if (errorFields.isNotEmpty()) {
            for (error in errorFields) {
                when (error) {
                    KycSavePersonResult.FIRST_NAME_IS_INVALID -> {
                        showToast(getString(R.string.first_name_is_incorrect))
                        setIncorrectBackground(etFirstName, true)
                    }

                    KycSavePersonResult.LAST_NAME_IS_INVALID -> {
                        showToast(getString(R.string.last_name_is_incorrect))
                        setIncorrectBackground(etLastName, true)
                    }

                    KycSavePersonResult.BIRTHDAY_IS_INVALID -> {
                        showToast(getString(R.string.date_of_birth_is_incorrect))
                        setIncorrectBackground(etDateOfBirth, true)
                    }

                    KycSavePersonResult.NATIONALITY_IS_INVALID -> {
                        showToast(getString(R.string.nationality_is_incorrect))
                        setIncorrectBackground(btnNationality, true)
                    }

                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Takes a TextView so the nationality button can use it as well as the edit texts.
     */
    private fun setIncorrectBackground(
        editText: TextView,
        incorrect: Boolean,
    ) {
        val bg =
            if (incorrect) {
                R.drawable.bg_background_light_r2_red
            } else {
                R.drawable.bg_background_light_r2_secondary_border
            }
        editText.setBackgroundResource(bg)
    }

    private fun changeNextButtonAvailability() {
        // Nationality is read from the view model state, not from a field. Only Next's background
        // changes, and the button stays clickable. Example: names and date typed but no country
        // chosen keeps the plain background.
        val nationality = viewModel.state.value?.state?.nationality?.country ?: ""
        val areFieldEnable =
            !etFirstName.text.isNullOrBlank() &&
                !etLastName.text.isNullOrBlank() &&
                !etDateOfBirth.text.isNullOrBlank() &&
                !nationality.isBlank()

        val bg =
            if (areFieldEnable) {
                R.drawable.bg_primary_additional_r2
            } else {
                R.drawable.bg_background_light_r2
            }
        btnNext.setBackgroundResource(bg)
    }

    private fun openDataDialog() {
        // The keyboard is hidden for every text field first. The dialog opens on today's date and
        // reports the chosen date back through onDateSet, since this fragment is its listener.
        etLastName.hideKeyboard()
        etFirstName.hideKeyboard()
        etDateOfBirth.hideKeyboard()
        val calendar = GregorianCalendar()
        DatePickerDialog(
            requireContext(),
            this,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
        ).show()
    }
}
