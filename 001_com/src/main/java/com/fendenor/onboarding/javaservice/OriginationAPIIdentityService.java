/*
 * Authenticates callers of the origination API with a shared access token. A "login" call compares
 * the X-Origination-API-Access-Token header with the value stored under
 * ORIGINATION_API_ACCESS_TOKEN in system configuration, after decrypting that value with the
 * configured encryption key. On a match it returns user_attributes and security_attributes records
 * for a fixed API user with API_ACCESS permission and a new session token. Any other method id
 * invalidates the session and returns ERR_72003. A missing value, a mismatch or an exception
 * during login also returns ERR_72003.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.crypto.EncryptionUtils;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utilities.DBUtilities;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OriginationAPIIdentityService implements JavaService2{

	private static final Logger logger = LogManager.getLogger(OriginationAPIIdentityService.class);
	
	/**
	 * This is the only method id that reaches login; every other id is refused.
	 */
	private static final String LOGIN_METHOD = "login";
	
	private static final String API_ACCESS_TOKEN_HEADER = "X-Origination-API-Access-Token";
	
	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		if(LOGIN_METHOD.equals(methodId)) {
			return login(request);
		}
		else {
			// The session is invalidated before the error is returned, so no session outlives a
			// call to an unsupported method.
			request.getSession().invalidate();
			return CommonUtils.withErrorParams(ErrorCodeEnum.ERR_72003.constructResultObject());
		}
	}
	

	public Result login(DataControllerRequest request) throws DBPApplicationException {
		try {
			String accessToken = request.getHeader(API_ACCESS_TOKEN_HEADER);
			String encryptedTokenFromDB = getEncryptedAccessToken();
			String key = EnvironmentConfiguration.ENCRYPTION_KEY.getValue(request);
			// isAnyEmpty is true if any of the three is null or "". A missing header, a missing
			// configuration row or a missing key therefore fails before any decryption is tried.
			if(StringUtils.isAnyEmpty(accessToken,encryptedTokenFromDB,key)) {
				return CommonUtils.withErrorParams(ErrorCodeEnum.ERR_72003.constructResultObject());
			}
			String decryptedToken = EncryptionUtils.decrypt(encryptedTokenFromDB, key);
			// The comparison is exact and case-sensitive against the decrypted stored token.
			if (accessToken.equals(decryptedToken)) {

    			Result result = new Result();

    			Record userAttributes = new Record();
    			userAttributes.setId("user_attributes");
    			userAttributes.addParam("user_id", "ORIGINATION_API_USER");
    			userAttributes.addParam("customerTypeId", "ORIGINATION_API_USER");
    			result.addRecord(userAttributes);

    			Record securityAttributes = new Record();
    			securityAttributes.setId("security_attributes");
    			JSONArray permissionsArray = new JSONArray().put("API_ACCESS");
    			securityAttributes.addParam("permissions", permissionsArray.toString());
    			// Each successful login gets a newly generated session token.
    			securityAttributes.addParam("session_token", CommonUtils.getUniqueId());
    			securityAttributes.addIntParam("session_ttl", "-1");
    			result.addRecord(securityAttributes);

    			return CommonUtils.withSuccessParams(result);
			}else {
				return  CommonUtils.withErrorParams(ErrorCodeEnum.ERR_72003.constructResultObject());
			}

		} catch (Exception e) {
			logger.error("[OriginationAPIIdentityService] Error while processing the access token", e);
			return ErrorCodeEnum.ERR_72003.constructResultObject();
		}
}


	private String getEncryptedAccessToken() throws DBPApplicationException {
		String encryptedAccessToken = null;
		// Builds a filter that matches the configuration row whose PropertyName equals
		// ORIGINATION_API_ACCESS_TOKEN.
		String filterQuery = DBUtilities.buildODataFilterQuery("PropertyName", "eq", "ORIGINATION_API_ACCESS_TOKEN");
		Map<String, Object> requestParameters = new HashMap<>();
		requestParameters.put("$filter", filterQuery);

		JSONObject response = OnboardingServices.SYSTEMCONFIGURATION_GET.invokeServiceAndGetJSON(null,requestParameters);
		JSONArray systemConfigArr = response.optJSONArray("systemconfiguration");

		// Only the first matching row is read. With no array or an empty one, null is returned,
		// and login treats that as empty.
		if (systemConfigArr != null && systemConfigArr.length() > 0) {
			encryptedAccessToken = systemConfigArr.getJSONObject(0).getString("PropertyValue");
		}

		return encryptedAccessToken;

	}


}
