/*
 * Builds a loan simulation response by first fetching product simulation details for the request
 * and copying the repayment frequency and currency into the result. It then asks the same resource
 * to create a simulation under fixed conditions. Finally it adds the request's term and principal
 * and appends the simulation JSON. Any exception along the way is logged and turned into
 * ERR_71000, and afterwards opstatus 0 and HTTP 200 are added in every case.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.resource.api.ProductSelectionResource;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GetLoanSimulationDetailsOperation implements JavaService2 {

	private static final ArrayList<String> DAYBASISTYPE1 = new ArrayList<String>(Arrays.asList("B", "C", "E"));
	private static final ArrayList<String> DAYBASISTYPE2 = new ArrayList<String>(Arrays.asList("A", "A1", "D", "F", "F1"));
	private static final ArrayList<String> DAYBASISTYPE3 = new ArrayList<String>(Arrays.asList("A2", "F2"));
	
	private static final Logger logger = LogManager.getLogger(GetLoanSimulationDetailsOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		
		Result result = new Result();
		try {
			
			ProductSelectionResource productSelectionResource = ((ResourceFactory)DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class)).getResource(ProductSelectionResource.class);
			
			JSONObject productResponse = productSelectionResource.getProductSimulationDetails(request);
			
			// getString throws when a key is missing from the product response, which sends
			// control to the catch and turns the whole response into ERR_71000.
			result.addParam("paymentFrequency", productResponse.getString("repaymentFrequency"));
			result.addParam("currency", productResponse.getString("currency"));
			
			JSONObject conditionObj = new JSONObject();
			// These three keys are the fixed conditions handed to createLoanSimulation together
			// with the product details; only the maturity date type carries a value.
			conditionObj.put("matDateType", "PAYMEND.END.DATE");
			conditionObj.put("repaymentFrequency", "");
			conditionObj.put("interest", "");
			 
			JSONObject simulationResult = productSelectionResource.createLoanSimulation(request, productResponse, conditionObj);
			
			// Term and principal are echoed from the request parameters, not taken from the
			// simulation output.
			result.addParam("term", request.getParameter("term"));
			result.addParam("totalPrincipal", request.getParameter("principalAmount"));
			
			result.appendJson(simulationResult.toString());
					
			logger.info("Final ouput" + simulationResult);
		}catch(Exception exception) {
			String errorMsg = "Error : "+exception.toString()+"..."+exception.getStackTrace()[0].toString();
			logger.error(errorMsg);
			
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		
		// These are added outside the try, so the ERR_71000 error result also reports opstatus 0
		// and HTTP 200.
		result.addOpstatusParam(0);
		result.addHttpStatusCodeParam(200);
		return result;
	}

}
