/*
 * Koin definition that creates a SelectCountryKycViewModel, handing it an IKycIsoCountryRepository
 * directly, whereas the other definitions here pass interactors.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.fragments.kyc.select_country.SelectCountryKycViewModel
import mob.exchange.tech.conn.repository.kyc.iso_country.IKycIsoCountryRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class SelectCountryKycViewModelDefinition : Function2<Scope, DefinitionParameters, SelectCountryKycViewModel> {
	/**
	 * If no repository binding is reachable from this scope, Koin throws when this runs.
	 */
	override fun invoke(scope: Scope, params: DefinitionParameters): SelectCountryKycViewModel = SelectCountryKycViewModel(
		scope.get<IKycIsoCountryRepository>(),
	)

} // SelectCountryKycViewModelDefinition
