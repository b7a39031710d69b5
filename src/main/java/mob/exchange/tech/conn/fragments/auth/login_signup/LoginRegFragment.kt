/*
 * Hosts the login and registration tabs and passes a token from OTP creation back to the tab being
 * shown. openOtpCreation replaces this screen with the OTP flow and registers this fragment as its
 * target. On success, onActivityResult stores the access token. Later, onResume hands it to the
 * current tab if that tab implements OtpCreationProvider, then clears it. Back and tab presses
 * send analytics events chosen by page index.
 */
package mob.exchange.tech.conn.fragments.auth.login_signup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.fragment_login_reg.*
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.fragments.BaseFragmentNavigation
import mob.exchange.tech.conn.fragments.auth.otp.create.OtpCreateRootFragment
import mob.exchange.tech.conn.utils.AnalyticsManager
import mob.exchange.tech.conn.utils.navigation.Navigation

private const val OTP_CREATION_REQUEST_CODE = 1234

class LoginRegFragment : BaseFragmentNavigation(R.layout.fragment_login_reg) {


    private val adapter: LoginRegAdapter by lazy {
        LoginRegAdapter(requireContext(), childFragmentManager)
    }
    /**
     * Set only by a successful result; a missing extra becomes an empty string, so onResume still
     * delivers it.
     */
    private var otpCreationToken: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        btnBack.setOnClickListener {
            // Index 0 is the login page in LoginRegAdapter, so going back from it counts as
            // skipping login.
            if (viewPager.currentItem == 0) {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthLoginSkip)
            } else {
                AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthSignupSkip)
            }
            Navigation.goBack()
        }
        viewPager.adapter = adapter
        tabs.setupWithViewPager(viewPager)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab?.position == 0) {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthLoginTab)
                } else {
                    AnalyticsManager.sendEvent(AnalyticsManager.Event.AuthSignupTab)
                }
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Hand the token returned by OTP creation to the currently shown tab
        if (otpCreationToken != null) {
            // instantiateItem returns the page fragment for this index, and finishUpdate commits
            // any fragment transaction that call began.
            val currentTab = adapter.instantiateItem(viewPager, viewPager.currentItem)
            adapter.finishUpdate(viewPager)
            (currentTab as? OtpCreationProvider)?.setOtpAccessToken(otpCreationToken!!)
            otpCreationToken = null
        }
    }

    fun openOtpCreation() {
        Navigation.replaceMyself(OtpCreateRootFragment.getInstanceForFirstCreate().apply {
            setTargetFragment(this@LoginRegFragment, OTP_CREATION_REQUEST_CODE)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code is not checked, and any result other than RESULT_OK leaves no token.
        when (resultCode) {
            Activity.RESULT_OK -> {
                otpCreationToken = data?.getStringExtra("accessToken") ?: ""
            }
        }
    }
}
