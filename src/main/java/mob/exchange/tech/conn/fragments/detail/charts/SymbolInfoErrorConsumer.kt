/*
 * Shared RxJava error consumer that accepts any Throwable and does nothing with it.
 */
package mob.exchange.tech.conn.fragments.detail.charts

import io.reactivex.functions.Consumer

object SymbolInfoErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable?) {

    }
}
