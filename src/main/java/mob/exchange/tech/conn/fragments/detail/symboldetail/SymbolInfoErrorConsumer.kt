/*
 * A single shared RxJava error Consumer that serves every subscription using it.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import io.reactivex.functions.Consumer

internal object SymbolInfoErrorConsumer : Consumer<Throwable> {
	override fun accept(mistake: Throwable?) {
		// Errors are ignored.
	}
}
