/*
 * Shows the language list in a bottom sheet. Choosing a row passes that language's shortName to
 * LanguageHelper.updateLocale and then closes the sheet.
 */
package mob.exchange.tech.conn.fragments.home.view.settings.language

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.utils.language.LanguageHelper

class LanguageDialog : BottomSheetDialogFragment() {
    /**
     * Built together with the fragment, so the highlighted row is the language that was active
     * when the dialog was created.
     */
    private val languageAdapter = LanguageAdapter {
        LanguageHelper.updateLocale(it.shortName)
        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_language_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireView() returns the view that onCreateView inflated, which is the same view passed
        // in here.
        with(requireView()) {
            val rvLanguages = findViewById<RecyclerView>(R.id.rv_languages)
            with(rvLanguages) {
                adapter = languageAdapter
            }
        }
    }
}
