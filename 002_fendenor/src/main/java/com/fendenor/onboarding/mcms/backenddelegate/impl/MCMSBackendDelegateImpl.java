/*
 * Calls the product catalogue operations with parameters taken from a Product and parses the
 * answers. invoke() builds the same six parameters for each operation and always addresses the
 * service id of GET_PRODUCT_DETAILS. It returns the JSON only when opstatus is 0 or absent.
 * getProductDetails then maps that JSON onto ProductDetails. Failures are logged and returned as
 * null rather than thrown.
 */
package com.fendenor.onboarding.mcms.backenddelegate.impl;

import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.onboarding.mcms.backenddelegate.api.MCMSBackendDelegate;
import com.fendenor.onboarding.model.ProductDetails;
import com.fendenor.onboarding.model.request.Product;
import com.fendenor.onboarding.services.OnboardingServices;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Reaches the product catalog through the MarketingCatalogAPIs service. A failed call answers
 * null, which the callers report as ERR_73200.
 */
public class MCMSBackendDelegateImpl implements MCMSBackendDelegate {

	private static final Logger logger = LogManager.getLogger(MCMSBackendDelegateImpl.class);

	@Override
	public ProductDetails getProductDetails(Product configuredProduct) {
		JSONObject response = invoke(OnboardingServices.GET_PRODUCT_DETAILS.getOperationName(), configuredProduct);
		// A response without productConditions is treated as unusable even when opstatus is 0.
		if (response == null || !response.has("productConditions")) {
			return null;
		}
		try {
			// Unknown response fields are ignored, so only fields that ProductDetails declares are
			// bound. A new ObjectMapper is built on each call.
			return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
					.readValue(response.toString(), ProductDetails.class);
		} catch (Exception e) {
			logger.error("Error in MCMSBackendDelegate : getProductDetails : " + e.getMessage());
			return null;
		}
	}

	@Override
	public JSONObject getLoanSimulationDetails(Product payload) {
		return invoke("getLoanSimulationDetails", payload);
	}

	@Override
	public JSONObject getProductFeatures(Product payload) {
		return invoke("getProductFeatures", payload);
	}

	private JSONObject invoke(String operationId, Product product) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Getter values go in as they are, nulls included; nothing here checks or defaults them.
		params.put("productRef", product.getProductRef());
		params.put("branchRef", product.getBranchRef());
		params.put("currency", product.getCurrency());
		params.put("amount", product.getAmount());
		params.put("term", product.getTerm());
		params.put("purpose", product.getPurpose());
		try {
			JSONObject response = new JSONObject(DBPServiceExecutorBuilder.builder()
					.withServiceId(OnboardingServices.GET_PRODUCT_DETAILS.getServiceName()).withOperationId(operationId)
					.withRequestParameters(params).build().getResponse());
			// A missing opstatus counts as success. Example: opstatus 0 or none returns the
			// response, while opstatus 1 returns null.
			return response.optInt("opstatus", 0) == 0 ? response : null;
		} catch (Exception e) {
			logger.error("Error in MCMSBackendDelegate : " + operationId + " : " + e.getMessage());
			return null;
		}
	}
}
