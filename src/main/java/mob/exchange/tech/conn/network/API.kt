/*
 * Declares Retrofit endpoints under /api/2 for public market data, account funds, trading and
 * history. Retrofit builds each call from these annotations. Most methods return RxJava Observable
 * or Single, and only withdraw returns a Retrofit Call. Retrofit leaves out a query or form field
 * whose value is null, so nullable parameters are optional filters. Kotlin default values apply
 * only when the caller omits the argument.
 */
package mob.exchange.tech.conn.network

import io.reactivex.Observable
import io.reactivex.Single
import mob.exchange.tech.conn.models.rest.ActiveOrdersResponse
import mob.exchange.tech.conn.models.rest.AskBidResponse
import mob.exchange.tech.conn.models.rest.BalanceResponse
import mob.exchange.tech.conn.models.rest.CurrencyResponse
import mob.exchange.tech.conn.models.rest.DepositResponse
import mob.exchange.tech.conn.models.rest.FeeResponse
import mob.exchange.tech.conn.models.rest.OrderHistoryResponse
import mob.exchange.tech.conn.models.rest.SymbolResponse
import mob.exchange.tech.conn.models.rest.TradesResponse
import mob.exchange.tech.conn.models.rest.TradingBalanceResponse
import mob.exchange.tech.conn.models.rest.TransactionHistoryResponce
import mob.exchange.tech.conn.models.rest.TransferResponse
import mob.exchange.tech.conn.models.rest.WithdrawResponse
import mob.exchange.tech.conn.models.rpc.params.TickerParams
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Data proccessor class
 */

interface API {
    @GET("/api/2/public/currency")
    fun getCurrencies(): Observable<List<CurrencyResponse>>

    /**
     * A Single emits exactly one CurrencyResponse or an error, unlike the list endpoints that use
     * Observable.
     */
    @GET("/api/2/public/currency/{symbol}")
    fun getCurrency(@Path("symbol") symbol: String): Single<CurrencyResponse>

    @GET("/api/2/public/symbol")
    fun getSymbols(): Observable<List<SymbolResponse>>

    @GET("/api/2/public/symbol/{pair}")
    fun getPairInfo(@Path("pair") pair: String): Single<SymbolResponse>

    /**
     * The ticker list reuses TickerParams, the same type that TickerResponse carries as its RPC
     * params.
     */
    @GET("/api/2/public/ticker")
    fun getTicker(): Observable<List<TickerParams>>

    /**
     * Unless the caller passes another value, limit is sent as 100.
     */
    @GET("/api/2/public/orderbook/{symbol}")
    fun getOrderbook(@Path("symbol") symbol: String, @Query("limit") limit: Int = 100): Observable<AskBidResponse>

    @GET("/api/2/public/trades/{symbol}")
    fun getTrades(@Path("symbol") symbol: String): Observable<List<TradesResponse>>

    @GET("/api/2/account/balance")
    fun getBalance(): Observable<List<BalanceResponse>>

    @GET("/api/2/trading/balance")
    fun getTradingBalance(): Observable<List<TradingBalanceResponse>>

    @GET("/api/2/account/crypto/address/{currency}")
    fun getDepositAddress(@Path("currency") currency: String): Observable<DepositResponse>

    /**
     * This uses the same path as getDepositAddress but with POST, so the two are told apart only
     * by the HTTP method.
     */
    @POST("/api/2/account/crypto/address/{currency}")
    fun newDepositAddress(@Path("currency") currency: String): Observable<DepositResponse>

    /**
     * Retrofit2 returns call class
     */
    @FormUrlEncoded
    @POST("/api/2/account/crypto/withdraw")
    fun withdraw(@Field("currency") currency: String, @Field("amount") amount: Double, @Field("address") address: String): Call<WithdrawResponse>

    /**
     * Retrofit2 returns Observable class
     */
    @FormUrlEncoded
    @POST("/api/2/account/crypto/withdraw")
    fun withdrawRx(
            @Field("currency") currency: String,
            @Field("amount") amount: Double,
            @Field("address") address: String,
            @Field("paymentId") paymentId: String?,
            @Field("includeFee") includeFee: Boolean? = true
    ): Observable<WithdrawResponse>


    /**
     * This uses offset paging on the same path as getTransactionHistory. For example, offset 1000
     * with the default limit 1000 asks for the second block of 1000 records.
     */
    @GET("/api/2/account/transactions")
    fun getTransactionHistoryMore(@Query("offset") offset: Int, @Query("limit") limit: Int = 1000): Observable<List<TransactionHistoryResponce>>

    /**
     * Sends only limit (default 1000) and no offset, so it requests the first page.
     */
    @GET("/api/2/account/transactions")
    fun getTransactionHistory(@Query("limit") limit: Int = 1000): Observable<List<TransactionHistoryResponce>>

    /**
     * All three values are sent as form fields; type is passed as a free string and is not checked
     * here.
     */
    @FormUrlEncoded
    @POST("/api/2/account/transfer")
    fun transfer(@Field("currency") currency: String,
                 @Field("amount") amount: Double,
                 @Field("type") type: String): Observable<TransferResponse>

    /**
     * by is always sent and defaults to "timestamp". from and till are omitted while null.
     */
    @GET("/api/2/history/trades")
    fun getTradesHistory(
        @Query("limit") limit: Int,
        @Query("from") from: String? = null,
        @Query("till") till: String? = null,
        @Query("by") by: String = "timestamp"
    ): Observable<List<OrderHistoryResponse>>

    /**
     * This pages the same trade history by offset, and unlike getTradesHistory it sends no by
     * parameter.
     */
    @GET("/api/2/history/trades")
    fun getMoreTrades(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("from") from: String? = null,
        @Query("till") till: String? = null
    ): Observable<List<OrderHistoryResponse>>

    /**
     * Every filter is nullable and omitted when null, except by, which is always sent as
     * "timestamp" unless overridden.
     */
    @GET("/api/2/history/order")
    fun getOrderHistory(
        @Query("symbol") symbol: String? = null,
        @Query("from") from: String? = null,
        @Query("till") till: String? = null,
        @Query("by") by: String = "timestamp",
        @Query("limit") limit: Int? = null,
        @Query("clientOrderId") clientOrderId: String? = null,
        @Query("offset") offset: Int? = null
    ): Observable<List<ActiveOrdersResponse>>

    @GET("/api/2/trading/fee/{symbol}")
    fun getTradingCommission(@Path("symbol") symbol: String): Observable<FeeResponse>

    /**
     * The Kotlin parameter is named currency but is sent as the symbol query; when it is null, no
     * filter is sent.
     */
    @GET("/api/2/order")
    fun getActiveOrders(@Query("symbol") currency: String? = null): Observable<List<ActiveOrdersResponse>>

    /**
     * The value of orderID fills the clientOrderId path segment.
     */
    @DELETE("/api/2/order/{clientOrderId}")
    fun cancelOrder(@Path("clientOrderId") orderID: String): Observable<ActiveOrdersResponse>
}
