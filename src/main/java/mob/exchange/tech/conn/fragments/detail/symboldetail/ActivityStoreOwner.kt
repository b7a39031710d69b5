/*
 * Supplies a fragment's host activity as a ViewModelStoreOwner when invoked, throwing if the
 * fragment is detached.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

class ActivityStoreOwner(private val fragment: Fragment) : Function0<ViewModelStoreOwner> {
	override fun invoke(): ViewModelStoreOwner {
		return fragment.activity as ViewModelStoreOwner
	}
	
}
