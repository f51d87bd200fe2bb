/*
 * Business-layer contract that resolves a configured Product into ProductDetails and reports
 * failure as OnBoardingException; the shown implementation raises it for both null results and
 * errors.
 */
package com.fendenor.onboarding.product.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.model.ProductDetails;
import com.fendenor.onboarding.model.request.Product;

public interface MarketingCatalogBusinessDelegate extends BusinessDelegate {
	
	public ProductDetails getProductDetails(Product configuredProduct) throws OnBoardingException;
}
