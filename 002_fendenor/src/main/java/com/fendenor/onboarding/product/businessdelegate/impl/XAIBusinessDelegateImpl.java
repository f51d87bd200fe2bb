/*
 * Calls the MortgageCompostionXAI service through a DBP service executor and parses its response
 * into a JSONObject. The operation id is chosen by which keys the payload carries, and the whole
 * payload is passed as request parameters.
 */
package com.fendenor.onboarding.product.businessdelegate.impl;

import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutor;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fendenor.onboarding.product.businessdelegate.api.XAIBusinessDelegate;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class XAIBusinessDelegateImpl implements XAIBusinessDelegate {

	private static final Logger logger = LogManager.getLogger(XAIBusinessDelegateImpl.class);

	@Override
	public JSONObject getMortgageXAI(Map<String, Object> payload) throws DBPApplicationException, Exception {

		DBPServiceExecutor exec = null;
		String res = null;
		String Operationid;

		// Key checks run in order, so a payload holding both mortgagePartitions and
		// outstandingLoanAmount goes to getMortgageSimulationXAI; with neither key, getMortgageXAI
		// is the fallback.
		if (payload.containsKey("mortgagePartitions")) {
			Operationid = "getMortgageSimulationXAI";
		} else if (payload.containsKey("outstandingLoanAmount")) {
			Operationid = "getRemortgageXAI";
		} else {
			Operationid = "getMortgageXAI";
		}

		try {
			exec = DBPServiceExecutorBuilder.builder().withServiceId("MortgageCompostionXAI")
					.withOperationId(Operationid)
					.withRequestParameters(payload).withPassThroughOutput(true).build();
			res = exec.getResponse();

		} catch (DBPApplicationException | JSONException e) {

			logger.error("Error in BusinessDelegate of GetMortgageXAI : " + e.getMessage());
			throw e;
		}

		// Parsing sits outside the try, so a malformed response throws JSONException without the
		// log entry above.
		return new JSONObject(res);
	}

}
