/*
 * Resolves a configured Product to ProductDetails by looking up the MCMS backend delegate through
 * the DBP factory on each call and delegating to it.
 */
package com.fendenor.onboarding.product.businessdelegate.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.mcms.backenddelegate.api.MCMSBackendDelegate;
import com.fendenor.onboarding.model.ProductDetails;
import com.fendenor.onboarding.model.request.Product;
import com.fendenor.onboarding.product.businessdelegate.api.MarketingCatalogBusinessDelegate;

public class MarketingCatalogBusinessDelegateImpl implements MarketingCatalogBusinessDelegate {

	@Override
	public ProductDetails getProductDetails(Product configuredProduct) throws OnBoardingException {
		try {
			MCMSBackendDelegate backendDelegate = DBPAPIAbstractFactoryImpl.getBackendDelegate(MCMSBackendDelegate.class);
			ProductDetails productDetails = backendDelegate.getProductDetails(configuredProduct);
			// A null from the backend counts as failure; whether it is thrown here or wrapped by
			// the catch below, the caller receives ERR_73200.
			if(productDetails == null) throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
			return productDetails;
		}catch(Exception e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_73200);
		}
	}

}
