/*
 * Declares a backend delegate contract with two product lookups, one returning ProductDetails and
 * the other a raw JSONObject of loan simulation data.
 */
package com.fendenor.onboarding.mcms.backenddelegate.api;

import com.dbp.core.api.BackendDelegate;
import com.fendenor.onboarding.model.ProductDetails;
import com.fendenor.onboarding.model.request.Product;

import org.json.JSONObject;

public interface MCMSBackendDelegate extends BackendDelegate {

	ProductDetails getProductDetails(Product productRequest);
	JSONObject getLoanSimulationDetails(Product generalCriteriaRequest);
}
