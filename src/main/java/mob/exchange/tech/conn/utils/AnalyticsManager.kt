/*
 * Turns typed app events into Firebase Analytics logs and forwards throwables to Crashlytics.
 * Callers pass an Event plus loosely typed varargs. The public sendEvent decides, for each event,
 * which positional arguments become bundle keys and converts them with the lenient getStringParam,
 * getLongParam and getBooleanParam readers. It then passes the name and bundle to the private
 * sendEvent(String, Bundle?), the only place Firebase is called. Each Event carries its logged
 * name, and some branches add an argument before or after that name; the only state is the
 * FirebaseAnalytics instance captured when the object initializes.
 */
package mob.exchange.tech.conn.utils

import android.os.Bundle

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics

import mob.exchange.tech.conn.App
import mob.exchange.tech.conn.fragments.markets.sort.SortDirection
import mob.exchange.tech.conn.fragments.markets.sort.SortEntity

/**
 * Keeps no mutable state of its own, and each public call builds new Bundles, so calls share
 * nothing but the captured firebaseAnalytics instance.
 */
object AnalyticsManager {

    /**
     * Read once, when AnalyticsManager is first accessed. App.firebaseAnalytics must already hold
     * an instance by then, and a later reassignment of it is not seen here.
     */
    private val firebaseAnalytics: FirebaseAnalytics = App.firebaseAnalytics

    /**
     * Arguments are positional and untyped. Most branches read args[0], and some read args[1],
     * without a bounds check, so callers must pass at least as many arguments as the branch reads;
     * otherwise the index access throws before anything is logged. Events with no branch of their
     * own fall to else and are logged by name with no bundle.
     */
    fun sendEvent(event: Event, vararg args: Any?) {
        // Shared bundle for the branches that fill it. Branches that build their own Bundle, or
        // that send no bundle, leave this one empty and discard it.
        val bundle = Bundle()

        when (event) {
            // A null or non-String tab name is logged as an empty string rather than left out, so
            // this event always carries a tab_name key.
            Event.HomeMainTab -> {
                bundle.putString("tab_name", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.AuthLoginEye,
            Event.AuthSignupEye,
            Event.AuthResetPassEye,
            Event.SettingsChangePassCurrentEye,
            Event.SettingsChangePassNewEye -> {
                // A Boolean true becomes "show". False, null, or any non-Boolean value, such as
                // the String "true", becomes "hide".
                bundle.putString("visibility",
                        if (getBooleanParam(args[0]) == true) "show" else "hide")
                sendEvent(event.eventName, bundle)
            }

            Event.ExchangeMainPercents -> {
                // Unlike the tab branches there is no empty-string fallback, so a non-String
                // percent, such as an Int 25, is stored as a null value under "percent".
                bundle.putString("percent", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.SuccessEnter2FA -> {
                // The setup flag must already be a String; anything else is logged as an empty
                // string.
                bundle.putString("setup", getStringParam(args[0]) ?: "")

                // The method is inferred from the length of the entered code, not passed in.
                // "123456" (6 chars) gives DigitCode and "ab12cd34ef" (10 chars) gives Backup.
                // "1234", null, or a non-String code gives Unknown.
                bundle.putString("method", getStringParam(args[1])?.let {
                    when {
                        it.length == 6 -> TwoFaParams.DIGIT_CODE.value
                        it.length > 6 -> TwoFaParams.BACKUP_CODE.value
                        else -> TwoFaParams.UNKNOWN.value
                    }
                }
                        ?: TwoFaParams.UNKNOWN.value)

                sendEvent(event.eventName, bundle)
            }

            Event.MarketsMainTab -> {
                bundle.putString("tab_name", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.AccountPaymentHistoryTab -> {
                bundle.putString("tab_name", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            // A Boolean true maps to SessionParams.YES, logged as "yes". Anything else, including
            // a missing value or null, maps to "no".
            Event.SessionStart -> {
                bundle.putString("auth", (if (getBooleanParam(args[0]) == true) SessionParams.YES else SessionParams.NO).value)
                sendEvent(event.eventName, bundle)
            }

            Event.AccountMainCurrencyClicked -> {
                // Non-String currencies log an empty string, matching the tab branches.
                bundle.putString("currency", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.TradesMainOrderType -> {
                bundle.putString("order_type", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.TradesMainNewOrder -> {
                bundle.putString("type", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.MarketsMainItemClicked -> {
                bundle.putString("currencies", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            // Shared by four favorite events that differ only in name. A non-String args[0] is
            // stored as a null "currencies" value rather than an empty string.
            Event.GlobalAddToFav,
            Event.GlobalRemoveFromFav,
            Event.MarketsMainAddToFavorite,
            Event.MarketsMainRemoveFromFavorite -> {
                bundle.putString("currencies", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            // The logged name is args[0] placed before the event name. For example, a prefix "P"
            // on SymbolDetailButtonBuyClicked logs "PMarkets_Details_Buy_Tap". A null or
            // non-String prefix logs the bare name.
            Event.SymbolDetailButtonBuyClicked,
            Event.SymbolDetailButtonSellClicked,
            Event.SymbolDetailOrderBookClicked,
            Event.SymbolDetailTimesAndSalesClicked,
            Event.SymbolDetailOrderBookAskChoose -> {
                // No bundle is attached, so the prefix is the only extra information these events
                // carry.
                sendEvent((getStringParam(args[0]) ?: "") + event.eventName)
            }

            Event.SymbolDetailGraphicTab -> {
                bundle.putString("graphic_name", getStringParam(args[1]))
            }

            Event.SearchClickedAction -> {
                // A non-String value is stored as null under "where".
                bundle.putString("where", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.KYCFinalEdit,
            Event.KYCInfoReqEdit -> {
                // Both edit events log the edited entity under the same key, so they differ only
                // by event name.
                bundle.putString("entity", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.KYCDocumentsIDInfo -> {
                // The ID and selfie info events both use the generic key "key" and are told apart
                // only by event name.
                bundle.putString("key", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.KYCDocumentsSelfieInfo -> {
                bundle.putString("key", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.KYC_Main_Start -> {
                // The state must be a String; any other value is stored as null.
                bundle.putString("state", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.KYCFinalExitKYC -> {
                // The key is camel-case "kycStatus", unlike the snake-case keys of other branches,
                // so reports must query it by this exact spelling.
                bundle.putString("kycStatus", getStringParam(args[0]))
                sendEvent(event.eventName, bundle)
            }

            Event.SymbolDetailButtonGoToTradingClicked -> {
                // A local Bundle shadows the outer one inside this branch; the outer bundle stays
                // empty.
                val bundle = Bundle()
                bundle.putString("parent", getStringParam(args[0]) ?: "")
                sendEvent(event.eventName, bundle)
            }

            Event.SymbolDetailAddToFavorite,
            Event.SymbolDetailRemoveFromFavorite -> {
                // Combines both patterns. args[0] is placed before the name, as in the
                // symbol-detail taps, and args[1] goes into the bundle. For example, ("P",
                // "BTC/USD") on SymbolDetailAddToFavorite logs "PMarkets_Details_Fav_Add" with
                // currencies "BTC/USD".
                sendEvent((getStringParam(args[0])
                        ?: "") + event.eventName, Bundle().apply {
                    putString("currencies",  getStringParam(args[1]))
                })
            }

            Event.SymbolDetailIndicatorSelected -> {
                // args[0] is added after a name that ends in an underscore, so "RSI" logs
                // "Exchange_Indicators_Settings_RSI". Both values are hard casts, so callers must
                // pass two non-null Strings; otherwise the cast throws out to the caller instead
                // of being skipped.
                sendEvent(event.eventName + (args[0] as String), Bundle().apply {
                    putString("settings", args[1] as String)
                })
            }

            Event.SymbolDetailIndicatorsAll -> {
                // A hard cast like the branch above: args[0] must be a non-null String, or the
                // call throws.
                sendEvent(event.eventName, Bundle().apply {
                    putString("indicators", args[0] as String)
                })
            }

            Event.TimeLoadCharts,
            Event.TimeLoadOrderBook,
            Event.TimeLoadTimeAmpSales,
            Event.TimeLoadBalance -> {
                // Only a boxed Long is accepted. Passing an Int such as 1500 instead of 1500L
                // fails the is-Long check, and time is logged as 0.
                bundle.putLong("time", getLongParam(args[0]) ?: 0L)
                sendEvent(event.eventName, bundle)
            }

            Event.ExchangeStopPriceClicked -> {
                // Stored as a real Boolean, not a string. A missing or non-Boolean flag is logged
                // as false.
                bundle.putBoolean("is_checked", getBooleanParam(args[0]) ?: false)
                sendEvent(event.eventName, bundle)
            }

            Event.MarketsMainFilterClicked -> {
                sendEvent(event.eventName, Bundle().apply {
                    // Hard casts to SortEntity and SortDirection. The logged strings are the enum
                    // constant names, so renaming a constant changes the analytics values.
                    putString("entry", (args[0] as SortEntity).name)
                    putString("direction", (args[1] as SortDirection).name)
                })
            }
            Event.ErrorResponseRest,
            Event.ErrorResponseSocket,
            Event.ErrorWithdraw -> {
                // A missing or mistyped code or message is caught and the event is silently
                // dropped; "from" may be left out. The code must be an Int; a null code ends up in
                // the catch.
                try {
                    val code = args[0] as Int
                    // The message may be null because the cast target is String?. A non-String
                    // message still throws and drops the event.
                    val message = args[1] as String?
                    val from = args.getOrNull(2) as String?
                    bundle.putInt("errorCode", code)
                    bundle.putString("message", message)
                    bundle.putString("from", from)
                    // Sending happens only after every cast above succeeds, so a failed cast never
                    // logs a partial bundle.
                    sendEvent(event.eventName, bundle)
                } catch (e: Exception) {
                }
            }

            Event.Commission -> {
                // no event is sent
            }

            else -> sendEvent(event.eventName)
        }
    }

    /**
     * Passes the throwable to Crashlytics as a logged exception. Nothing is rethrown, so the
     * caller keeps running.
     */
    fun sendException(t: Throwable) {
        Crashlytics.logException(t)
    }

// =============================================================================================
// private methods
// =============================================================================================

    private fun getStringParam(param: Any?): String? {
        // Returns the argument only when it already is a String. No conversion is done, so an Int
        // 5 yields null, not "5".
        return try {
            if (param is String) param else null
        } catch (e: Exception) {
            null
        }
    }

    private fun getLongParam(param: Any?): Long? {
        // Returns the value only for a boxed Long. Int, Short or Double arguments return null, and
        // the TimeLoad branch then logs 0.
        return try {
            if (param is Long) param else null
        } catch (e: Exception) {
            null
        }
    }

    private fun getBooleanParam(param: Any?): Boolean? {
        // Returns null for anything that is not a Boolean. The visibility, session and stop-price
        // branches each supply their own default for null.
        return if (param is Boolean) param else null
    }

    private fun sendEvent(event: String, bundle: Bundle? = null) {
        // Every event reaches Firebase through this call. A null bundle logs the event with no
        // parameters.
        firebaseAnalytics.logEvent(event, bundle)
    }

// =============================================================================================
// Enums
// =============================================================================================

    enum class Event(val eventName: String) {
        /**
         * eventName is the string Firebase receives. Some sendEvent branches add an argument
         * before or after it, so the constant is not always the full logged name.
         */
        AuthorizationQRClicked("Auth_QR_Tap"),
        AuthorizationBtnConfirmClicked("Auth_Confirm_Btn"),
        AuthorizationUserAuthorized("Auth_Success"),
        AuthorizationSessionIsExpired("Auth_Session_Is_Expired"),
        AuthorizationTokenIsInvalid("Auth_Token_Is_Invalid"),
        AuthorizationOtpIsDisabled("Auth_Otp_Is_Disabled"),
        KycSessionIsExpired("Kyc_Session_Is_Expired"),

        ExchangeActiveOrdersClicked("Exchange_ActiveOrders_Tap"),
        ExchangeStopPriceClicked("Exchange_StopPrice_Tap"),
        ExchangeBuyClicked("Exchange_Buy_Tap"),
        ExchangeSellClicked("Exchange_Sell_Tap"),
        ExchangeBackToChartClicked("Exchange_Chart_Tap"),
        ExchangeSearchClicked("Exchange_Search_Tap"),
        ExchangeAddToFavorite("Exchange_Add_To_Favorite_Tap"),
        ExchangeRemoveFromFavorite("Exchange_Remove_From_Favorite_Tap"),
        ExchangeTimeAndSalesClicked("Exchange_Time_And_Sales_Tap"),
        ExchangeBuyMarketClicked("Exchange_Buy_Market_Tap"),
        ExchangeBuyLimitClicked("Exchange_Buy_Limit_Tap"),
        ExchangeSellMarketClicked("Exchange_Sell_Market_Tap"),
        ExchangeSellLimitClicked("Exchange_Sell_Limit_Tap"),
        ExchangePopupLimitClicked("Exchange_Popup_Limit_Tap"),
        ExchangePopupMarketClicked("Exchange_Popup_Market_Tap"),
        ExchangeClickedOrderbookForPrice("Exchange_Tap_Orderbook_For_Price"),
        ExchangeClickedAvlbForAmount("Exchange_Tap_Avlb_For_Amount"),
        ExchangeScrollOrderbook("Exchange_Scroll_Orderbook"),
        ExchangeMainPercents("Exchange_Main_Percents"),

        HomeMain("Home_Main_Nav"),
        HomeMainTab("Home_Main_Tab"),
        HomeMarketsClicked("Home_Markets_Tap"),
        HomeAddToFavorites("Home_Add_To_Favorites_Tap"),
        HomeRemoveFromFavorites("Home_Remove_From_Favorites_Tap"),
        HomeMainDepositClicked("Home_Main_Deposit_Tap"),
        HomeMainWithdrawClicked("Home_Main_Withdraw_Tap"),

        SymbolDetailButtonGoToTradingClicked("Symbol_Details_Go_To_Trading"),
        SymbolDetailButtonBuyClicked("Markets_Details_Buy_Tap"),
        SymbolDetailIndicatorsClicked("Markets_Details_Indicators_Tap"),
        SymbolDetailButtonSellClicked("Markets_Details_Sell_Tap"),
        SymbolDetailGraphicTab("Markets_Details_Chart_Tab"),
        SymbolDetailOrderBookClicked("Markets_Details_Book_Tap"),
        SymbolDetailTimesAndSalesClicked("Markets_Details_TimesSales_Tab"),
        SymbolDetailAddToFavorite("Markets_Details_Fav_Add"),
        SymbolDetailRemoveFromFavorite("Markets_Details_Fav_Remove"),
        /**
         * The trailing underscore joins the indicator name that sendEvent adds after it.
         */
        SymbolDetailIndicatorSelected("Exchange_Indicators_Settings_"),
        SymbolDetailIndicatorsAll("Exchange_Indicators_Settings_Total"),

        MarketsMain("Markets_Main_Nav"),
        MarketsMainTab("Markets_Main_Currency_Tab"),
        MarketsMainAddToFavorite("Markets_Main_Fav_Add"),
        MarketsMainRemoveFromFavorite("Markets_Main_Fav_Remove"),
        MarketsMainItemClicked("Markets_Main_Currency_Tap"),
        MarketsMainSearchClicked("Markets_Main_Search_Tap"),
        MarketsMainFilterClicked("Markets_Main_Filter_Tap"),

        OrdersMain("Orders_Main_Nav"),
        OrdersActiveOrdersClicked("Orders_ActiveOrders_Tap"),
        OrdersFilledOrdersClicked("Orders_FilledOrders_Tap"),
        OrdersMyTradesClicked("Orders_MyTrades_Tap"),
        OrdersFilterClicked("Orders_Filter_Tap"),
        OrdersTradeItemClicked("Orders_Trade_Item_Tap"),
        OrdersAcceptFilterClicked("Orders_Filter_Accept_Tap"),

        PinTouchIdUsed("Pin_TouchId_Used"),
        PinPasswordUsed("Pin_Password_Used"),

        TradesMain("Trades_Main_Nav"),
        TradesMainOrderType("Trades_Main_OrderType"),
        TradesMainChooseCurrencies("Trades_Main_CurrencySelect"),
        TradesMainBtnBuyClicked("Trades_Main_Buy_Btn"),
        TradesMainBtnSellClicked("Trades_Main_Sell_Btn"),
        TradesMainNewOrder("Trades_Main_NewOrder"),
        TradesMainOnGraphicClicked("Trades_Main_Chart_Tap"),
        TradesMainMyOrdersClicked("Trades_Main_MyOrders_Tap"),
        TradesMainMyTradesClicked("Trades_Main_MyTrades_Tap"),

        TradesHistoryOnTradeClicked("Trades_History_OnTrade_Tap"),

        NavigationOrdersClicked("Navigation_Orders_Tap"),

        AccountMain("Account_Main_Nav"),
        AccountMainSettingsClicked("Account_Main_Settings_Tap"),
        AccountMainDepositClicked("Account_Main_Deposit_Tap"),
        AccountMainTransferClicked("Account_Main_Transfer_Tap"),
        AccountMainWithdrawClicked("Account_Main_Withdraw_Tap"),
        AccountMainPaymentHistoryClicked("Account_Main_History_Tap"),
        AccountMainCurrencyClicked("Account_Main_Currency_Tap"),

        AccountBalanceTransferToMain("Account_Balance_TransferToMain"),
        AccountBalanceTransferToTrading("Account_Balance_TransferToTrading"),
        AccountBalanceSwapTransferTypeToMain("Account_swap_transfer_type_to_main"),
        AccountBalanceSwapTransferTypeToTrading("Account_Swap_Transfer_Type_To_Trading"),
        AccountBalanceToTradingClicked("Account_Balance_To_Trading_Clicked"),
        AccountBalanceToMainClicked("Account_Balance_To_Main_Clicked"),
        AccountBalanceDepositClicked("Account_Balance_Deposit_Tap"),
        AccountBalanceExchangeClicked("Account_Balance_Exchange_Tap"),
        AccountBalanceActiveOrdersClicked("Account_Balance_Active_Orders_Tap"),
        AccountBalanceSearchClicked("Account_Balance_Search_Tap"),
        AccountBalanceWithdrawClicked("Account_Balance_Withdraw_Tap"),
        AccountBalanceGoToTrading("Account_Balance_ToTrading_Tap"),

        AccountSettingsChangePinClicked("Account_Settings_ChangePin_Tap"),
        AccountSettingsPinEnabledClicked("Account_Settings_PinEnabled_Tap"),
        AccountSettingsOpenLicensesClicked("Account_Settings_Licenses_Tap"),
        AccountSettingsLogOutClicked("Account_Settings_Logout"),

        AccountPaymentHistoryTab("Account_History_Tab"),
        AccountPaymentHistoryHashClicked("Account_History_Hash_Tap"),
        AccountPaymentHistoryWithdrawDetail("Account_History_DithdrawDetail_Tap"),
        AccountPaymentHistoryTransfersDetail("Account_History_TransfersDetail_Tap"),

        AccountDepositCopyClicked("Account_Deposit_Copy_Tap"),
        AccountDepositShareClicked("Account_Deposit_Share_Tap"),

        OrderCanceled("Order_Canceled"),

        /**
         * Used as a name suffix: sendEvent places args[0] in front of this lowercase name.
         */
        SymbolDetailOrderBookAskChoose("currency_detail_order_book_choose_ask"),

        SuccessfulWithdraw("Successful_withdraw"),
        SuccessfulCancelOrder("Successful_cancel_order"),
        SuccessfulTransfer("successful_transfer"),
        SuccessfulOrderPlacement("successful_order_placement"),
        SuccessfulCreationOfANewAddress("successful_creation_of_a_new_address"),

        /**
         * The four TimeLoad events share one branch that logs a single Long under "time".
         */
        TimeLoadCharts("Time_Load_Charts"),
        TimeLoadOrderBook("Time_Load_OrderBook"),
        TimeLoadTimeAmpSales("Time_Load_TimeAmpSales"),
        TimeLoadBalance("Time_Load_Balance"),

        TransferClickedAvlbForAmount("Transfer_Tap_Avlb_For_Amount"),

        WithdrawMainAccountClicked("Withdraw_MainAccount_Tap"),
        WithdrawAddressIconClicked("Withdraw_Address_Icon_tap"),

        GlobalAddToFav("Global_Added_To_Fav"),
        GlobalRemoveFromFav("Global_Removed_From_Fav"),

        ErrorTimeTickers("Error_Time_Tickers"),
        ErrorTimeOrderBook("Error_Time_Orderbook"),
        /**
         * The three Error events share one branch that logs errorCode, message and an optional
         * "from" value.
         */
        ErrorResponseRest("Error_Rest"),
        ErrorResponseSocket("Error_Socket"),
        ErrorWithdraw("Error_withdraw"),

        /**
         * Has its own branch in sendEvent that logs nothing, so it never falls through to the
         * default send by name.
         */
        Commission("Amount_and_Commission"),

        RateUsShow("Rating_Show"),
        RateUsNeverAsk("Rating_Never_Ask"),
        RateUsAskLater("Rating_Ask_Later"),
        RateUsGooglePlay("Rating_GP_Pressed"),
        RateUsFeedback("Rating_Feedback_Pressed"),

        SearchClickedAction("Search_Clicked_Action"),

        /**
         * Carries an "auth" value of "yes" or "no", taken from a Boolean argument.
         */
        SessionStart("Session_Start_Android"),

        SettingsMainLanguage("Settings_Main_Language"),
        SettingsMainSupport("Settings_Main_Support"),
        SettingsMainChangePin("Settings_Main_ChangePIN"),
        SettingsMain2fa("Settings_Main_2FA"),
        SettingsMainChangePass("Settings_Main_ChangePass"),
        SettingsMainTos("Settings_Main_TOS"),
        SettingsMainFees("Settings_Main_Fees"),
        SettingsMainAbout("Settings_Main_About"),
        SettingsMainLogout("Settings_Main_Logout"),

        SettingsChangePassBack("Settings_ChangePass_Back"),
        SettingsChangePassCurrentEye("Settings_ChangePass_CurrentEye"),
        SettingsChangePassNewEye("Settings_ChangePass_NewEye"),
        SettingsChangePassConfirm("Settings_ChangePass_Confirm"),

        AuthLoginSkip("Auth_Login_Skip"),
        AuthLoginEye("Auth_Login_Eye"),
        AuthLoginLogin("Auth_Login_Login"),
        AuthResetPass("Auth_ResetPass"),
        AuthLoginTab("Auth_Login_Tab"),

        SuccessLogin("Success_Login"),

        Auth2FABack("Auth_2FA_Back"),
        Auth2FAPaste("Auth_2FA_Paste"),
        Auth2FAConfirm("Auth_2FA_Confirm"),
        Auth2FASupport("Auth_2FA_Support"),
        Auth2FAOpenGA("Auth_2FA_OpenGA"),

        AuthResetPassBack("Auth_ResetPass_Back"),
        AuthResetPassSubmit("Auth_ResetPass_Submit"),
        AuthResetPassResendEmail("Auth_ResetPass_ResendEmail"),
        AuthResetPassSupport("Auth_ResetPass_Support"),
        AuthResetPassEye("Auth_ResetPass_Eye"),
        AuthResetPassConfirm("Auth_ResetPass_Confirm"),
        AuthResetPassExpiredLinkResend("Auth_ResetPass_ExpiredLink_Resend"),

        AuthSignupTab("Auth_Signup_Tab"),
        AuthSignupEye("Auth_Signup_Eye"),
        AuthSignupTOS("Auth_Signup_TOS"),
        AuthSignupSkip("Auth_Signup_Skip"),
        AuthSignupSignup("Auth_Signup_Signup"),
        AuthSignupBack("Auth_Signup_Back"),
        AuthSignupResendEmail("Auth_Signup_ResendEmail"),
        AuthSignupSupport("Auth_Signup_Support"),

        SuccessSignUp("Success_Signup"),

        AuthPrivacyPolicyBack("Auth_PrivacyPolicy_Back"),
        AuthPrivacyPolicyConfirm("Auth_PrivacyPolicy_Confirm"),

        TwoFASetupMainBack("2FASetup_Main_Back"),
        TwoFASetupMainGAInstall("2FASetup_Main_Back"),
        TwoFASetupMainStart("2FASetup_Main_Start"),

        TwoFASetupBackupBack("2FASetup_Backup_Back"),
        TwoFASetupBackupCopy("2FASetup_Backup_Copy"),
        TwoFASetupBackupConfirm("2FASetup_Backup_Confirm"),

        TwoFASetupBack("2FASetup_Back"),
        TwoFASetupGAExportKey("2FASetup_GAExportKey"),
        TwoFASetupCopyKey("2FASetup_CopyKey"),
        TwoFASetupNext("2FASetup_Next"),
        TwoFASetupSupport("2FASetup_Support"),

        /**
         * Expects two String arguments: the setup flag and the entered code, whose length selects
         * the logged method.
         */
        SuccessEnter2FA("Success_Enter2FA"),
        SuccessRemove2FA("Success_Remove2FA"),

        Settings2faBack("Settings_2FA_Back"),
        Settings2faDelete("Settings_2FA_Delete"),

        TwoFaConfirmDeleteSupport("2FAConfirmDelete_Support"),
        TwoFaConfirmDeleteFees("2FAConfirmDelete_Fees"),

        SettingsMainKYC("Settings_Main_KYC"),

        KYCStartMainExitKYC("KYC_Main_ExitKYC"),
        KYCPhoneMainExitKYC("KYC_Phone_Main_ExitKYC"),
        KYCPhoneVerifyExitKYC("KYC_Phone_Verify_ExitKYC"),
        KYCPersonalInfoExitKYC("KYC_PersonalInfo_ExitKYC"),
        KYCAddressExitKYC("KYC_Address_ExitKYC"),
        KYCDocumentsExitKYC("KYC_Documents_ExitKYC"),
        KYCFinalExitKYC("KYC_Final_ExitKYC"),
        KYCSelfieExitKYC("KYC_Selfie_ExitKYC"),
        KYCIDExitKYC("KYC_ID_ExitKYC"),
        KYCCommentsExitKYC("KYC_Comments_ExitKYC"),
        KYCRejectedExitKYC("KYC_Rejected_ExitKYC"),
        KYCProofOfAddressExitKYC("KYC_ProofOfAddress_ExitKYC"),

        /**
         * Logs the String in args[0] under "state".
         */
        KYC_Main_Start("KYC_Main_Start"),
        KYCPhoneMainCountryList("KYC_Phone_Main_CountryList"),
        KYCPhoneMainNext("KYC_Phone_Main_Next"),
        KYCPhoneVerified("KYC_Phone_Verified"),
        KYCPhoneVerifyBack("KYC_Phone_Verify_Back"),
        KYCPersonalInfoNext("KYC_PersonalInfo_Next"),
        KYCAddressNext("KYC_Address_Next"),
        KYCAddressBack("KYC_Address_Back"),
        KYCDocumentsIDInfo("KYC_Documents_IDInfo"),
        KYCDocumentsIDUpload("KYC_Documents_IDUpload"),
        KYCDocumentsSelfieInfo("KYC_Documents_SelfieInfo"),
        KYCDocumentsSelfieUpload("KYC_Documents_SelfieUpload"),
        KYCDocumentsNext("KYC_Documents_Next"),
        KYCDocumentsBack("KYC_Documents_Back"),
        KYCDocumentsDelete("KYC_Documents_Delete"),
        KYCSelfieGotIt("KYC_Selfie_GotIt"),
        KYCSelfieUpload("KYC_Selfie_Upload"),
        KYCIDGotIt("KYC_ID_GotIt"),
        KYCIDUpload("KYC_ID_Upload"),
        KYCCommentsSupport("KYC_Comments_Support"),
        KYCCommentsOK("KYC_Comments_OK"),
        KYCRejectedSupport("KYC_Rejected_Support"),
        KYCRejectedOK("KYC_Rejected_OK"),
        KYCProofOfAddressUpload("KYC_ProofOfAddress_Upload"),

        KYCFinalEdit("KYC_Final_Edit"),
        KYCInfoReqEdit("KYC_InfoReq_Edit"),
        KYCFinalSubmit("KYC_Final_Submit"),
        KYCAccountVerifiedGreat("KYC_AccountVerified_Great"),
        KYCInfoReqResubmit("KYC_InfoReq_Resubmit"),

        LogoutSuccess("Logout_Success")

    }

    /**
     * Not referenced inside sendEvent. Its value strings reach a bundle only when a caller passes
     * them as String arguments.
     */
    enum class Params(val value: String) {
        HOME("home_page"),
        MARKETS("markets_page"),
        EXCHANGE("exchange_page"),
        CHART_PORTRAIT("chart_portrait"),
        CHART_LANDSCAPE("chart_landscape")
    }

    /**
     * DIGIT_CODE, BACKUP_CODE and UNKNOWN are chosen by code length in the SuccessEnter2FA branch,
     * which logs .value, not the constant name.
     */
    enum class TwoFaParams(val value: String) {
        PART_OF_SETUP_YES("yes"),
        PART_OF_SETUP_NO("no"),
        DIGIT_CODE("DigitCode"),
        BACKUP_CODE("Backup"),
        UNKNOWN("Unknown")
    }

    /**
     * The SessionStart branch logs .value under "auth", so renaming a constant leaves the logged
     * strings unchanged.
     */
    enum class SessionParams(val value: String) {
        YES("yes"),
        NO("no"),
    }
}
