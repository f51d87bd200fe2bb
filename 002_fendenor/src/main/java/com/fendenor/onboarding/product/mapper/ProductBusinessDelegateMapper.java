/*
 * Supplies the DBP API framework with the implementation class for each product business delegate
 * interface. getAPIMappings builds a new map of three interface-to-class pairs on every call. The
 * framework creates delegates from these pairs when the interfaces are requested.
 */
package com.fendenor.onboarding.product.mapper;

import com.dbp.core.api.BusinessDelegate;
import com.dbp.core.api.DBPAPIMapper;
import com.fendenor.onboarding.product.businessdelegate.api.MarketingCatalogBusinessDelegate;
import com.fendenor.onboarding.product.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.product.businessdelegate.api.XAIBusinessDelegate;
import com.fendenor.onboarding.product.businessdelegate.impl.MarketingCatalogBusinessDelegateImpl;
import com.fendenor.onboarding.product.businessdelegate.impl.StorageBusinessDelegateImpl;
import com.fendenor.onboarding.product.businessdelegate.impl.XAIBusinessDelegateImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the implementation class for each product business delegate interface.
 */
public class ProductBusinessDelegateMapper implements DBPAPIMapper<BusinessDelegate> {
	@Override
	public Map<Class<? extends BusinessDelegate>, Class<? extends BusinessDelegate>> getAPIMappings() {
		// A new map on each call means a caller that changes it does not affect later calls.
		Map<Class<? extends BusinessDelegate>, Class<? extends BusinessDelegate>> apiMapper = new HashMap<Class<? extends BusinessDelegate>, Class<? extends BusinessDelegate>>();
		// Each interface may appear only once as a key; a second put with the same interface would
		// replace the earlier class.
		apiMapper.put(XAIBusinessDelegate.class, XAIBusinessDelegateImpl.class);
		apiMapper.put(MarketingCatalogBusinessDelegate.class, MarketingCatalogBusinessDelegateImpl.class);
		apiMapper.put(StorageBusinessDelegate.class, StorageBusinessDelegateImpl.class);
		return apiMapper;
	}

}
