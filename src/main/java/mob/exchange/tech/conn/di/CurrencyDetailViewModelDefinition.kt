/*
 * Koin definition that creates a CurrencyDetailViewModel, taking its ICurrencyDetailInteractor
 * from the requesting scope.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.currency.detail.CurrencyDetailViewModel
import mob.exchange.tech.conn.interactors.currency.detail.ICurrencyDetailInteractor

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class CurrencyDetailViewModelDefinition : Function2<Scope, DefinitionParameters, CurrencyDetailViewModel> {
	/**
	 * A fresh view model is built on each invocation, and the interactor's own definition decides
	 * whether instances share it.
	 */
	override fun invoke(scope: Scope, params: DefinitionParameters): CurrencyDetailViewModel = CurrencyDetailViewModel(
		scope.get<ICurrencyDetailInteractor>(),
	)

} // CurrencyDetailViewModelDefinition
