/*
 * Declares two lookups built from the same request-model Product. One returns a typed
 * ProductDetails model and the other returns simulation details as a raw JSONObject, and both may
 * throw OnBoardingException.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.model.ProductDetails;
import com.fendenor.onboarding.model.request.Product;

import org.json.JSONObject;

public interface MarketingCatalogBusinessDelegate extends BusinessDelegate {

	ProductDetails getProductDetails(Product productDTO) throws OnBoardingException;
	public JSONObject getSimulationDetails(Product productDTO) throws OnBoardingException;
	

}
