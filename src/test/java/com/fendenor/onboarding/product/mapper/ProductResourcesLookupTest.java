/*
 * Checks that each of the four product resource interfaces, when looked up through the factory
 * singleton, gives an instance of its matching implementation class.
 */
package com.fendenor.onboarding.product.mapper;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dbp.core.api.Resource;
import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.fendenor.onboarding.product.resource.api.CollateralResource;
import com.fendenor.onboarding.product.resource.api.FundingPositionResource;
import com.fendenor.onboarding.product.resource.api.MortgageCompositionResource;
import com.fendenor.onboarding.product.resource.api.ProductSelectionResource;
import com.fendenor.onboarding.product.resource.impl.CollateralResourceImpl;
import com.fendenor.onboarding.product.resource.impl.FundingPositionResourceImpl;
import com.fendenor.onboarding.product.resource.impl.MortgageCompositionResourceImpl;
import com.fendenor.onboarding.product.resource.impl.ProductSelectionResourceImpl;

import org.junit.jupiter.api.Test;

class ProductResourcesLookupTest {

	/**
	 * Gets the ResourceFactory from the factory singleton and asks it for the instance mapped to
	 * the given resource interface; each assertion below goes through this one path.
	 */
	private static <T extends Resource> T lookUp(Class<T> resource) {
		return ((ResourceFactory) DBPAPIAbstractFactoryImpl.getInstance().getFactoryInstance(ResourceFactory.class))
				.getResource(resource);
	}

	@Test
	void eachProductResourceResolvesToItsImplementation() {
		// assertInstanceOf checks the runtime class, so a mapping to some other implementation of
		// the same interface fails here even when the lookup itself succeeds.
		assertInstanceOf(CollateralResourceImpl.class, lookUp(CollateralResource.class));
		assertInstanceOf(FundingPositionResourceImpl.class, lookUp(FundingPositionResource.class));
		assertInstanceOf(MortgageCompositionResourceImpl.class, lookUp(MortgageCompositionResource.class));
		assertInstanceOf(ProductSelectionResourceImpl.class, lookUp(ProductSelectionResource.class));
	}
}
