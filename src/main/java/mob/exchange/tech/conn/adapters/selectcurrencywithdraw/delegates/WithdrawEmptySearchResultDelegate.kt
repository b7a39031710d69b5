/*
 * Maps WithdrawEmptySearchResult items to a WithdrawEmptySearchResultViewHolder over the
 * item_withdraw_empty_search_result layout. Unlike the currency delegate, it takes no listener and
 * attaches no click handling, so this row only displays content.
 */
package mob.exchange.tech.conn.adapters.selectcurrencywithdraw.delegates

import android.view.View
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.adapters.delagates.Delegate
import mob.exchange.tech.conn.adapters.delagates.DelegateViewHolder
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.WithdrawEmptySearchResult
import mob.exchange.tech.conn.adapters.selectcurrencywithdraw.WithdrawEmptySearchResultViewHolder

class WithdrawEmptySearchResultDelegate : Delegate<WithdrawEmptySearchResult>(WithdrawEmptySearchResult::class.java) {

    override fun onCreateViewHolder(view: View): DelegateViewHolder<WithdrawEmptySearchResult> =
        WithdrawEmptySearchResultViewHolder(view)

    /**
     * This layout resource is what the delegate base is given for rows of this type.
     */
    override val layout: Int = R.layout.item_withdraw_empty_search_result
}
