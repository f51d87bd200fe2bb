/*
 * Creates accounts and reads account holdings for onboarding by calling platform services.
 * createAccount flattens a ProductDTO into a request map, calls the CREATE_ACCOUNT passthrough
 * service, and returns the new account id, turning any failure into an OnBoardingException.
 * getHoldings sends a user name to the getAccountBalance operation of OnboardingDBXServices and
 * returns the parsed response. The two methods share no state beyond the logger.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fendenor.onboarding.businessdelegate.api.AccountsBusinessDelegate;
import com.fendenor.onboarding.dto.ProductDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.services.OnboardingServices;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class AccountsBusinessDelegateImpl implements AccountsBusinessDelegate{
	
	private static final Logger LOG = LogManager.getLogger(AccountsBusinessDelegateImpl.class);
	
	@Override
	public String createAccount(ProductDTO productDTO) throws Exception{
		try{
			// Every DTO field is put into the map even when it is null, except features, which is
			// added only when present.
			Map<String,Object> requestParameters = new HashMap<>();
			requestParameters.put("applicantCif", productDTO.getApplicantCif());
			requestParameters.put("coApplicantCif", productDTO.getCoApplicantCif());
			requestParameters.put("productId", productDTO.getProductId());
			requestParameters.put("productLine",productDTO.getProductLine());
			requestParameters.put("currencyId", productDTO.getCurrencyId());
			requestParameters.put("companyId", productDTO.getCompanyId());
			
			if(productDTO.getFeatures() != null) {
				String productFeatures = productDTO.getFeatures().toString();
				// Turns the features' string form into single-quoted text; for example
				// {"type":"gold"} is sent as {'type':'gold'}.
				productFeatures = productFeatures.replaceAll("\"", "'");
				requestParameters.put("features", productFeatures );
			}
			
			requestParameters.put("term", productDTO.getTerm());
			requestParameters.put("amount", productDTO.getAmount());
			
			// The first argument is null, so the request is carried only by the parameter map.
			JSONObject response = OnboardingServices.CREATE_ACCOUNT.invokePassthroughServiceAndGetJSON(null, requestParameters);
			// Success requires a non-empty accountID. When it is missing or empty, the service's
			// own dbpErrCode and dbpErrMsg are used only if both are non-empty; otherwise the
			// generic ERR_77222 is thrown.
			if(!response.has("accountID") || !StringUtils.isNotEmpty(response.getString("accountID"))) {
				if(StringUtils.isNotEmpty(response.optString("dbpErrCode")) && StringUtils.isNotEmpty(response.optString("dbpErrMsg")) ) {
					throw new OnBoardingException(response.optString("dbpErrCode"), response.optString("dbpErrMsg"));
				}
				throw new OnBoardingException(ErrorCodeEnum.ERR_77222);
			}
			return response.getString("accountID");
		} catch (OnBoardingException onBoardingException) {
			// Rethrown unchanged so that the service's own error code is not replaced by the
			// generic one in the next catch.
			throw onBoardingException;
		} catch (Exception e) {
			// Any other failure, including a null DTO, is logged and reported as ERR_77222.
			LOG.error("Error in AccountsBusinessDelegate - createAccount: " + e.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_77222);
		}

	}


	@Override
	public JSONObject getHoldings(String UserName) throws OnBoardingException {
		
		
		try
		{
			
			final String SERVICE_ID = "OnboardingDBXServices";
	        final String OPERATION_ID = "getAccountBalance";
			
			Map<String, Object> requestParameters = new HashMap<>();
			requestParameters.put("userName", UserName);
		// The service response is parsed into a JSONObject and returned as is, without checking it
		// for an error.
		JSONObject holdingsResponse = new JSONObject(DBPServiceExecutorBuilder.builder().withServiceId(SERVICE_ID)
	                .withOperationId(OPERATION_ID).withRequestParameters(requestParameters).build().getResponse());

			
			
			return holdingsResponse;
		}
		catch (Exception e)
		{
			// Every failure, from either the call or the parsing, becomes ERR_75612 without being
			// logged, so the original cause is lost.
			throw new OnBoardingException(ErrorCodeEnum.ERR_75612);
		}
	}

}
