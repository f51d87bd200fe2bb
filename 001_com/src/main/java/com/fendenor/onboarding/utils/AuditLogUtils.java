/*
 * Supports audit logging. It loads a producer-to-event-sub-type map from a properties file once at
 * class load, strips a producer's PII fields from a JSON payload using a mapping file on the
 * classpath, and masks a debit account number. It also builds producer names from a Fabric
 * request's operation data. Producer names are plain strings, and both the property lookup and the
 * PII lookup take them as keys.
 */
package com.fendenor.onboarding.utils;

import com.google.gson.JsonObject;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.fendenor.onboarding.postprocessor.LogServicePostProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AuditLogUtils {

	private static final Logger logger = LogManager.getLogger(AuditLogUtils.class);

	/**
	 * This is loaded once in the static initializer. If the file cannot be read, PROPS stays empty
	 * and getEventSubType returns null for every producer.
	 */
	private static final Properties PROPS = loadProps();

	public static String readContentFromFile(String FileName) throws IOException {
		// The file is resolved through the class loader that loaded LogServicePostProcessor, so it
		// must be on that classpath. A missing resource gives a null stream, and the read then
		// fails.
		InputStream input = LogServicePostProcessor.class.getClassLoader().getResourceAsStream(FileName);
		// The stream is decoded with the platform default charset.
		String inputString = IOUtils.toString(input);
		input.close();

		return inputString;
	}

	public static Properties loadProps() {
		Properties properties = new Properties();
		try {
			String serviceConfigInputStream = readContentFromFile("AuditLogServiceName.properties");
			properties.load(new StringReader(serviceConfigInputStream));
		} catch (Exception e) {
			logger.error("Error occured while loading LoansServiceURLCollection.properties", e);
		}
		return properties;
	}

	/**
	 * Returns the event sub type configured for the producer
	 * 
	 * @param producer
	 * @return
	 */
	public static String getEventSubType(String producer) {
		return PROPS.getProperty(producer);
	}

	/**
	 * Returns the PII fields mapped to the producer, or null if none
	 * 
	 * @param producer
	 * @return
	 */
	public static JSONArray getPIIFields(String producer) {

		// The mapping file is read and parsed again on every call. It is a JSON object from
		// producer name to an array of field names.
		String FileName = "PIIAuditFieldMapping.json";
		JSONArray auditFieldMapping = null;
		try {
			JSONObject PIIJsonObject = new JSONObject(readContentFromFile(FileName));
			if (PIIJsonObject.has(producer)) {
				auditFieldMapping = PIIJsonObject.getJSONArray(producer);
			}

		} catch (Exception exception) {
			// Any read or parse failure is logged and yields null, the same result as a producer
			// with no entry.
			logger.error("Error in fetching PIIAuditFieldMapping", exception);
		}
		return auditFieldMapping;
	}

	/**
	 * Removes the producer's PII fields from a copy of the payload
	 * 
	 * @param payload
	 * @param producer
	 * @return
	 */
	public static JsonObject deletedPIIFields(JsonObject payload, String producer) {
		// Works on a deep copy so the caller's payload keeps its fields. For example, a mapping of
		// ["SSN","DOB"] applied to {SSN, DOB, Name} returns {Name}.
		payload = payload.deepCopy();
		JSONArray fieldsRemoved = AuditLogUtils.getPIIFields(producer);
		if (fieldsRemoved != null && !payload.isJsonNull()) {
			for (int i = 0; i < fieldsRemoved.length(); i++) {
				String removeKey = fieldsRemoved.getString(i);
				// Listed keys that the payload lacks are skipped.
				if (payload.has(removeKey)) {
					payload.remove(removeKey);
				}
			}
		}
		if (payload.isJsonNull()) {
			payload.addProperty("NoPayload", "NoPayload");

		}
		return payload;
	}

	/**
	 * Method to Mask Account Number
	 * 
	 * @param payload
	 * @return
	 */
	public static JsonObject accountNumberMasking(JsonObject payload) {
		// Masks the given object in place, unlike deletedPIIFields. The first and last three
		// characters are kept and each one between becomes 'x', so '1234567890' gives
		// '123xxxx890'.
		if (payload.has("DebitAccount")) {
			String accountNumber = payload.get("DebitAccount").getAsString();
			// A blank value is written back unchanged.
			if (StringUtils.isNotBlank(accountNumber)) {
				StringBuilder sbMaskString = new StringBuilder();
				for (int i = 3; i < (accountNumber.length() - 3); i++) {
					sbMaskString.append("x");
				}
				accountNumber = accountNumber.substring(0, 3) + sbMaskString.toString()
						+ accountNumber.substring(accountNumber.length() - 3, accountNumber.length());
			}
			payload.addProperty("DebitAccount", accountNumber);
		}
		return payload;
	}

	/**
	 * Builds the producer name from the object id and the operation id
	 * 
	 * @param fabricRequestManager
	 * @return
	 */
	public static String getProducerName(FabricRequestManager fabricRequestManager) {
		// Returns an empty string if the operation data cannot be read. Otherwise object
		// 'Applicant' and operation 'create' give 'Applicant_create'.
		String producer = "";
		try {
			String operationId = fabricRequestManager.getServicesManager().getOperationData().getOperationId();
			String objectId = fabricRequestManager.getServicesManager().getOperationData().getObjectId();
			producer = objectId + "_" + operationId;
		} catch (Exception e) {
			logger.error("Error in fetching producer name", e);
		}
		return producer;
	}

	/**
	 * Builds the producer name from the service id and the operation id
	 * 
	 * @param dataControllerRequest
	 * @return
	 */
	public static String getProducerName(DataControllerRequest dataControllerRequest) {
		// Uses the same form as the overload above, but with the service id in place of the object
		// id, e.g. 'OnboardingService_getSelfie'. It also returns an empty string on failure.
		String producer = "";
		try {
			String operationId = dataControllerRequest.getServicesManager().getOperationData().getOperationId();
			String serviceId = dataControllerRequest.getServicesManager().getOperationData().getServiceId();
			producer = serviceId + "_" + operationId;
		} catch (Exception e) {
			logger.error("Error in fetching producer name", e);
		}
		return producer;
	}
}
