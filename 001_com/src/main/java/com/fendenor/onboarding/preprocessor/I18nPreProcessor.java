/*
 * Rewrites the i18n query so English entries are always fetched alongside the requested language.
 * It also records the requested locale as a parameter and limits the returned columns before
 * passing the request on.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.api.processor.FabricRequestChain;
import com.konylabs.middleware.api.processor.QueryParamsHandler;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;
import com.konylabs.middleware.common.objectservice.ObjectServicePreProcessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class I18nPreProcessor implements ObjectServicePreProcessor {

	private static final Logger logger = LogManager.getLogger(I18nPreProcessor.class);

	@Override
	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager,
			FabricRequestChain fabricRequestChain) throws Exception {
		try {
			QueryParamsHandler requestPayloadHandler = fabricRequestManager.getQueryParamsHandler();
            String filterQuery = "language_code eq en";
            String currentLocaleFilterQuery = "";
            // With $filter "language_code eq fr", splitting on spaces gives three parts, so
            // currentLocale is "fr" and the filter becomes "language_code eq en or language_code
            // eq fr".
            if (requestPayloadHandler.getParameter("$filter") != null) {
                currentLocaleFilterQuery = requestPayloadHandler.getParameter("$filter");
                String[] filterParts = currentLocaleFilterQuery.split(" ");
                // A filter with fewer than three space-separated parts adds no currentLocale but
                // is still joined to the English filter with "or".
                if (filterParts.length > 2) {
                    String currentLocale = filterParts[2];
                    requestPayloadHandler.addParameter("currentLocale", currentLocale);
                }
                currentLocaleFilterQuery =  filterQuery + " or " + currentLocaleFilterQuery;
                logger.info("current locale value in i18nPreProcessor" + currentLocaleFilterQuery);
            }
            else {
                logger.info("current locale value is null");
                currentLocaleFilterQuery = filterQuery;
            }
            requestPayloadHandler.addParameter("$select", "key,value,language_code");
            requestPayloadHandler.addParameter("$filter", currentLocaleFilterQuery);
			fabricRequestChain.execute();
		} catch (Exception exception) {
			logger.error("Unkown error occured in I18nPostProcessor", exception);
		}
	}
}
