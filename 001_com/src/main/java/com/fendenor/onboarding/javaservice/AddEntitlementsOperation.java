/*
 * When a server property turns DMS entitlement integration on, grants the DocumentOwner role on
 * one application's document group to two users. The first is the primary applicant, read from the
 * application's MetaData section; the second is a configured admin user. invoke reads context and
 * body JSON from the input, and then calls invokeEntitlementService once for each user. That
 * helper fills one payload map shared by both calls, so the second call overwrites the first
 * call's userId and entitlements. The resource filter's owner-system part depends on whether the
 * entity definition is the retail or the SME onboarding one. Failures become error params on the
 * returned Result instead of thrown exceptions.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.telsalor.dbx.jwt.auth.utils.FendenorUtilsOnboarding;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddEntitlementsOperation implements JavaService2{

	private static final Logger logger = LogManager.getLogger(AddEntitlementsOperation.class);

	/**
	 * Only appears in the log message of getDocumentStorageHeaderOwnerSystemId; the lookups there
	 * use retail- or SME-specific keys instead.
	 */
	private static final String OWNER_SYSTEM_ID = "ONBOARDING_DMS_OWNER_SYSTEM_ID";

	private static final String ADMIN_USER_ID = "ENTITLEMENT_ADMIN_USER_ID";

	private static final String DMS_ENTITLEMENT_INTEGRATION_ENABLED = "DMS_ENTITLEMENT_INTEGRATION_ENABLED";

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		Result result = new Result();
		try {
			
			Map<String, Object> requestPayload = new HashMap<>();
			Map<String,String> inputParams = CommonUtils.getInputMap(inputArray);
			String isDMSEntitlementIntegrationEnabled = FendenorUtilsOnboarding.getServerEnvironmentProperty(DMS_ENTITLEMENT_INTEGRATION_ENABLED, request);
			
			// A missing or blank property counts as "false", so integration runs only when the
			// property reads true in any letter case.
			if(StringUtils.isBlank(isDMSEntitlementIntegrationEnabled)) {
				isDMSEntitlementIntegrationEnabled = "false";
			}
			
			if (isDMSEntitlementIntegrationEnabled.equalsIgnoreCase("true")) {
				
				String context = inputParams.get("context");
				String body = inputParams.get("body");
				// If either context or body is blank, the method returns an empty Result with no
				// error params and grants nothing.
				if (StringUtils.isNotBlank(context) && StringUtils.isNotBlank(body)) {
					JSONObject contextObj = new JSONObject(context);
					JSONObject bodyObj = new JSONObject(body);
					
					//get applicationId from context
					String applicationId = (String) contextObj.get("applicationId");
					//get entityDefinitionCode from body
					String entityDefinitionCode = (String) bodyObj.get("entityDefinitionCode");
					
					StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
                            .getBusinessDelegate(StorageBusinessDelegate.class);

					//get the metadata of application added.
					JSONObject metadata = storageBusinessDelegate.getSection(entityDefinitionCode, applicationId, "MetaData");
					
					//get the userId from PrimaryApplicant meta data
					String userId = metadata.getString("PrimaryApplicant").split("_")[1];
					// Entitlement added to user
					String roleId = "DocumentOwner";
					// userId comes from the PrimaryApplicant value split on "_", taking the second
					// piece: a value of the form X_12345 gives 12345. A value with no underscore
					// throws, and that ends up as ERR_79013.
					String userResponse = invokeEntitlementService(request, requestPayload, applicationId, roleId, userId,
							entityDefinitionCode);
					logger.info("Entitlement for user is created successfully" + userResponse);
					
					// Entitlement added to Bank Admin
					String adminUserId = getEntitlementAdminUserId(request);
					roleId = "DocumentOwner";
					// adminUserId is null when the property lookup threw; it is passed on
					// unchanged.
					String adminResponse = invokeEntitlementService(request, requestPayload, applicationId, roleId,
							adminUserId, entityDefinitionCode);
					logger.info("Entitlement for admin is created successfully" + adminResponse);
				}
			}
			
		} catch (OnBoardingException onBoardingException) {
			// An OnBoardingException writes its own error code. Any other failure, such as bad
			// JSON, a missing key or a failed delegate call, maps to ERR_79013.
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			logger.error("Error occured in AddEntitlementsOperation:" + exception.toString());
			result = ErrorCodeEnum.ERR_79013.updateResultObject(result);
		}
		
		return result;
	}

	/**
	 * Builds userId plus entitlements[{resources[{roles[{role}], resourceFilter, resourceCategory
	 * "document"}]}] into the caller's map and returns the ADD_ENTITLEMENT response text. For
	 * example, owner system SYS and application 42 give resourceFilter
	 * documentGroup=journey-SYS-42.
	 */
	private String invokeEntitlementService(DataControllerRequest request, Map<String, Object> requestPayload,
			String applicationId, String roleId, String userId, String entityDefinitionCode)
			throws DBPApplicationException {
		JSONArray resourcesArray = new JSONArray();
		JSONObject resource = new JSONObject();
		JSONArray rolesArray = new JSONArray();
		JSONObject role = new JSONObject();
		role.put("role", roleId);
		rolesArray.put(role);
		resource.put("roles", rolesArray);
		resource.put("resourceFilter", "documentGroup=journey-"
				+ getDocumentStorageHeaderOwnerSystemId(request, entityDefinitionCode) + "-" + applicationId);
		resource.put("resourceCategory", "document");
		resourcesArray.put(resource);
		
		JSONObject entitlement = new JSONObject();
		JSONArray entitlementArray = new JSONArray();
		
		// put replaces any earlier userId, which is how the admin call reuses the map left by the
		// applicant call.
		requestPayload.put("userId", userId);
		entitlement.put("resources", resourcesArray);		
		entitlementArray.put(entitlement);
		requestPayload.put("entitlements", entitlementArray);
		
		String response = OnboardingServices.ADD_ENTITLEMENT.invokeService(null, requestPayload);
		return response;
	}

	/**
	 * Returns the ENTITLEMENT_ADMIN_USER_ID property, or null if the lookup throws.
	 */
	private String getEntitlementAdminUserId(DataControllerRequest request) {
		try {
			String adminUserId = FendenorUtilsOnboarding.getServerEnvironmentProperty(ADMIN_USER_ID, request);
			return adminUserId;
	
		} catch (Exception e) {
			logger.error("Exception occured while fetchingENTITLEMENT_ADMIN_USER_ID", e);
			return null;
		}
	}

	/**
	 * Compares the entity code with the configured retail and SME onboarding definitions to pick
	 * the property key. It returns an empty string when neither matches, giving a filter like
	 * documentGroup=journey--42, and null when a lookup throws.
	 */
	private String getDocumentStorageHeaderOwnerSystemId(DataControllerRequest request, String entityDefinitionCode) {
		String ownerSystemId= "";
		try {
			if (StringUtils.equals(entityDefinitionCode,EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request))) {
				ownerSystemId = FendenorUtilsOnboarding.getServerEnvironmentProperty("ONBOARDING_DMS_RETAIL_OWNER_SYSTEM_ID", request);
			} else if (StringUtils.equals(entityDefinitionCode,EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue(request))) {
				ownerSystemId = FendenorUtilsOnboarding.getServerEnvironmentProperty("ONBOARDING_DMS_SME_OWNER_SYSTEM_ID", request);
			} 
			return ownerSystemId;
		} catch (Exception e) {
			logger.error("Exception occured while fetching"+OWNER_SYSTEM_ID, e);
			return null;
		}
	}
}
