/*
 * Builds the shared SymbolDetailViewModel through Koin when invoked. The view model is scoped to
 * the ViewModelStoreOwner that `from` returns, so fragments sharing that owner, such as the host
 * activity, get the same instance.
 */
package mob.exchange.tech.conn.fragments.detail.symboldetail

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

class SymbolDetailViewModelProvider(private val fragment: Fragment, private val qualifier: Qualifier?,
                                    private val from: () -> ViewModelStoreOwner,
                                    private val parameters: (() -> DefinitionParameters)?) : Function0<ViewModel> {
	override fun invoke(): ViewModel {
		// `from` and `parameters` are passed through unevaluated, so Koin decides when they run.
		return fragment.getSharedViewModel(SymbolDetailViewModel::class, qualifier, from, parameters)
	}
	
}
