/*
 * Gates an object-service fetch on the shape of its JSON payload. The request chain runs only when
 * the payload is a JSON object containing an "Id" member. Without "Id", the method returns without
 * executing the chain. Any exception is logged and swallowed, including one from a payload that is
 * not an object or one thrown by the chain itself, so no exception reaches the caller.
 */
package com.fendenor.onboarding.preprocessor;

import com.google.gson.JsonObject;
import com.konylabs.middleware.api.processor.FabricRequestChain;
import com.konylabs.middleware.api.processor.PayloadHandler;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;
import com.konylabs.middleware.common.objectservice.ObjectServicePreProcessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This PreProcesser class is used to validate the fetch data request by checking for the payload.
 *
 */
public class DataValidationPreProcessor implements ObjectServicePreProcessor {

	/*
	 * Instantiating the LOGGER
	 */
	private static final Logger logger = LogManager
			.getLogger(DataValidationPreProcessor.class);

	@Override
	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager,
						FabricRequestChain fabricRequestChain) throws Exception {

		logger.info("### In DataValidationPreProcessor");

		try {
			PayloadHandler requestPayloadHandler = fabricRequestManager.getPayloadHandler();
			// getAsJsonObject throws when the payload is not a JSON object. That exception falls
			// into the catch, so the chain is not executed.
			JsonObject requestPayloadJsonObject = requestPayloadHandler.getPayloadAsJson().getAsJsonObject();
			logger.info("### requestPayloadJsonObject:" + requestPayloadJsonObject.toString());

			if (requestPayloadJsonObject != null) {

				// Only the presence of "Id" is checked, so a payload of {"Id": null} still lets
				// the chain run.
				if (requestPayloadJsonObject.has("Id")) {
					fabricRequestChain.execute();
				}
			} else {
				logger.info("### Input payload is null:" + requestPayloadJsonObject);
			}
		} catch (Exception exception) {
			String errorMsg = "Error : " + exception.toString() + "..."
					+ exception.getStackTrace()[0].toString();
			logger.error(errorMsg);

		}
	}

}
