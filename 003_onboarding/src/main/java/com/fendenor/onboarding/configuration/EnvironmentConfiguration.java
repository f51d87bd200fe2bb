package com.fendenor.onboarding.configuration;

import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.controller.DataControllerRequest;

/**
 * Server environment properties, each named exactly like its constant. A value is read from the
 * JVM system property of that name, else from the environment variable; null when neither is set.
 */
public enum EnvironmentConfiguration {

	AC_DBP_SHARED_SECRET, AC_INTERNAL_API_ACCESS_TOKEN, CONFIGMS_AUTHORIZATION_KEY, CONFIGMS_DEPLOYMENT_PLATFORM,
	CORPLOS_APP_KEY, CORPLOS_APP_SECRET, DBP_CORE_APPKEY, DBP_CORE_SECRET, DBX_ENROLL_LINK, DBX_LOGIN_LINK,
	ENCRYPTION_KEY, ENTITLEMENT_AUTHORIZATION_KEY, ENTITLEMENT_DEPLOYMENT_PLATFORM, GOOGLE_MAPS_API_KEY,
	GOOGLE_MAPS_RADIUS, IDV_IDOLOGY_CAPTURE_EMAIL, IDV_IDOLOGY_CAPTURE_IP, IDV_IDOLOGY_CAPTURE_PHONE,
	IDV_IDOLOGY_PASSWORD, IDV_IDOLOGY_USER, IDV_MOCK_FLAG, IDV_SSN_LENGTH, IOB_API_ACCESS_TOKEN, IOB_APP_KEY,
	IOB_APP_SECRET, IOB_DEFAULT_BRANCH_REFERENCE, IOB_KEY_CLOAK_CLIENT_ID, IOB_KEY_CLOAK_CLIENT_SECRET,
	IOB_KEY_CLOAK_PASSWORD, IOB_KEY_CLOAK_USERNAME, JOURNEYANALYTICS_ENDPOINT, JOURNEYMANAGER_FORM_NAME,
	JOURNEYMANAGER_FUNDING_FORM_NAME, LEAD_ENTITY_DEFINITION, MCMS_AUTHORIZATION_KEY, MCMS_DEPLOYMENT_PLATFORM,
	ODMS_AUTHORIZATION_KEY, ODMS_DEPLOYMENT_PLATFORM, ONBOARDING_DMS_RETAIL_OWNER_SYSTEM_ID,
	ONBOARDING_ENTITY_DEFINTION, PAM_CONTAINER_ID, PAM_ERROR_PROCESS_ID, SME_ONBOARDING_ENTITY_DEFINTION,
	WORKSPACE_APP_KEY, WORKSPACE_APP_SECRET, XAI_SECURITY_KEY;

	public String getValue() {
		return getValue(name());
	}

	/** Any server environment property by its name, read the same way. */
	public static String getValue(String name) {
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}

	public String getValue(DataControllerRequest request) {
		return getValue();
	}

	public String getValue(FabricRequestManager requestManager) {
		return getValue();
	}

}
