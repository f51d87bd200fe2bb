/*
 * Narrows the service's productCatalogue to the products chosen for the current application. The
 * chosen product ids come from the user business delegate for the session's application id. A
 * missing id turns the whole result into an ERR_73403 error. Any other failure is logged and
 * rethrown. The catalogue's lines and groups are flattened, so productCatalogue ends up as a
 * single flat array of product objects.
 */
package com.fendenor.onboarding.postprocessor;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetProductsSelectedPostProcessor implements DataPostProcessor2 {
	private static final Logger logger = LogManager.getLogger(GetProductsSelectedPostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		try {
			DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			if (applicationId == null || applicationId.isEmpty()) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73403);
			} else {
				String productsSelected = dbxUserBusinessDelegate.getProducts(applicationId,
						CommonUtils.getKonyAuthToken(request));
				// Ids are split on commas without trimming, so they must match productId exactly.
				// A null value throws, and the failure is passed to the caller.
				List<String> productsSelectedList = Arrays.asList(productsSelected.split(","));
				// A missing productCatalogue param or a value that is not a JSONArray throws here,
				// and the exception handler below rethrows it.
				Object items = result.getParamByName("productCatalogue").getObjectValue();
				JSONArray onboardingProducts = (JSONArray) items;
				JSONArray selectedOnboardingProducts = new JSONArray();
				// Walks lines, then groups, then products, keeping matches in catalogue order. For
				// example, with "P1,P2" selected and one group holding P1 and P3, the output is
				// [P1]. A product listed in two groups is added twice, and one without a productId
				// yields null, which never matches.
				onboardingProducts.forEach(line -> {
					JSONObject productLineObject = new JSONObject((Map) line);
					JSONArray productGroups = (JSONArray) productLineObject.get("productGroups");
					productGroups.forEach(group -> {
						JSONObject productGroupObject = new JSONObject((Map) group);
						JSONArray products = (JSONArray) productGroupObject.get("products");
						products.forEach(product -> {
							JSONObject productObject = new JSONObject((Map) product);
							if (productsSelectedList.contains(productObject.getAsString("productId"))) {
								selectedOnboardingProducts.add(productObject);
							}
						});
					});
				});
				result.getParamByName("productCatalogue").setObjectValue(selectedOnboardingProducts);
			}
		} catch (OnBoardingException onBoardingException) {
			// constructResultObject replaces the service result entirely, so the caller gets only
			// the error and no catalogue.
			result = onBoardingException.constructResultObject();
		} catch (Exception exception) {
			// Other failures are logged and passed to the caller.
			logger.error("Error in GetProductsSelectedPostProcessor " + exception.toString());
			throw exception;
		}
		return result;
	}
}
