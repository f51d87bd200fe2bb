package com.fendenor.onboarding.postprocessor;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;
import com.konylabs.middleware.common.objectservice.ObjectServicePostProcessor;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.configuration.SpotlightConfiguration;
import com.fendenor.onboarding.utilities.SessionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Class to strip down the configuration list of product groups to the
 * configuration list specific to the product group user has selected.
 * </p>
 * 
 *
 */
public class GetProductsForPurposePostProcessor implements ObjectServicePostProcessor {

	private static final Logger logger = LogManager.getLogger(GetProductsForPurposePostProcessor.class);

	/**
	 * Method to strip down the configuration list of product groups to the
	 * configuration list specific to the product group user has selected. It
	 * applies only when a product group is selected and the entity is the
	 * onboarding or SME onboarding one. If the selected group is a lending
	 * group, only that group is kept; otherwise all non-lending groups are
	 * kept.
	 * 
	 * @param fabricRequestManager
	 * @param fabricResponseManager
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager)
			throws Exception {
		// This read is outside the try, so a failure here propagates to the caller instead of
		// being logged.
		JsonElement productsEle = fabricResponseManager.getPayloadHandler().getPayloadAsJson();
		try {
			List<String> loanGroups = new ArrayList<>();
			String entityDefinitionCode = SessionManager.FORM_CODE.retreiveFromSession(fabricRequestManager);
			String productGroupSelected = SessionManager.PRODUCT_GROUP_SELECTED.retreiveFromSession(fabricRequestManager);
			// A non-object payload throws here. The Throwable handler then leaves the original
			// response untouched.
			JsonObject products = productsEle.getAsJsonObject();
			// Filtering happens only when a group has been selected and the form code matches one
			// of the two onboarding entity definitions. Otherwise the response passes through
			// unchanged.
			if (StringUtils.isNotEmpty(productGroupSelected)
					&& StringUtils.equalsAny(entityDefinitionCode,
							EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(fabricRequestManager),
							EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue(fabricRequestManager))) {
				loanGroups = fetchLoanGroupConfig(fabricRequestManager);
				JsonObject filteredResponse = filterProductsForGroupSelected(products, loanGroups,
						loanGroups.contains(productGroupSelected), productGroupSelected);
				fabricResponseManager.getPayloadHandler().updatePayloadAsJson(filteredResponse);
			}
		} catch (Throwable e) {
			logger.error("Error in GetProductsForPurposePostProcessor : " + e.getMessage());
		}
	}

	/**
	 * This method returns the list of configured lending product groups from
	 * the spotlight configuration.
	 * 
	 * @param requestManager
	 * @return List
	 */
	private List<String> fetchLoanGroupConfig(FabricRequestManager requestManager) {
		// Expects a bracketed, comma-separated value, e.g. "[A,B]" gives ["A", "B"]. Entries are
		// not trimmed, so "[A, B]" yields " B", which would never match a productGroupRef. "[]"
		// gives one empty string, and a null config throws at trim.
		List<String> loanGroups = new ArrayList<>();
		String bundleName = SessionManager.BUNDLE_NAME.retreiveFromSession(requestManager);
		String loanGroupsStr = SpotlightConfiguration.LENDING_PRODUCT_GROUPS.getValue(requestManager, bundleName);
		loanGroupsStr = loanGroupsStr.trim();
		loanGroupsStr = StringUtils.removeEnd(loanGroupsStr, "]");
		loanGroupsStr = StringUtils.removeStart(loanGroupsStr, "[");
		for (String loanGroup : loanGroupsStr.split(",")) {
			loanGroups.add(loanGroup);
		}
		return loanGroups;
	}

	/**
	 * Method to return filtered products. If product group selected is lending
	 * related, filtered response will have only that group. Else, it will have
	 * all the product groups which are not lending related. Product lines left
	 * without groups are dropped.
	 * 
	 * @param products
	 * @param loanGroups
	 * @param loanGroupSelectedBool
	 * @param loanGroupSelected
	 * @return JsonObject
	 */
	@SuppressWarnings("unchecked")
	private JsonObject filterProductsForGroupSelected(JsonObject products, List<String> loanGroups,
			boolean loanGroupSelectedBool, String loanGroupSelected) {
		// Both variables point to the same array, so the loop rewrites the lines of the incoming
		// payload in place.
		JsonArray productLineArr = products.get("productCatalogue").getAsJsonArray();
		JsonArray parsedProductLineArr = products.get("productCatalogue").getAsJsonArray();
		Type listType = new TypeToken<List<JsonObject>>() {
		}.getType();
		Gson gson = new Gson();
		for (int lineIndex = 0; lineIndex < productLineArr.size(); lineIndex++) {
			JsonObject currentProductLine = (JsonObject) productLineArr.get(lineIndex).getAsJsonObject();
			JsonArray productGroups = (JsonArray) currentProductLine.get("productGroups").getAsJsonArray();
			// For a lending selection only that one group survives. For any other selection, every
			// non-lending group survives. A group without productGroupRef throws.
			List<JsonObject> filteredGroups = StreamSupport.stream(productGroups.spliterator(), true)
					.map(item -> (JsonObject) item)
					.filter(item -> (loanGroupSelectedBool
							&& loanGroups.contains(item.get("productGroupRef").getAsString())
							&& StringUtils.equals(loanGroupSelected, item.get("productGroupRef").getAsString()))
							|| (!loanGroupSelectedBool
									&& !loanGroups.contains(item.get("productGroupRef").getAsString())))
					.collect(Collectors.toList());
			// Round-trips through Gson to turn the filtered list back into a JsonArray.
			JsonArray parsedGroups = new JsonParser().parse(gson.toJson(filteredGroups, listType)).getAsJsonArray();
			parsedProductLineArr.get(lineIndex).getAsJsonObject().add("productGroups", parsedGroups);
		}
		// Drops product lines whose groups were all filtered out.
		List<JsonObject> finalProductLines = StreamSupport.stream(parsedProductLineArr.spliterator(), true)
				.map(item -> (JsonObject) item).filter(item -> item.get("productGroups").getAsJsonArray().size() > 0)
				.collect(Collectors.toList());

		JsonArray finalProductLineArr = new JsonParser().parse(gson.toJson(finalProductLines, listType))
				.getAsJsonArray();
		// The new response holds only productCatalogue, so any other top-level fields of the
		// original payload are dropped.
		JsonObject filteredResponse = new JsonObject();
		filteredResponse.add("productCatalogue", finalProductLineArr);
		return filteredResponse;
	}
}
