/*
 * Object-service preprocessor that stamps the request payload with a "StartTime" field and then
 * lets the call proceed. The execute method reads the payload as a Gson object and adds the
 * current time as text. The helper then writes the changed object back through the payload handler
 * before running the rest of the chain.
 */
package com.fendenor.onboarding.preprocessor;

import com.google.gson.JsonObject;
import com.konylabs.middleware.api.processor.FabricRequestChain;
import com.konylabs.middleware.api.processor.PayloadHandler;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;
import com.konylabs.middleware.common.objectservice.ObjectServicePreProcessor;

import java.sql.Timestamp;

public class LogServicePreprocessor implements ObjectServicePreProcessor {

	@Override
	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager,
			FabricRequestChain fabricRequestChain) throws Exception {

		PayloadHandler requestPayloadHandler = fabricRequestManager.getPayloadHandler();
		// The payload must be a JSON object; Gson's getAsJsonObject throws for arrays or
		// primitives, so the chain would not continue.
		JsonObject requestPayloadJsonObject = requestPayloadHandler.getPayloadAsJson().getAsJsonObject();

		Timestamp ts = new Timestamp(System.currentTimeMillis());
		String startTime = ts.toString();

		// Add the modification detail in object request context object
		requestPayloadJsonObject.addProperty("StartTime", startTime);

		// The payload is written back before the chain runs, so later handlers receive the payload
		// with the StartTime field.
		continueTheExecution(requestPayloadJsonObject, requestPayloadHandler, fabricRequestChain);
	}

	/*
	 * update the actual payload and continue the execution
	 */
	private void continueTheExecution(JsonObject requestPayloadJsonObject, PayloadHandler requestPayloadHandler,
			FabricRequestChain fabricRequestChain) {

		// update the actual payload
		requestPayloadHandler.updatePayloadAsJson(requestPayloadJsonObject);

		// continue the execution
		fabricRequestChain.execute();
	}
}
