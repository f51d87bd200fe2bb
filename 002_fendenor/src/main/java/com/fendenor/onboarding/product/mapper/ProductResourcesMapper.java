/*
 * Supplies the DBP API framework with the implementation class for each product resource
 * interface. getAPIMappings builds a new map of four interface-to-class pairs on every call. These
 * pairs let resource lookups by interface resolve to the classes named here.
 */
package com.fendenor.onboarding.product.mapper;

import com.dbp.core.api.DBPAPIMapper;
import com.dbp.core.api.Resource;
import com.fendenor.onboarding.product.resource.api.CollateralResource;
import com.fendenor.onboarding.product.resource.api.FundingPositionResource;
import com.fendenor.onboarding.product.resource.api.MortgageCompositionResource;
import com.fendenor.onboarding.product.resource.api.ProductSelectionResource;
import com.fendenor.onboarding.product.resource.impl.CollateralResourceImpl;
import com.fendenor.onboarding.product.resource.impl.FundingPositionResourceImpl;
import com.fendenor.onboarding.product.resource.impl.MortgageCompositionResourceImpl;
import com.fendenor.onboarding.product.resource.impl.ProductSelectionResourceImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the implementation class for each product resource interface.
 */
public class ProductResourcesMapper implements DBPAPIMapper<Resource> {
	@Override
	public Map<Class<? extends Resource>, Class<? extends Resource>> getAPIMappings() {
		// A new map on each call means a caller that changes it does not affect later calls.
		Map<Class<? extends Resource>, Class<? extends Resource>> apiMapper = new HashMap<Class<? extends Resource>, Class<? extends Resource>>();
		apiMapper.put(CollateralResource.class, CollateralResourceImpl.class);
		apiMapper.put(FundingPositionResource.class, FundingPositionResourceImpl.class);
		// UpdatePaymentScheduleOperation depends on this pair when it asks the ResourceFactory for
		// MortgageCompositionResource.
		apiMapper.put(MortgageCompositionResource.class, MortgageCompositionResourceImpl.class);
		apiMapper.put(ProductSelectionResource.class, ProductSelectionResourceImpl.class);
		return apiMapper;
	}

}
