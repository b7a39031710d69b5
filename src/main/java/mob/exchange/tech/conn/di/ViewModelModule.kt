/*
 * Collects the app's screen view models into one Koin module, so activities and fragments can
 * resolve them by type, or by type plus name. Each entry hands a definition lambda to the
 * viewModel DSL, and Koin runs that lambda whenever a new instance is needed. Most entries take
 * their type from the definition's return type. Types registered more than once carry a named
 * qualifier, and callers must ask with that same name to get the matching instance.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.home.viewmodel.HomeTabBaseViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Built once at startup; none of the definitions below runs until Koin is asked for that view
 * model.
 */
val viewModelModule: Module = module {
    // Both home-tab entries bind the same type, HomeTabBaseViewModel, so only the tag's name
    // string tells them apart; asking for BASE gives a HomeTabViewModel.
    viewModel<HomeTabBaseViewModel>(named(HomeTabViewModelTag.BASE.name), definition = HomeTabViewModelDefinition)
    // The same lookup with the FAVORITE name gives a HomeTabFavoriteViewModel instead, so one
    // screen class can be backed by either instance.
    viewModel<HomeTabBaseViewModel>(named(HomeTabViewModelTag.FAVORITE.name), definition = HomeTabFavoriteViewModelDefinition)
    viewModel(definition = MarketsViewModelDefinition)
    viewModel(definition = SymbolDetailViewModelDefinition)
    // Entries written with parentheses call a function that returns the definition, while entries
    // without them pass a stored definition value.
    viewModel(definition = SettingsViewModelDefinition())
    viewModel(definition = MainActivityViewModelDefinition)
    viewModel(definition = LoginViewModelDefinition)
    viewModel(definition = LoginOtpViewModelDefinition)
    viewModel(definition = ConfirmDeleteOtpViewModelDefinition)
    viewModel(definition = RegistrationViewModelDefinition)
    viewModel(definition = RegistrationResendViewModelDefinition)
    viewModel(definition = RegistrationVerificationViewModelDefinition)
    viewModel(definition = OtpDescriptionViewModelDefinition)
    viewModel(definition = OtpBackupCodeViewModelDefinition)
    viewModel(definition = OtpSavingViewModelDefinition)
    viewModel(definition = OtpConfirmSavingViewModelDefinition)
    viewModel(definition = OtpVerificationViewModelDefinition)
    viewModel(definition = OtpCreateViewModelDefinition)
    viewModel(definition = ManageOtpViewModelDefinition)
    viewModel(definition = RecoveryInputEmailViewModelDefinition)
    viewModel(definition = PinViewModelDefinition())
    viewModel(definition = RecoveryConfirmationViewModelDefinition())
    viewModel(definition = RecoveryNewPasswordViewModelDefinition())
    viewModel(definition = ChangePasswordViewModelDefinition())
    viewModel(definition = KycStartViewModelDefinition())
    viewModel(definition = KycInputMobileViewModelDefinition())
    viewModel(definition = KycVerifyMobileViewModelDefinition())
    viewModel(definition = KycPersonViewModelDefinition())
    viewModel(definition = KycAddressViewModelDefinition)
    viewModel(definition = KycIdentityViewModelDefinition)
    viewModel(definition = KycProofOfAddressViewModelDefinition)
    viewModel(definition = KycVerificationViewModelDefinition)
    viewModel(definition = SelectCountryKycViewModelDefinition())
    viewModel(definition = CurrencyDetailViewModelDefinition())
    // The currency-list view models are told apart by a tag name, so a caller must pass VM_DEPOSIT
    // or VM_ALL as the qualifier.
    viewModel(named(CurrencyListViewModelTag.VM_DEPOSIT.name), definition = CurrencyListDepositViewModelDefinition())
    viewModel(named(CurrencyListViewModelTag.VM_ALL.name), definition = CurrencyListAllViewModelDefinition())
}
