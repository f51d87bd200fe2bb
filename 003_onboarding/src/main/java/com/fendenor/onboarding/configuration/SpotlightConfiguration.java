/*
 * Each constant is a configuration key that is looked up for a given bundle name. getValue first
 * reads a string from the cache under a key built from the bundle and the constant's name. On a
 * miss it calls the configuration service and writes the result back to the cache. Any failure is
 * logged and never thrown, so callers get either the value or an empty string.
 */
package com.fendenor.onboarding.configuration;

import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utilities.CacheManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public enum SpotlightConfiguration {

	/**
	 * name() is sent as config_key and is also part of the cache key, so renaming a constant
	 * changes both the service lookup and the cached entry.
	 */
	LENDING_PRODUCT_GROUPS, MORTGAGE_COMPOSITION_CONFIG, MORTGAGE_PRODUCT_GROUPS;

    private static final Logger logger = LogManager.getLogger(SpotlightConfiguration.class);

    public static final String RETAIL_ORIGINATION = "Retail Origination_Infinity";
    public static final String RETAIL_ORIGINATION_SFDC = "Retail Origination_SFDC";
    public static final String SME_ORIGINATION = "SME Origination_Infinity";

    public String getValue(FabricRequestManager requestManager, String bundleName) {
        String value = "";
        try {
            String key = name();
            // For LENDING_PRODUCT_GROUPS with bundle "Retail Origination_Infinity" this yields
            // "IOB-SPOTLIGHT-Retail Origination_Infinity-LENDING_PRODUCT_GROUPS".
            String cacheKey = "IOB-SPOTLIGHT-" + bundleName + "-" + key;
            String cachedValue = CacheManager.retreiveFromCache(requestManager, cacheKey);
            // An empty cached string counts as a miss, so a configuration whose value is empty is
            // fetched again on every call.
            if (StringUtils.isNotEmpty(cachedValue)) {
                value = cachedValue;
            } else {
                value = fetchConfigurations(requestManager, bundleName);
                // Whatever the fetch returned is cached, including the empty string that optString
                // yields when "value" is absent.
                CacheManager.insertToCache(requestManager, cacheKey, value);
            }
        } catch (Exception e) {
            // The value set before the failure is returned: "" if the lookup or fetch threw, or
            // the fetched value if only the cache write failed.
            logger.error("Error in SpotlightConfiguration : " + e.getMessage());
        }
        return value;
    }

    /**
     * Same as the FabricRequestManager overload, with the cache reached through the request.
     */
    public String getValue(DataControllerRequest request, String bundleName) {
        String value = "";
        try {
            // This is the same key format as the other overload, so both produce identical keys
            // for a given bundle and constant.
            String cacheKey = "IOB-SPOTLIGHT-" + bundleName + "-" + name();
            String cachedValue = CacheManager.retreiveFromCache(request, cacheKey);
            if (StringUtils.isNotEmpty(cachedValue)) {
                value = cachedValue;
            } else {
                // fetchConfigurations does not use its request manager
                value = fetchConfigurations(null, bundleName);
                CacheManager.insertToCache(request, cacheKey, value);
            }
        } catch (Exception e) {
            logger.error("Error in SpotlightConfiguration : " + e.getMessage());
        }
        return value;
    }

    private String fetchConfigurations(FabricRequestManager requestManager, String bundleName)
            throws DBPApplicationException {
        Map<String, Object> requestParams = new HashMap<String, Object>();
        requestParams.put("bundle_name", bundleName);
        requestParams.put("config_key", name());

        JSONObject response = OnboardingServices.FETCH_CONFIGURATIONS
                .invokeServiceAndGetJSON(null, requestParams);

        // getJSONObject throws when "Configuration" is missing, and a null response throws on
        // dereference; getValue catches both and returns "".
        return response.getJSONObject("Configuration").optString("value");
    }

}
