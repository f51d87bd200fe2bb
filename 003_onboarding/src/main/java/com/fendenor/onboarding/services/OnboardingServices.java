/*
 * Catalogue of remote service operations, each constant naming a service and an operation, and
 * optionally an object, to call through the DBP service executor. A caller picks a constant and
 * calls one of its invoke methods with headers and parameters. Each call builds a fresh executor
 * builder from the constant's ids, applies that call's settings and returns the raw response text,
 * or a JSONObject parsed from it. Variants add a fabric auth token or passthrough output, or hand
 * the call to the onboarding thread executor without waiting for its result. Failures of the
 * synchronous calls reach the caller as DBPApplicationException.
 */
package com.fendenor.onboarding.services;

import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.fendenor.onboarding.utilities.OnboardingThreadExecutor;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public enum OnboardingServices {
    GETTRANSACTION(null, "JMRestAPIs", "GetTransactions"),
    CUSTOMER_CREATE(null, "DBXDBServices", "dbxdb_customer_create"),
    CUSTOMER_GROUP_CREATE(null, "DBXDBServices", "dbxdb_customergroup_create"),
    BACKENDIDENTIFIER_GET(null, "DBXDBServices", "dbxdb_backendidentifier_get"),
    BACKENDIDENTIFIER_CREATE(null, "DBXDBServices", "dbxdb_backendidentifier_create"),
    SYSTEMCONFIGURATION_GET(null, "DBXDBServices", "dbxdb_systemconfiguration_get"),
    FETCH_CONFIGURATIONS(null, "OnboardingC360Services", "fetchConfigurations"),
    CREATE_PAYMENT_ORDER(null, "OnboardingDBXServices", "createPaymentOrder"),
    CREATE_ACCOUNT(null, "OnboardingDBXServices", "createAccount"),
    CREATE_INFINITY_PROSPECT(null, "OnboardingDBXServices", "createInfinityProspect"),
    CREATE_ALTERNATE_IDENTIFIER(null, "OnboardingDBXServices", "createAlternateIdentifier"),
    SEND_SMS(null, "OnboardingDBXServices", "sendSMS"),
    SEND_EMAIL(null, "OnboardingDBXServices", "sendEmail"),
    CREATE_CUSTOMER(null, "OnboardingDBXServices", "createCustomer"),
    GET_CORE_OR_PARTY_DETAILS(null, "OnboardingDBXServices", "getCustomerDetails"),
    SEND_ANALYTICS_EVENTS(null, "OnBoardingJavaServices", "SendAnalyticsEventsOperation"),
    GET_APPLICATION_DETAILS(null, "OnBoardingJavaServices", "GetApplicationDetails"),
    GET_LOAN_SIMULATION_DETAILS(null, "OnBoardingJavaServices", "GetLoanSimulationDetailsOperation"),
    GET_ALL_ENTITY_ITEMS(null,"DataStorageAPIs","GetAllEntityItems"),
    SEARCH_EXTRACT_QUERY(null, "DataStorageAPIs", "SearchExtractQuery"),
    CREATE_MULTIPLE_ENTITY_ITEMS(null,"DataStorageAPIs","CreateMultipleEntityItems"),
    GET_ENTITY_DEFINITION(null,"DataStorageAPIs","GetEntityDefinition"),
    START_PAM_PROCESS(null, "PAMServices","startProcessInstance"),
    RESUME_PAM_PROCESS(null, "PAMServices","invokePamSignal"),
    GET_PAM_PROCESS_DETAILS(null, "PAMServices","getProcessDetails"),
    ABORT_PAM_PROCESS(null, "PAMServices","abortProcessInstance"),
    GET_AWAITING_SIGNAL(null, "PAMServices","getSignalNamesForProcessInstance"),
    ABORT_MULTIPLE_PAM_PROCESS(null, "PAMServices","abortMultipleProcessInstances"),
    ADD_ENTITLEMENT(null, "EntitlementAPIs","AddEntitlementByUserId"),
    GET_KEYCLOAK_TOKEN(null, "KeyCloakServices", "getBackendToken"),
	SFDC_CREATE_ACCOUNT(null, "SalesForceAPIs", "Account_create"),
	SFDC_CREATE_OPPORTUNITY(null, "SalesForceAPIs", "Opportunity_create"),
    SFDC_CREATE_TASK(null, "SalesForceAPIs", "Task_create"),
    SFDC_UPDATE_EVENT_CONTAINER(null, "SalesForceAPIs", "fendenor_idfs__EventContainer__e_create"),
    SFDC_CREATE_IDENTIFICATION_DOCUMENT_WITH_DATE_FIELDS(null, "SalesForceAPIs", "FinServ__IdentificationDocument__c_with_date_fields"),
    SFDC_CREATE_IDENTIFICATION_DOCUMENT_WITHOUT_DATE_FIELDS(null, "SalesForceAPIs", "FinServ__IdentificationDocument__c_without_date_fields"),
    SFDC_CREATE_EMPLOYMENT(null, "SalesForceAPIs", "FinServ__Employment__c_create"),
    SFDC_UPDATE_COAPPLICANT_IN_OPPORTUNITY(null, "SalesForceAPIs", "fendenor_idfs__CoApplicant__c_create"),
    INFINITY_ASSIST_GET_DEAL(null, "InfinityAssistJSONServices", "getDeal"),
    GET_KEYCLOAK_ACCESS_TOKEN_SFDC(null, "KeyCloakServicesSFDC", "getAccessToken"),
	GET_GENERIC_CONFIGS_BY_NAME(null, "GenericConfigServices", "GetConfigByName"),
	UPLOAD_GENERIC_CONFIGS_BY_NAME(null, "GenericConfigServices", "Uploadi18nConfigurations"),
	DOWNLOAD_GENERIC_CONFIGS_BY_NAME(null, "GenericConfigServices", "Downloadi18nConfigurations"),
    GET_PRODUCT_DETAILS(null, "MarketingCatalogAPIs","getProductDetails"),
    CREATE_INFINITY_LEAD(null,"ProspectAuthOrchestration", "CreateInfinityLead");

    /**
     * Shared by every constant; the asynchronous path uses it to report failures that cannot reach
     * the caller.
     */
    private static final Logger logger = LogManager.getLogger(OnboardingServices.class);
    private String objectName;
    private String serviceName;
    private String operationName;
    /**
     * Made once per constant when the enum is initialised, so all callers of that constant share
     * one instance; the invoke methods build their own instead.
     */
    private DBPServiceExecutorBuilder serviceBuilder;

    /**
     * Runs once per constant at class load; every constant listed passes a null object name, so
     * each takes the branch of newServiceBuilder without an object id.
     */
    OnboardingServices(String objectName, String serviceName, String operationName) {
        this.objectName = objectName;
        this.serviceName = serviceName;
        this.operationName = operationName;
        this.serviceBuilder = newServiceBuilder();
    }

    public String getObjectName() {
        return this.objectName;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getOperationName() {
        return this.operationName;
    }
    
    /**
     * Returns the builder created at construction, not a fresh one, so every caller of this
     * constant gets the same instance.
     */
    public DBPServiceExecutorBuilder getServiceBuilder() {
		return serviceBuilder;
	}

    /**
     * Parses with org.json; a response that is not JSON object text makes the constructor throw
     * JSONException, which is unchecked and not caught here.
     */
    public JSONObject invokeServiceAndGetJSON(Map<String, Object> requestHeaders, Map<String, Object> requestParameters)
            throws DBPApplicationException {
        return new JSONObject(invokeService(requestHeaders, requestParameters));
    }

    /**
     * Synchronous: the result is the string getResponse returns, and a DBPApplicationException
     * from the build or the call goes to the caller.
     */
    public String invokeService(Map<String, Object> requestHeaders, Map<String, Object> requestParameters)
            throws DBPApplicationException {
        // Headers and parameters are applied to a builder created for this call only.
        return newServiceBuilder().withRequestHeaders(requestHeaders)
                    .withRequestParameters(requestParameters)
                    .build().getResponse();
    }

    /**
     * Same parsing as invokeServiceAndGetJSON, applied to the response of the call that carries
     * the token.
     */
    public JSONObject invokeServiceWithAuthTokenAndGetJSON(Map<String, Object> requestHeaders,
            Map<String, Object> requestParameters, String authToken) throws DBPApplicationException {
        return new JSONObject(invokeServiceWithAuthToken(requestHeaders, requestParameters, authToken));
    }

    /**
     * Differs from invokeService only by the token; headers and parameters are applied the same
     * way.
     */
    public String invokeServiceWithAuthToken(Map<String, Object> requestHeaders, Map<String, Object> requestParameters,
            String authToken) throws DBPApplicationException {
        // The auth token is set on a builder created for this call only.
        return newServiceBuilder().withRequestHeaders(requestHeaders)
                    .withRequestParameters(requestParameters)
                    .withFabricAuthToken(authToken)
                    .build().getResponse();
    }

    /**
     * Wraps invokePassthroughService, so the passthrough response must itself be JSON object text
     * or parsing fails.
     */
    public JSONObject invokePassthroughServiceAndGetJSON(Map<String, Object> requestHeaders,
            Map<String, Object> requestParameters) throws DBPApplicationException {
        return new JSONObject(invokePassthroughService(requestHeaders, requestParameters));
    }

    public String invokePassthroughService(Map<String, Object> requestHeaders, Map<String, Object> requestParameters)
            throws DBPApplicationException {
        // Passthrough output is set to true on a builder created for this call only.
        return newServiceBuilder().withRequestHeaders(requestHeaders)
                    .withRequestParameters(requestParameters)
                    .withPassThroughOutput(true)
                    .build().getResponse();
    }

    /**
     * Builds a new builder on each call and adds an object id only when objectName is set; for
     * example, CUSTOMER_CREATE yields service DBXDBServices and operation dbxdb_customer_create
     * with no object id.
     */
    private DBPServiceExecutorBuilder newServiceBuilder() {
        return objectName != null ?
                  DBPServiceExecutorBuilder.builder().withObjectId(objectName).withServiceId(serviceName).withOperationId(operationName) :
                  DBPServiceExecutorBuilder.builder().withServiceId(serviceName).withOperationId(operationName);
    }

    
    /**
     * Fire-and-forget: returns once the task is handed to the executor, so the caller never sees
     * the response, and failures of the remote call are only logged.
     */
    public void invokeAsyncService(Map<String, Object> requestHeaders, Map<String, Object> requestParameters, DataControllerRequest request)
            throws DBPApplicationException {
        // Headers, parameters and the data controller request are bound here, on the caller's
        // thread, so once the task is submitted it needs nothing more from the caller.
        DBPServiceExecutorBuilder builder = newServiceBuilder().withRequestHeaders(requestHeaders)
                    .withRequestParameters(requestParameters)
                    .withDataControllerRequest(request);
   
        // The task builds from this call's own builder when it runs on the executor thread.
        Runnable run = new Runnable() {
        	
        	@Override
    		public void run() {
    			try {
    				// The response is discarded; only an exception leaves a trace, in the log.
    				builder.build().getResponse();
    			} catch (DBPApplicationException e) {
    				logger.error("Error in invokeAsyncService :" + e.getMessage(), e);
    			}
    		}
    	};
    				
    	// An InterruptedException from handing over the task is logged and not rethrown, so
    	// invokeAsyncService returns normally either way.
    	try {
    		OnboardingThreadExecutor.getExecutor().execute(run); 
    	} catch (InterruptedException ie) {
    		logger.error("Error in OnboardingThreadExecutor :" + ie.getMessage(), ie);
    	}
    }
}
