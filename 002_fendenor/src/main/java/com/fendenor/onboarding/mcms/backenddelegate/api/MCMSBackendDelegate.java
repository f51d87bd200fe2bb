/*
 * Declares the backend calls that fetch product details, loan simulation data and product
 * features, each driven by a request Product.
 */
package com.fendenor.onboarding.mcms.backenddelegate.api;

import com.dbp.core.api.BackendDelegate;
import com.fendenor.onboarding.model.ProductDetails;
import com.fendenor.onboarding.model.request.Product;

import org.json.JSONObject;

public interface MCMSBackendDelegate extends BackendDelegate {
	
	ProductDetails getProductDetails(Product configuredProduct);

	JSONObject getLoanSimulationDetails(Product payload);

	JSONObject getProductFeatures(Product payload); 
}
