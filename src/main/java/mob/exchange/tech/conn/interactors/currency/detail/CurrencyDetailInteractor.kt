/*
 * Gathers the data for one currency's detail view and pushes it to three listeners. requestData
 * starts Rx subscriptions for the MAIN, TRADING and ORDERS balances and the transaction history,
 * observes the withdraw and payment information rights, then hands over the currency and its
 * exchange pairs directly. The currency name and listeners are read when requestData runs, so the
 * setters must be called first. onCleared drops the listeners, disposes the subscriptions and
 * removes the observers.
 */
package mob.exchange.tech.conn.interactors.currency.detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import mob.exchange.tech.conn.models.dto.Account
import mob.exchange.tech.conn.models.dto.CurrencyTransactionHistory
import mob.exchange.tech.conn.models.dto.ExchangePair
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.repository.currency.detail.ICurrencyBalanceRepository
import mob.exchange.tech.conn.repository.currency.detail.ICurrencyDetailRepository
import mob.exchange.tech.conn.utils.ApiRightsStateScheduler

class CurrencyDetailInteractor(
        private val currencyRepository: ICurrencyDetailRepository,
        private val balanceRepository: ICurrencyBalanceRepository,
        apiRightsScheduler: ApiRightsStateScheduler
) : ICurrencyDetailInteractor {
    /**
     * Holds every balance and history subscription so onCleared can dispose them together; clear()
     * leaves it usable for a later requestData.
     */
    private val compositeDisposable = CompositeDisposable()
    private var currencyName: String = ""
    private var accountListener: ICurrencyDetailInteractor.AccountBalancesListener? = null
    private var currencyListener: ICurrencyDetailInteractor.CurrencyDetailListener? = null
    private var apiRightsListener: ICurrencyDetailInteractor.ApiRightsListener? = null

    /**
     * Either lookup may yield null if accessKeys has no entry for that right, and then that right
     * is neither observed nor reported.
     */
    private val apiRightWithdraw = apiRightsScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.WITHDRAW]
    private val apiRightPaymentInfo = apiRightsScheduler.accessKeys[ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION]
    /**
     * Kept as fields so removeObserver in onCleared gets the same instances that observeForever
     * registered.
     */
    private val withdrawObserver = object : Observer<ApiRightsStateScheduler.State> {
        override fun onChanged(state: ApiRightsStateScheduler.State) {
            apiRightsListener?.onApiRightUpdate(ApiRightsStateScheduler.ApiRights.WITHDRAW, state)
        }
    }
    private val paymentInfoObserver = object : Observer<ApiRightsStateScheduler.State> {
        override fun onChanged(state: ApiRightsStateScheduler.State) {
            apiRightsListener?.onApiRightUpdate(ApiRightsStateScheduler.ApiRights.PAYMENT_INFORMATION, state)
        }
    }

    override fun setCurrencyName(currencyName: String) {
        this.currencyName = currencyName
    }

    override fun setAccountListener(listener: ICurrencyDetailInteractor.AccountBalancesListener) {
        this.accountListener = listener
    }

    override fun setCurrencyListener(listener: ICurrencyDetailInteractor.CurrencyDetailListener) {
        this.currencyListener = listener
    }

    override fun setApiRightsListener(listener: ICurrencyDetailInteractor.ApiRightsListener) {
        this.apiRightsListener = listener
    }

    override fun requestData() {
        subscribeToBalance(Account.MAIN)
        subscribeToBalance(Account.TRADING)
        subscribeToBalance(Account.ORDERS)
        subscribeToTransactionHistory()

        // Without a lifecycle owner these observers stay registered until onCleared removes them;
        // LiveData requires this on the main thread and delivers any current value at once.
        apiRightWithdraw?.observeForever(withdrawObserver)
        apiRightPaymentInfo?.observeForever(paymentInfoObserver)

        // Unlike balances and history, these are read synchronously and delivered once; a null
        // currency is skipped, and results are lost if the listener is not yet set.
        currencyRepository.getCurrency(currencyName)?.let {
            currencyListener?.onCurrencyFetch(it)
        }

        currencyRepository.getExchangePairs(currencyName).let {
            currencyListener?.onExchangePairsFetch(it)
        }
    }

    override fun onCleared() {
        accountListener = null
        currencyListener = null
        apiRightsListener = null

        compositeDisposable.clear()

        apiRightWithdraw?.removeObserver(withdrawObserver)
        apiRightPaymentInfo?.removeObserver(paymentInfoObserver)
    }

    /**
     * The account is captured per subscription so the listener can tell the three balance streams
     * apart; work runs on the io scheduler and callbacks on the main thread, and an error ends
     * only that stream after reaching onError.
     */
    private fun subscribeToBalance(account: Account) {
        balanceRepository.getBalanceUpdateObservable(account, currencyName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ balance ->
                    accountListener?.onBalanceUpdate(account, balance)
                }, { error -> accountListener?.onError(error) })
                .also { compositeDisposable.add(it) }
    }

    private fun subscribeToTransactionHistory() {
        currencyRepository.getTransactionHistory(currencyName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ history ->
                    currencyListener?.onTransactionHistoryUpdate(history)
                }, { error -> currencyListener?.onError(error) })
                .also { compositeDisposable.add(it) }
    }
}
