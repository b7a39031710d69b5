/*
 * Gives a currency screen its balances, currency details, transaction history, exchange pairs and
 * two API permission states as LiveData, filled by interactor callbacks. The view model registers
 * itself as all three interactor listeners on construction, and LiveData keeps the last value for
 * observers that attach later. Setting currencyName forwards the name to the interactor, and
 * requestData asks the interactor to fetch. Balance and permission callbacks write only when the
 * value differs, while the other callbacks always write. onCleared passes teardown on to the
 * interactor.
 */
package mob.exchange.tech.conn.fragments.currency.detail

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import mob.exchange.tech.conn.interactors.currency.detail.ICurrencyDetailInteractor
import mob.exchange.tech.conn.models.dto.Account
import mob.exchange.tech.conn.models.dto.CurrencyTransactionHistory
import mob.exchange.tech.conn.models.dto.ExchangePair
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.models.single_event.Action
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler
import mob.exchange.tech.conn.utils.ErrorWrapper

class CurrencyDetailViewModel(private val interactor: ICurrencyDetailInteractor) : ViewModel(),
    ICurrencyDetailInteractor.AccountBalancesListener,
    ICurrencyDetailInteractor.CurrencyDetailListener,
    ICurrencyDetailInteractor.ApiRightsListener {

    // FALSE == positive balance | TRUE == empty balance
    var isMainBalanceEmpty = false
        get() = _mainBalance.value == 0.0
        private set
    /**
     * Both flags are computed from the LiveData on every read: before any balance arrives the
     * value is null, so the flag is false, and only exactly 0.0 gives true.
     */
    var isTradingBalanceEmpty = false
        get() = _tradingBalance.value == 0.0
        private set

    private val _mainBalance = MutableLiveData<Double>()
    private val _tradingBalance = MutableLiveData<Double>()
    private val _ordersBalance = MutableLiveData<Double>()
    private val _transactionHistory = MutableLiveData<List<CurrencyTransactionHistory>>()
    private val _currency = MutableLiveData<CurrencyResponse>()
    private val _exchangePairs = MutableLiveData<List<ExchangePair>>()
    private val _apiRightWithdraw = MutableLiveData<ApiRightsStateScheduler.State>()
    private val _apiRightPaymentInfo = MutableLiveData<ApiRightsStateScheduler.State>()
    private val _showError = MutableLiveData<Action>()

    /**
     * Init runs after the LiveData fields above are initialized, so a callback made synchronously
     * during registration finds them ready.
     */
    init {
        interactor.setAccountListener(this)
        interactor.setCurrencyListener(this)
        interactor.setApiRightsListener(this)
    }

    fun requestData() = interactor.requestData()

    /**
     * The initial empty name is not sent, because an initializer does not call the setter; every
     * later assignment, including a repeated one, is forwarded.
     */
    var currencyName: String = ""
        set(value) {
            field = value
            interactor.setCurrencyName(value)
        }

    val mainBalance: LiveData<Double>
        get() = _mainBalance

    val tradingBalance: LiveData<Double>
        get() = _tradingBalance

    val ordersBalance: LiveData<Double>
        get() = _ordersBalance

    val currency: LiveData<CurrencyResponse>
        get() = _currency

    val apiRightWithdraw: LiveData<ApiRightsStateScheduler.State>
        get() = _apiRightWithdraw

    val apiRightPaymentInformation: LiveData<ApiRightsStateScheduler.State>
        get() = _apiRightPaymentInfo

    val transactionHistory: LiveData<List<CurrencyTransactionHistory>>
        get() = _transactionHistory

    val exchangePairs: LiveData<List<ExchangePair>>
        get() = _exchangePairs

    val showError: MutableLiveData<Action>
        get() = _showError

    override fun onBalanceUpdate(account: Account, balance: Double) {
        when (account) {
            Account.MAIN -> {
                // The first balance always gets written because the value starts as null; an equal
                // later balance is skipped, so observers are not notified again. Setting value
                // directly means these callbacks must run on the main thread.
                if (_mainBalance.value != balance)
                    _mainBalance.value = balance
            }
            Account.TRADING -> {
                if (_tradingBalance.value != balance)
                    _tradingBalance.value = balance
            }
            Account.ORDERS -> {
                if (_ordersBalance.value != balance)
                    _ordersBalance.value = balance
            }
        }
    }

    override fun onCurrencyFetch(currency: CurrencyResponse) {
        // No equality check here, so observers fire even when identical data arrives again.
        _currency.value = currency
    }

    override fun onTransactionHistoryUpdate(history: List<CurrencyTransactionHistory>) {
        _transactionHistory.value = history
    }

    override fun onExchangePairsFetch(pairs: List<ExchangePair>) {
        _exchangePairs.value = pairs
    }

    override fun onError(error: Throwable) {
        ErrorWrapper.onError(error)
        // A new Action is set for every error, so the screen is told about each one separately
        // after ErrorWrapper has handled it.
        _showError.value = Action(true)
    }

    override fun onApiRightUpdate(
        apiRight: ApiRightsStateScheduler.ApiRights,
        state: ApiRightsStateScheduler.State
    ) {
        // Only WITHDRAW and PAYMENT_INFORMATION are stored; any other right is ignored.
        if (apiRight == ApiRightsStateScheduler.ApiRights.WITHDRAW) {
            if (_apiRightWithdraw.value != state)
                _apiRightWithdraw.value = state
        } else if (apiRight == ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION) {
            if (_apiRightPaymentInfo.value != state)
                _apiRightPaymentInfo.value = state
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The interactor is told only after the ViewModel's own cleanup has run.
        interactor.onCleared()
    }
}
