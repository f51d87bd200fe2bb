/*
 * Static helpers for the onboarding services: they turn org.json objects into middleware Result,
 * Record and Dataset structures, read identity and session data, resolve customer, party and core
 * ids for an application, and format dates, ids and response status. Several readers come in
 * pairs, one taking a DataControllerRequest and one a FabricRequestManager, with the same
 * fallbacks. getResultObjectFromJSONObject, constructRecordFromJSONObject and
 * constructDatasetFromJSONArray call each other to mirror nested JSON. getCustomerIDforApplication
 * reads the ResultCache first and falls back to fetchIds, which queries the database service
 * through hitDBXCustomerApplicationGet and refills the cache. The class keeps no mutable fields;
 * state lives in the request session and in the cache that callers pass in.
 */
package com.fendenor.onboarding.utils;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceInvocationWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.ehcache.ResultCache;
import com.fendenor.onboarding.businessdelegate.api.JMBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.impl.PartyBusinessDelegateImpl;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.dto.JMSessionDTO;
import com.fendenor.onboarding.dto.PartyDTO;
import com.fendenor.onboarding.utilities.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

	private static final Logger LOG = LogManager.getLogger(CommonUtils.class);

	/**
	 * Type tags given to each Param so the middleware knows how to render its value.
	 */
	public static final String STRING = "string";
	public static final String INT = "int";

	/**
	 * Builds a top-level Result from a JSON object. Strings, Integers and Booleans become typed
	 * params, arrays become datasets and nested objects become records, each given its key as id.
	 * A value of any other type, such as a Long, a Double or JSON null, matches no branch and is
	 * silently dropped. A null or empty object gives an empty Result.
	 */
	public static Result getResultObjectFromJSONObject(JSONObject jsonObject) {

		Result response = new Result();

		if (jsonObject == null || jsonObject.length() == 0) {
			return response;
		}

		Iterator<String> keys = jsonObject.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			if (jsonObject.get(key) instanceof String) {
				Param param = new Param(key, jsonObject.getString(key), STRING);
				response.addParam(param);
			} else if (jsonObject.get(key) instanceof Integer) {
				Param param = new Param(key, (String) String.valueOf(jsonObject.get(key)), INT);
				response.addParam(param);
			} else if(jsonObject.get(key) instanceof Boolean) {
				Param param = new Param(key, String.valueOf(jsonObject.get(key)), "boolean");
				response.addParam(param);
			} else if (jsonObject.get(key) instanceof JSONArray) {
				Dataset dataset = constructDatasetFromJSONArray(jsonObject.getJSONArray(key));
				dataset.setId(key);
				response.addDataset(dataset);
			} else if (jsonObject.get(key) instanceof JSONObject) {
				Record record = constructRecordFromJSONObject(jsonObject.getJSONObject(key));
				record.setId(key);
				response.addRecord(record);
			}
		}

		return response;

	}

	/**
	 * Each array element is cast to JSONObject, so the array must hold only objects; an array of
	 * plain strings or numbers throws ClassCastException. The returned Dataset has no id, and the
	 * caller sets it.
	 */
	public static Dataset constructDatasetFromJSONArray(JSONArray jsonArray) {
		Dataset dataset = new Dataset();
		Record record;
		for (int count = 0; count < jsonArray.length(); count++) {
			record = constructRecordFromJSONObject((JSONObject) jsonArray.get(count));
			dataset.addRecord(record);
		}

		return dataset;

	}

	/**
	 * Stringifies every value and puts a backslash before each double quote, so a value of say
	 * "hi" (with quotes) becomes \"hi\". Nested objects and arrays end up as their JSON text with
	 * the same escaping. Any failure, including a null input, is logged at debug level and
	 * rethrown.
	 */
	public static Map convertJSONtoMapWithoutChanges(JSONObject jsonObject) throws Exception {
		Map input = new HashMap();

		try {
			Iterator<?> itr = jsonObject.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				// escape double quotes in the value
				input.put(key, jsonObject.get(key).toString().replaceAll("\"", "\\\\\""));
			}

		} catch (Exception e) {
			LOG.debug(e);
			throw e;
		}
		return input;
	}

	/**
	 * Unlike getResultObjectFromJSONObject, every scalar here is tagged as a string. The final
	 * else keeps any value that the earlier branches don't match, such as a Long or a Double, as
	 * its optString text, so none is dropped.
	 */
	public static Record constructRecordFromJSONObject(JSONObject jsonObject) {
		Record response = new Record();

		if (jsonObject == null || jsonObject.length() == 0) {
			return response;
		}

		Iterator<String> keys = jsonObject.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			if (jsonObject.get(key) instanceof Integer) {
				Param param = new Param(key, jsonObject.get(key).toString(), STRING);
				response.addParam(param);
			} else if(jsonObject.get(key) instanceof Boolean) {
				Param param = new Param(key, jsonObject.get(key).toString(), STRING);
				response.addParam(param);
			} else if (jsonObject.get(key) instanceof JSONArray) {
				Dataset dataset = constructDatasetFromJSONArray(jsonObject.getJSONArray(key));
				dataset.setId(key);
				response.addDataset(dataset);
			} else if (jsonObject.get(key) instanceof JSONObject) {
				Record record = constructRecordFromJSONObject(jsonObject.getJSONObject(key));
				record.setId(key);
				response.addRecord(record);
			} else {
				Param param = new Param(key, jsonObject.optString(key), STRING);
				response.addParam(param);
			}
		}

		return response;
	}

	/**
	 * Reads a properties file from the classpath through PartyBusinessDelegateImpl's class loader.
	 * If the resource is missing, the stream is null and load throws. That error is caught and
	 * logged, and an empty Properties comes back, so callers see null for every key.
	 */
	public static Properties loadProps(String fileName) {
		Properties properties = new Properties();

		try (InputStream serviceConfigInputStream = PartyBusinessDelegateImpl.class.getClassLoader()
				.getResourceAsStream(fileName)) {

			properties.load(serviceConfigInputStream);

		} catch (Exception e) {
			LOG.error("Error occured while loading LoansServiceURLCollection.properties", e);
		}

		return properties;
	}

	/**
	 * Loads the properties file again on every call, with no caching, and returns null when the
	 * file or the BASE_URL key is absent.
	 */
	public static String getBaseURL() {
		Properties onboardingProps = CommonUtils.loadProps("OnboardingServiceURLCollection.properties");
		return onboardingProps.getProperty("BASE_URL");
	}

	/**
	 * The X-Kony-Authorization header takes precedence. Only when it is absent is the authToken
	 * entry of the queryparams request attribute used. A null request gives null.
	 * String.class.cast throws ClassCastException if the stored token isn't a String.
	 */
	public static String getKonyAuthToken(DataControllerRequest dataControllerRequest) {
		Object authToken = null;
		if (dataControllerRequest == null)
			return null;
		authToken = dataControllerRequest.getHeader("X-Kony-Authorization");
		if (authToken == null) {
			Map<String, Object> queryParams = (Map<String, Object>) dataControllerRequest
					.getAttribute("queryparams");
			if (queryParams != null) {
				authToken = queryParams.get("authToken");
			}
		}
		return String.class.cast(authToken);
	}

	/**
	 * Same lookup order as the DataControllerRequest variant. Here the fallback queryparams come
	 * from the JSON payload's queryparams member, which Gson turns into a Map. When the payload is
	 * not a JSON object or lacks that member, the result is null.
	 */
	public static String getKonyAuthToken(FabricRequestManager fabricRequestManager) {
		Object authToken = null;
		JsonObject requestPayloadJson;
		Map<String, Object> queryParams = null;
		if (fabricRequestManager == null)
			return null;
		authToken = fabricRequestManager.getHeadersHandler()
				.getHeader("X-Kony-Authorization");
		if (authToken == null) {
			JsonElement requestElement = fabricRequestManager.getPayloadHandler().getPayloadAsJson();
			if (null != requestElement && !requestElement.isJsonNull() && requestElement.isJsonObject()) {
				requestPayloadJson = requestElement.getAsJsonObject();
				if (requestPayloadJson.has("queryparams")) {
					queryParams = (Map<String, Object>) new Gson().fromJson(requestPayloadJson
							.get("queryparams"), Map.class);
				}
			}
			if (queryParams != null) {
				authToken = queryParams.get("authToken");
			}
		}
		return String.class.cast(authToken);
	}

	/**
	 * Unlike convertJSONtoMapWithoutChanges, values are taken through optString with no quote
	 * escaping. Nested objects and arrays still become their JSON text.
	 */
	public static Map convertJSONtoMap(JSONObject jsonObject) throws Exception {
		Map input = new HashMap();

		try {
			Iterator<?> itr = jsonObject.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				input.put(key, jsonObject.optString(key).toString());
			}

		} catch (Exception e) {
			LOG.debug(e);
			throw e;
		}
		return input;
	}

	/**
	 * Lifts the fields of nested objects to the top level under their own names, so that each
	 * field can be validated by name.
	 */
	public static JSONObject flattenJSONObject(JSONObject jsonObject) {
		// A nested key overwrites any key of the same name already in the result, and the parent
		// key is discarded. With {"a":{"b":1},"b":2}, only one b survives, and which one depends
		// on key iteration order. Arrays are kept as values and are not descended into.
		JSONObject flat = new JSONObject();
		for (String key : jsonObject.keySet()) {
			Object value = jsonObject.get(key);
			if (value instanceof JSONObject) {
				JSONObject nested = flattenJSONObject((JSONObject) value);
				for (String nestedKey : nested.keySet()) {
					flat.put(nestedKey, nested.get(nestedKey));
				}
			} else {
				flat.put(key, value);
			}
		}
		return flat;
	}

	/**
	 * Reads the JMSessionDTO stored under jmsSessionObj and returns its tracking id. The result is
	 * "" when the attribute is absent or when any exception, such as a ClassCastException, occurs.
	 */
	public static String getApplicationIdfromSession(DataControllerRequest dataControllerRequest) {
		try {
			String applicationId = "";
			Object objJMSession = dataControllerRequest.getSession()
					.getAttribute("jmsSessionObj");
			JMSessionDTO JMsession = (JMSessionDTO) objJMSession;
			if (JMsession != null) {
				applicationId = JMsession.getTrackingId();
			}
			return applicationId;
		} catch (Exception exception) {
			LOG.error("Error while fetching application_id", exception);
			return "";
		}
	}

	public static String getApplicationIdfromSession(FabricRequestManager fabricRequestManager) {
		try {
			String applicationId = "";
			JMSessionDTO JMsession = (JMSessionDTO) fabricRequestManager.getSessionHandler()
					.getAttribute("jmsSessionObj");
			if (JMsession != null) {
				applicationId = JMsession.getTrackingId();
			}
			return applicationId;
		} catch (Exception exception) {
			LOG.error("Error while fetching application_id", exception);
			return "";
		}
	}

	/**
	 * Any user id other than "anonymous" is returned as is. An anonymous user falls back to the
	 * session's Customer_id attribute. A missing attribute or a null user id throws
	 * NullPointerException inside the try, so the result is "".
	 */
	public static String getCustomerIdfromSession(DataControllerRequest dataControllerRequest) {
		try {
			String customerId = "";
			customerId = dataControllerRequest.getServicesManager().getIdentityHandler().getUserId();
			if (!customerId.equals("anonymous")) {
				return customerId;
			} else {
				return dataControllerRequest.getSession().getAttribute("Customer_id").toString();
			}
		} catch (Exception exception) {
			LOG.error("Error while fetching customerId", exception);
			return "";
		}
	}

	public static String getCustomerIdfromSession(FabricRequestManager fabricRequestManager) {
		try {
			String customerId = "";
			customerId = fabricRequestManager.getServicesManager().getIdentityHandler().getUserId();
			if (!customerId.equals("anonymous")) {
				return customerId;
			} else {
				return fabricRequestManager.getSessionHandler().getAttribute("Customer_id").toString();
			}
		} catch (Exception exception) {
			LOG.error("Error while fetching customerId", exception);
			return "";
		}
	}

	/**
	 * The answer is "PROSPECT" when there is no identity handler or the user is "anonymous", and
	 * "RETAIL" for any other user id. A null user id causes an exception, which yields "".
	 */
	public static String getCustomerTypefromSession(DataControllerRequest dataControllerRequest) {
		try {
			String customerType = "RETAIL";
			if (dataControllerRequest.getServicesManager().getIdentityHandler() == null) {
				return "PROSPECT";
			}
			String customerTypeFromSession = dataControllerRequest.getServicesManager().getIdentityHandler()
					.getUserId();
			if (!customerTypeFromSession.equals("anonymous")) {

				return customerType;
			} else {
				return "PROSPECT";
			}
		} catch (Exception exception) {
			LOG.error("Error while fetching customer Type", exception);
			return "";
		}
	}

	public static String getCustomerTypefromSession(FabricRequestManager fabricRequestManager) {
		try {
			String customerType = "RETAIL";
			if (fabricRequestManager.getServicesManager().getIdentityHandler() == null) {
				return "PROSPECT";
			}
			String customerTypeFromSession = fabricRequestManager.getServicesManager().getIdentityHandler()
					.getUserId();
			if (!customerTypeFromSession.equals("anonymous")) {

				return customerType;
			} else {
				return "PROSPECT";
			}
		} catch (Exception exception) {
			LOG.error("Error while fetching customer Type", exception);
			return "";
		}
	}

	public static PartyDTO populatePartyDetails(DataControllerRequest request) {
		PartyDTO partyDTO = new PartyDTO();
		partyDTO.setDateOfBirth(request.getParameter("DateOfBirth"));
		partyDTO.setFirstName(request.getParameter("FirstName"));
		partyDTO.setLastName(request.getParameter("LastName"));
		partyDTO.setEmail(request.getParameter("Email"));
		partyDTO.setMobileCountryCode(request.getParameter("MobileCountryCode"));
		partyDTO.setMobileNumber(request.getParameter("MobileNumber"));
		return partyDTO;
	}

	/**
	 * Cache keys are the id name plus the application id, e.g. "CustomerId" + "A1" gives
	 * "CustomerId1A1"-style keys such as "CustomerIdA1". Only the CustomerId entry decides a cache
	 * hit; when it is missing or blank, the partly filled map is discarded and fetchIds starts
	 * over. isCacheRequired must be exactly "true", and a null value throws here because the check
	 * sits outside the try.
	 */
	public static HashMap getCustomerIDforApplication(String applicationId, ResultCache resultCache,
			String isCacheRequired) {
		HashMap m = new HashMap();
		if (isCacheRequired.equals("true")) {
			try {

				Object customer_idfromCache = resultCache.retrieveFromCache("CustomerId" + applicationId);
				Object party_idfromCache = resultCache.retrieveFromCache("PartyId" + applicationId);
				Object core_idfromCache = resultCache.retrieveFromCache("CoreId" + applicationId);
				if (party_idfromCache != null) {
					m.put("PartyId", party_idfromCache.toString());
				} else {
					m.put("PartyId", "");
				}
				if (core_idfromCache != null) {
					m.put("CoreId", core_idfromCache.toString());
				} else {
					m.put("CoreId", "");
				}
				if (customer_idfromCache == null || customer_idfromCache.toString().trim().isEmpty()) {
					return fetchIds(applicationId, resultCache, isCacheRequired);
				} else {
					m.put("CustomerId", customer_idfromCache.toString());
					return m;
				}
			} catch (Exception exception) {
				return fetchIds(applicationId, resultCache, isCacheRequired);
			}
		} else {
			return fetchIds(applicationId, resultCache, isCacheRequired);
		}

	}

	/**
	 * The application id must be non-blank and contain no whitespace, because it is spliced
	 * directly into the filter text "ApplicationId eq <id>". Only the first matching record is
	 * used. The map stays empty when nothing matches or when any step fails before the puts. Ids
	 * absent from the record are stored as "".
	 */
	public static HashMap fetchIds(String applicationId, ResultCache resultCache, String isCacheRequired) {
		HashMap m = new HashMap();
		try {
			String customer_id = "";
			String party_id = "";
			String core_id = "";
			JSONObject applicantIdFromApplicationId;
			if (applicationId != null && !applicationId.trim().isEmpty()
					&& !StringUtils.containsWhitespace(applicationId.trim())) {
				applicantIdFromApplicationId = hitDBXCustomerApplicationGet(
						"ApplicationId eq " + applicationId.trim());
				if (applicantIdFromApplicationId.has("customerapplication") && applicantIdFromApplicationId
						.getJSONArray("customerapplication").length() > 0) {
					JSONObject applicationJSON = applicantIdFromApplicationId.getJSONArray("customerapplication")
							.getJSONObject(0);
					if (applicationJSON.has("Customer_id"))
						customer_id = applicationJSON.getString("Customer_id");

					if (applicationJSON.has("Party_id"))
						party_id = applicationJSON.getString("Party_id");
					if (applicationJSON.has("CoreCustomer_id"))
						core_id = applicationJSON.getString("CoreCustomer_id");
					m.put("PartyId", party_id);
					m.put("CoreId", core_id);
					m.put("CustomerId", customer_id);
					// Each id is cached for 300 under the same prefixed keys that
					// getCustomerIDforApplication reads. This happens only when caching is
					// requested and a cache was supplied.
					if (isCacheRequired.equals("true") && resultCache != null) {
						resultCache.insertIntoCache("CustomerId" + applicationId, customer_id, 300);
						resultCache.insertIntoCache("PartyId" + applicationId, party_id, 300);
						resultCache.insertIntoCache("CoreId" + applicationId, core_id, 300);
					}
				}
			}
			return m;
		} catch (Exception exception) {
			return m;
		}
	}

	/**
	 * Calls the dbxdb_customerapplication_get operation of DBXDBServices with the given $filter
	 * and logs the whole response at info level. It throws if the response text is not a JSON
	 * object.
	 */
	public static JSONObject hitDBXCustomerApplicationGet(String filterQuery) throws Exception {
		Map<String, Object> requestParameters = new HashMap<>();
		requestParameters.put("$filter", filterQuery);
		String dbxCustomerApplicationGet = "dbxdb_customerapplication_get";
		String response = DBPServiceInvocationWrapper.invokeServiceAndGetJSON(
				"DBXDBServices", null, dbxCustomerApplicationGet,
				requestParameters, null, "");
		LOG.info("hitDBXCustomerApplicationGet Response " + response);
		return new JSONObject(response);
	}

	/**
	 * Application_id in the request payload wins over id. If the matched member is not a
	 * primitive, getAsString throws, the exception is logged and "" is returned.
	 */
	public static String getApplicationId(FabricRequestManager fabricRequestManager) {
		String applicationId = "";
		try {
			JsonObject requestPayloadJson = new JsonObject();
			JsonElement requestElement = fabricRequestManager.getPayloadHandler().getPayloadAsJson();
			if (null != requestElement && !requestElement.isJsonNull() && requestElement.isJsonObject()) {
				requestPayloadJson = requestElement.getAsJsonObject();
				if (requestPayloadJson.has("Application_id")) {
					applicationId = requestPayloadJson.get("Application_id").getAsString();
				} else if (requestPayloadJson.has("id")) {
					applicationId = requestPayloadJson.get("id").getAsString();
				}
			}
			return applicationId;
		} catch (Exception exception) {
			LOG.error("Error while fetching Application Id", exception);
			return applicationId;
		}
	}

	public static String getUniqueId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * An array comes back as the same instance, and an object is wrapped in a one-element array.
	 * Null or any other type gives a new empty array.
	 */
	public static JSONArray covertJsonObjectToJsonArray(Object element) {
		JSONArray jsonArray = new JSONArray();

		if (element instanceof JSONArray) {
			jsonArray = (JSONArray) element;
		} else if (element instanceof JSONObject) {
			jsonArray.put((JSONObject) element);
		}

		return jsonArray;
	}

	public static String getDBPApplicationException(DBPApplicationException exception) {
		String exceptionMsg = exception.getMessage();
		return exceptionMsg;
	}

	/**
	 * Assembles a session DTO from four SessionManager entries plus the journey-manager form name
	 * from EnvironmentConfiguration, all read from the same request.
	 */
	public static JMSessionDTO getApplicationJMSessionDTO(DataControllerRequest request) {
		JMSessionDTO jmsObject = new JMSessionDTO();
		jmsObject.setTrackingId(SessionManager.APPLICATION_ID.retreiveFromSession(request));
		jmsObject.setJSESSIONID(SessionManager.JSESSION_ID.retreiveFromSession(request));
		jmsObject.setRequestKey(SessionManager.REQUEST_KEY.retreiveFromSession(request));
		jmsObject.setSaveChallengeAnswer(SessionManager.SAVE_CHALLENGE_ANSWER.retreiveFromSession(request));
		jmsObject.setFormCode(EnvironmentConfiguration.JOURNEYMANAGER_FORM_NAME.getValue(request));
		return jmsObject;
	}

	public static String getApplicationIdformSession(DataControllerRequest request) {
		return SessionManager.APPLICATION_ID.retreiveFromSession(request);
	}

	/**
	 * Each value is stored only if it is non-empty, so passing null or "" leaves any earlier
	 * session value in place rather than clearing it.
	 */
	public static void setApplicationInfoToSession(DataControllerRequest request, String applicationId, String jSessionId
			, String requestKey, String challengeAnswer) {
		if(StringUtils.isNotEmpty(applicationId)) {
			SessionManager.APPLICATION_ID.insertIntoSession(applicationId, request);			
		}

		if(StringUtils.isNotEmpty(jSessionId)) {
			SessionManager.JSESSION_ID.insertIntoSession(jSessionId, request);	
		}

		if(StringUtils.isNotEmpty(requestKey)) {
			SessionManager.REQUEST_KEY.insertIntoSession(requestKey, request);
		}

		if(StringUtils.isNotEmpty(challengeAnswer)) {
			SessionManager.SAVE_CHALLENGE_ANSWER.insertIntoSession(challengeAnswer, request);
		}
	}

	public static void setApplicationInfoToSession(DataControllerRequest request, String applicationId) {
		if(StringUtils.isNotEmpty(applicationId)) {
			SessionManager.APPLICATION_ID.insertIntoSession(applicationId, request);			
		}
	}
	
	/**
	 * Mutates and returns the same Result (opstatus 8009, HTTP 400) so it can be used inline in a
	 * return statement.
	 */
	public static Result withErrorParams(Result result) {
		
		result.addOpstatusParam(8009);
		result.addHttpStatusCodeParam(400);
		return result;
	}
	
	public static Result withSuccessParams(Result result) {
		
		result.addOpstatusParam(0);
		result.addHttpStatusCodeParam(200);
		return result;
	}
	
	/**
	 * Both patterns use the default locale and time zone, and a dateToConvert that doesn't match
	 * fromPattern throws ParseException.
	 */
	public static String convertDateFormat(String dateToConvert, String fromPattern, String toPattern) throws ParseException {
		Date date = new SimpleDateFormat(fromPattern).parse(dateToConvert);
		return new SimpleDateFormat(toPattern).format(date);
	}
	
	/**
	 * Precondition: the array has at least two elements and the second one is a String-to-String
	 * map; otherwise the index or the cast fails.
	 */
	public static Map<String, String> getInputMap(Object[] inputArray) {
		return (Map<String, String>) inputArray[1];
	}

	public static String getCurrentTimeStamp() {
		return getFormattedTimeStamp(new Date(), null);
	}

	/**
	 * A null or blank format falls back to the ISO-like pattern without a zone, rendered in the
	 * JVM default time zone.
	 */
	public static String getFormattedTimeStamp(Date dt, String format) {
		String dtFormat = "yyyy-MM-dd'T'HH:mm:ss";
		if (StringUtils.isNotBlank(format))
			dtFormat = format;
		SimpleDateFormat formatter = new SimpleDateFormat(dtFormat);
		return formatter.format(dt);
	}

	/**
	 * nextInt(900000000) yields 0 to 899999999, so the id always lies in 1000000000 to 1899999999,
	 * a ten-digit number.
	 */
	public static long getRandomId() {
		Random random = new SecureRandom();
		return 1000000000L + random.nextInt(900000000);
	}
	
	/**
	 * Reads the first dataExtracts entry of the journey-manager transaction and joins the
	 * application id with PartyID, or with CIF when PartyID is empty. For example, "A1" with an
	 * empty PartyID and CIF "C9" gives "A1-C9", and with both empty it gives "A1-". Any failure,
	 * such as a missing dataExtracts array, returns null.
	 */
	public static String getSaveChallengeAnswer(String applicationId) {
		try {
			JMBusinessDelegate jmBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(JMBusinessDelegate.class);
			JSONObject transactionDetails = jmBusinessDelegate.getTransactionDetails(applicationId);
			JSONObject dataExtracts = transactionDetails.getJSONArray("dataExtracts").getJSONObject(0);
			String partyId = dataExtracts.optString("PartyID");
			String cif = dataExtracts.optString("CIF");
			// prefer the party id, fall back to the CIF
			String backendId = StringUtils.isNotEmpty(partyId) ? partyId : cif;
			return applicationId + "-" + backendId;
		} catch (Exception e) {
			return null;
		}
	}
	
    /**
     * Only JSON object text counts as valid; array text such as "[1]" fails the JSONObject
     * constructor and returns false.
     */
    public boolean isJSONValid(String jsonString) {
        if (jsonString == null) {
            return false;
        }
        
        try {
            new JSONObject(jsonString);
            return true;
        } catch (JSONException ex) { 
            return false;
        }
    }

	/**
	 * Returns, in parameter iteration order, the names of request parameters whose values parse as
	 * JSON objects. Instance method, unlike most of this class.
	 */
	public List<String> getEntityItemName(DataControllerRequest request){
		List<String> names = new ArrayList<>();
		Iterator<String> parameterNames = request.getParameterNames();
		
	    while (parameterNames.hasNext()) {
	        String parameterName = parameterNames.next();
	        if (isJSONValid(request.getParameter(parameterName))){
	        		names.add(parameterName);
	        }
	    }
	    return names;
	}

	/**
	 * Matches name case-insensitively. findFirst keeps array order even on a parallel stream, so
	 * the earliest match wins. The entry field must be a string holding JSON object text, which is
	 * parsed into the result. An item without a name throws JSONException. An empty entityName or
	 * no match gives an empty object.
	 */
	public static JSONObject getEntityDataByName(JSONArray entityItems, String entityName) {

		if (StringUtils.isEmpty(entityName)) {
			return new JSONObject();
		}

		Optional<Object> metadataEntity = StreamSupport.stream(entityItems.spliterator(), true)
				.filter(item -> ((JSONObject) item).getString("name").equalsIgnoreCase(entityName)).findFirst();

		if (metadataEntity.isPresent()) {
			JSONObject entityJSON = (JSONObject) metadataEntity.get();
			return new JSONObject(entityJSON.getString("entry"));
		} else {
			return new JSONObject();
		}
	}
	
	/**
	 * Rewrites yyyy-MM-dd text as day, English three-letter month and year. Input in any other
	 * shape throws DateTimeParseException.
	 */
	public static String getEmailTemplateDateFormat(String dateVal) {
		DateTimeFormatter format1 = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH);
		DateTimeFormatter format2 = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
		LocalDate date = LocalDate.parse(dateVal, format1);
		return format2.format(date);
	}
	
	/**
	 * Returns null rather than throwing when the resource is missing or its content is not a JSON
	 * object, so callers must check for null.
	 */
	public static JSONObject getMappingFromFile(String FileName) {
		JSONObject fetchJsonObject = null;
		try {
			fetchJsonObject = new JSONObject(readContentFromFile(FileName));
		} catch (Exception e) {
			LOG.error("error while fetching Mapping details");
		}
		return fetchJsonObject;
	}

	/**
	 * Reads a classpath resource as text with the platform default charset. A missing resource
	 * yields a null stream, so this throws instead of returning.
	 */
	public static String readContentFromFile(String FileName) throws IOException {

		InputStream input = CommonUtils.class.getClassLoader().getResourceAsStream(FileName);

		String inputString = IOUtils.toString(input);

		input.close();
		return inputString;
	}
}
