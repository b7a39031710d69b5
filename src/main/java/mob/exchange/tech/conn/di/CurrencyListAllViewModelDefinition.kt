/*
 * Koin definition that builds a CurrencyListViewModel backed by the ICurrencyListInteractor bound
 * under the ALL tag.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.account.select_currency.CurrencyListViewModel
import mob.exchange.tech.conn.interactors.currency_list.ICurrencyListInteractor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal class CurrencyListAllViewModelDefinition : Function2<Scope, DefinitionParameters, CurrencyListViewModel> {
	override fun invoke(scope: Scope, params: DefinitionParameters): CurrencyListViewModel = CurrencyListViewModel(
		scope.get<ICurrencyListInteractor>(named(CurrencyListInteractorTag.ALL.name))
	)

} // CurrencyListAllViewModelDefinition
