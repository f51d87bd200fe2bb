/*
 * Validates the fields of an onboarding request against JSON-defined rules and reports any
 * violation as an OnBoardingException. validateData reads the input map, picks an object name and
 * the source of the field values, then hands off to validateDataMain. validateDataMain loads a
 * mapping from object and field names to rules, taken from the fetchConfigurations service or from
 * a bundled resource. validateObject resolves each field's rules, either inline or by rule-set
 * name, and validateField runs them through validateRule until the first failure. After a
 * successful validation, objects other than "InfinityProspect" also have their stored application
 * status checked.
 */
package com.fendenor.onboarding.utils;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.utilities.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a Utility Class for Data Validation Framework
 */

public class DataValidator {

	private static final Logger logger = LogManager.getLogger(DataValidator.class);

	/**
	 * Keys read from each rule object in a rules array, for example
	 * {"BusinessRuleType":"VALUE_MAX_LENGTH","BusinessRule":"50"}.
	 */
	private static final String BUSINESS_RULE_TYPE = "BusinessRuleType";
	private static final String BUSINESS_RULE = "BusinessRule";

	/**
	 * Rule types compared case-sensitively in validateRule; a type that matches none of them
	 * leaves the value valid, because validateRule starts from true.
	 */
	private static final String MANDATORY = "MANDATORY";
	private static final String VALUE_LENGTH = "VALUE_LENGTH";
	private static final String VALUE_MIN_LENGTH = "VALUE_MIN_LENGTH";
	private static final String VALUE_MAX_LENGTH = "VALUE_MAX_LENGTH";
	private static final String VALUE_MIN_LIMIT = "VALUE_MIN_LIMIT";
	private static final String VALUE_MAX_LIMIT = "VALUE_MAX_LIMIT";
	private static final String VALUE_LIMIT = "VALUE_LIMIT";
	private static final String VALUE_FORMAT = "VALUE_FORMAT";
	private static final String VALUE_REGEX = "VALUE_REGEX";

	/**
	 * Rule values for VALUE_FORMAT and VALUE_REGEX (VALUE_AMONG at the end is a rule type); under
	 * VALUE_REGEX only the first five are recognised, and any other rule string there is compiled
	 * as the regex itself.
	 */
	private static final String FORMAT_EMAIL = "FORMAT_EMAIL";
	private static final String FORMAT_NAME = "FORMAT_NAME";
	private static final String FORMAT_NUMBER = "FORMAT_NUMBER";
	private static final String FORMAT_ID = "FORMAT_ID";
	private static final String FORMAT_ALPHANUMERIC = "FORMAT_ALPHANUMERIC";
	private static final String FORMAT_BOOLEAN = "FORMAT_BOOLEAN";
	private static final String FORMAT_AMOUNT = "FORMAT_AMOUNT";
	private static final String FORMAT_DATE = "FORMAT_DATE";
	private static final String VALUE_AMONG = "VALUE_AMONG";

	/**
	 * Keys of each entry in RuleViolation.json, which is keyed by rule type.
	 */
	private static final String ERRCODE = "errcode";
	private static final String ERRMSG = "errmsg";

	/**
	 * This function is the entry point to the data validation service
	 * 
	 * @param inputArray
	 * @param dcRequest
	 * @param result
	 * @return
	 * @throws OnBoardingException
	 */

	public Result validateData(Object[] inputArray, DataControllerRequest dcRequest, Result result)
			throws OnBoardingException {

		try {
			// inputArray[1] must be a Map; its values become JSON strings, or arrays when they
			// parse as JSON arrays.
			JSONObject inputJson = logPayload(inputArray); // inputArray has input to the service

			// Get objectID which is being validated
			String objectName = dcRequest.getParameter("objectID");
			// The "InfinityProspect" object is checked with the PersonalInfo rules.
			if ("InfinityProspect".equalsIgnoreCase(objectName)) {
				objectName = "PersonalInfo";
			}
			logger.info("objectName from dcRequest:" + objectName);
			// A missing or empty objectID, or "Application", also falls back to PersonalInfo; this
			// happens after the log line, so a null objectID is logged as null.
			if (objectName == null || objectName.isEmpty() || objectName.equalsIgnoreCase("Application"))
				objectName = "PersonalInfo";

			// Without input data, personal info is taken from the request
			if ("InfinityProspect".equalsIgnoreCase(dcRequest.getParameter("objectID"))) {
				// For "InfinityProspect" the logged payload is replaced by just five fields taken
				// from the input map, even when that payload was not empty.
				inputJson = getPersonalInfoSFDC(inputArray);
			} else if (inputJson.length() <= 0 && objectName.equalsIgnoreCase("PersonalInfo")) {
				// An empty input map for PersonalInfo means the values are read from the request
				// parameters instead.
				inputJson = getPersonalInfoJsonFromDCRequest(dcRequest);
			}

			// Call main data validation function
			String dbpErrMsgValue = validateDataMain(inputJson, objectName, dcRequest);

			// validateDataMain joins all field errors into one string; an empty string means every
			// mapped field passed.
			if (!dbpErrMsgValue.isEmpty()) {
				String errorCode = ErrorCodeEnum.ERR_73200.getErrorCodeAsString();
				throw new OnBoardingException(errorCode, dbpErrMsgValue);
			} else {
				// After a successful validation, reject edits to an application that is already approved or denied
				if(!("InfinityProspect".equalsIgnoreCase(dcRequest.getParameter("objectID"))))
				{	
				// Get Case status
				String ApplicationStatus = getApplicationStatus(dcRequest);
				
				// Only these four final statuses, in any letter case, block the request; reading
				// the status needs session values, and a failure there is caught below and becomes
				// ERR_71012 on the result rather than a thrown error.
				if(ApplicationStatus.equalsIgnoreCase("Approved") || ApplicationStatus.equalsIgnoreCase("Denied") || ApplicationStatus.equalsIgnoreCase("AutoApproved") || ApplicationStatus.equalsIgnoreCase("AutoDenied"))
				{
					String errorCode = ErrorCodeEnum.ERR_75108.getErrorCodeAsString();
					throw new OnBoardingException(errorCode, "Application is already "+ApplicationStatus);
				}
			}
			}
		} catch (OnBoardingException onBoardingException) {
			// Validation and status errors are rethrown unchanged so the caller sees their own
			// code; only other exceptions are folded into the result.
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : validateData : " + exception.toString();
			logger.error(errorMsg);
			// On this path the returned result carries the error and no exception leaves the
			// method.
			result = ErrorCodeEnum.ERR_71012.updateResultObject(result);
		}
		// On success the caller's result is returned as it was passed in.
		return result;
	}

	// Gets current Case status
	private String getApplicationStatus(DataControllerRequest dcRequest) throws DBPApplicationException, Exception {
		// Both keys must already be stored in the session; they locate the application's stored
		// data.
		String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
		String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
		StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
		// The status comes from the MetaData section; a missing Status yields "", which matches
		// none of the final states, so the request is allowed.
		JSONObject metaData = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,"MetaData");
		return metaData.optString("Status");
	}

	// Builds the personal info json from the request parameters
	private JSONObject getPersonalInfoJsonFromDCRequest(DataControllerRequest dcRequest) throws OnBoardingException {
		try {

			// This list of fields has to be altered in case we want to validate some other field
			String[] fields = { "FirstName", "LastName", "Email", "MobileNumber", "DateOfBirth", "CIF","IsExistentMember" };

			JSONObject personalInfoJson = new JSONObject();
			for (int i = 0; i < fields.length; i++) {
				String field = fields[i];
				String value = dcRequest.getParameter(field);
				personalInfoJson.put(field, value);
			}
			logger.info("### DataValidator : personalInfoJson : " + personalInfoJson.toString());
			return personalInfoJson;
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : getPersonalInfoJsonFromDCRequest : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	// Extraction parameters from inputparam map from request from salesforce 
	private JSONObject getPersonalInfoSFDC(Object[] inputArray) throws OnBoardingException {
		JSONObject createProspectPayload = new JSONObject();
		try {
			// Keys are matched ignoring case but written under fixed names, so "firstname" in the
			// input is stored as "FirstName"; other keys are dropped.
			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);
			inputParams.entrySet().stream().forEach(mapElement -> {
				if (mapElement.getKey().equalsIgnoreCase("FirstName")) {
					createProspectPayload.put("FirstName", inputParams.get(mapElement.getKey()));
				} else if (mapElement.getKey().equalsIgnoreCase("LastName")) {
					createProspectPayload.put("LastName", inputParams.get(mapElement.getKey()));
				} else if (mapElement.getKey().equalsIgnoreCase("DateOfBirth")) {
					createProspectPayload.put("DateOfBirth", inputParams.get(mapElement.getKey()));
				} else if (mapElement.getKey().equalsIgnoreCase("Email")) {
					createProspectPayload.put("Email", inputParams.get(mapElement.getKey()));
				} else if (mapElement.getKey().equalsIgnoreCase("PhoneNumber")) {
					// PhoneNumber is stored as MobileNumber and keeps only the text after the
					// first "-", e.g. "+1-5551234" gives "5551234"; without a "-", indexOf is -1
					// and the whole number is kept, and a null value throws and is reported as
					// ERR_79212.
					String phoneNumber = inputParams.get(mapElement.getKey());
					String separator = "-";
					int sepPos = phoneNumber.indexOf(separator);
					createProspectPayload.put("MobileNumber",phoneNumber.substring(sepPos+separator.length()));
				}
			});
			// Passing through getPersonalInfoJsonSFDC adds any of the five fields that were
			// missing from the input.
			return getPersonalInfoJsonSFDC(createProspectPayload);
		} catch (Exception exception) {
			String errorMsg = "Caught exception in DataValidator getPersonalInfoSFDC" + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_79212.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	// For SFCD prospect creation only particular parameters require validation
	private JSONObject getPersonalInfoJsonSFDC(JSONObject payload) throws OnBoardingException {
		try {
			List<String> createProspectPayload = Arrays.asList("FirstName", "LastName", "Email", "MobileNumber", "DateOfBirth");
			JSONObject payloadCreateProspect = new JSONObject();
			// optString gives "" for missing keys, so all five fields are always present and a
			// MANDATORY rule on a missing one fails instead of being skipped.
			createProspectPayload.stream().map(n -> n).forEach(n -> payloadCreateProspect.put(n, payload.optString(n)));
			return payloadCreateProspect;
		} catch (Exception exception) {
			String errorMsg = "Caught exception in DataValidator getPersonalInfoJsonSFDC" + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_79212.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	/**
	 * This function is the main to the data validation service
	 * 
	 * @param dataJson
	 * @param objectName
	 * @param dcRequest
	 * @return
	 * @throws OnBoardingException
	 */

	private String validateDataMain(JSONObject dataJson, String objectName, DataControllerRequest dcRequest)
			throws OnBoardingException {

		try {

			// If the input json itself is empty return ""
			if (dataJson.length() <= 0) {
				// An empty payload passes without loading any rules or calling the configuration
				// service.
				return "";
			}

			// The mapping is keyed first by object name, then by field name.
			JSONObject fieldRuleMappingJson = getFieldRuleMappingJson(dcRequest);

			// getJSONObject throws when the object name has no entry in the mapping, which is
			// reported as ERR_73200.
			JSONObject objectRuleMappingJson = fieldRuleMappingJson.getJSONObject(objectName);

			// Fetch validation details based on the path passed
			String dbpErrMsgValue = validateObject(dataJson, objectRuleMappingJson, dcRequest);
			return dbpErrMsgValue;
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : validateDataMain : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	/**
	 * This function validates a composite object such as PersonalDetails
	 * 
	 * @param dataJson
	 * @param objectRuleMappingJson
	 * @param dcRequest
	 * @return
	 * @throws OnBoardingException
	 */

	private String validateObject(JSONObject dataJson, JSONObject objectRuleMappingJson, DataControllerRequest dcRequest)
			throws OnBoardingException {

		// Collects one entry per failing field, separated by ", ".
		String errMsg = "";
		try {
			// getNames returns null for an object with no keys, hence the null check below.
			final String[] fields = JSONObject.getNames(dataJson);

			// All the fields under this object
			if (fields != null) {
				for (int i = 0; i < fields.length; i++) {

					String field = fields[i];
					String value = dataJson.get(field).toString();

					// Fields with no mapping entry are not validated, and mapped fields missing
					// from the data are never checked, so a MANDATORY rule only fires for present
					// but empty values.
					if (objectRuleMappingJson.has(field)) {

						Object ruleSetValue = objectRuleMappingJson.get(field);

						JSONArray rulesArray = new JSONArray();

						String ruleSetValueString = ruleSetValue.toString();
						// A mapping entry is either an inline rules array or the name of a rule
						// set defined in RuleSetJson.json.
						if (isValidJSONArray(ruleSetValueString)) {
							rulesArray = new JSONArray(ruleSetValueString);
						} else {
							String ruleSetName = ruleSetValueString;
							// The rule-set file is read from the classpath again for each field
							// that uses a named set.
							JSONObject ruleSetJson = getRuleSetJson();

							// Check if the ruleset name is present as defined in the rule set file
							if (!ruleSetJson.has(ruleSetName)) {
								// An unknown rule-set name stops validation of the whole object
								// with ERR_71014 instead of recording a field error.
								OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_71014);
								onBoardingException.appendToErrorMessage(" for field : " + field);
								throw onBoardingException;
							} else {
								rulesArray = ruleSetJson.getJSONArray(ruleSetName);
							}
						}

						// Validate each field with the list of rules
						String fieldErrCode = validateField(value, rulesArray, dcRequest, field);
						if (fieldErrCode != null) {
							if (!errMsg.isEmpty())
								errMsg += ", ";
							// For "InfinityProspect" an entry is only the filled-in message;
							// otherwise it is the field name and error code joined by ":", such as
							// "Email:" followed by the code.
							if ("InfinityProspect".equalsIgnoreCase(dcRequest.getParameter("objectID"))) {
								errMsg += fieldErrCode;
							} else {
								errMsg += field + ":" + fieldErrCode;
							}

						}
					}
				}
			}
			return errMsg;
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : validateObject : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	/**
	 * This function validates an input value based on a list of rules
	 * 
	 * @param value
	 * @param rulesArray
	 * @param dcRequest
	 * @param field
	 * @return
	 * @throws OnBoardingException
	 */
	private String validateField(String value, JSONArray rulesArray, DataControllerRequest dcRequest, String field)
			throws OnBoardingException {

		try {
			// The violation file is read once per field, before any of its rules run.
			JSONObject violationJson = getRuleViolationJson();

			// Rules run in array order and the first failure returns at once, so a field reports
			// at most one error.
			for (int i = 0; i < rulesArray.length(); i++) {

				JSONObject ruleJson = rulesArray.getJSONObject(i);
				// getString throws when a rule lacks either key, which is reported as ERR_73200.
				String ruleType = ruleJson.getString(BUSINESS_RULE_TYPE);
				String rule = ruleJson.getString(BUSINESS_RULE);

				// Validate against a rule
				boolean isValid = validateRule(value, rule, ruleType);
				if (!isValid) {
					// A failing rule type with no entry in RuleViolation.json makes getJSONObject
					// throw, which also ends in ERR_73200.
					JSONObject ruleTypeJson = violationJson.getJSONObject(ruleType);
					String dbpErrCode = ruleTypeJson.getString(ERRCODE);
					String errMsg = ruleTypeJson.getString(ERRMSG);
					if ("InfinityProspect".equalsIgnoreCase(dcRequest.getParameter("objectID"))) {
						return errorForCreateProspectPayloadSFDC(dbpErrCode, errMsg, field, value, rulesArray);
					} else {
						return dbpErrCode;
					}

				}
			}
			// null, not "", signals that every rule passed; validateObject relies on this.
			return null;

		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : validateField : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

//Custom error message for SFCD requirement that shows min and max length value in error message
	private String errorForCreateProspectPayloadSFDC(String errCode, String errMsg, String field, String value, JSONArray rulesArray) throws OnBoardingException {
		// Gathers both length bounds from the field's whole rules array, not only from the rule
		// that failed, so any message can quote them.
		JSONObject minMaxLength = new JSONObject();
		JSONObject error = new JSONObject();
		try {
			// Each element is cast to JSONObject, so a non-object entry throws and is reported as
			// ERR_79212.
			StreamSupport.stream(rulesArray.spliterator(), false).map(n -> (JSONObject) n).forEach(n -> {

				if (n.optString(BUSINESS_RULE_TYPE).equalsIgnoreCase(VALUE_MIN_LENGTH)) {
					minMaxLength.put("minLength", n.optString("BusinessRule"));
				}
				if (n.optString(BUSINESS_RULE_TYPE).equalsIgnoreCase(VALUE_MAX_LENGTH)) {
					minMaxLength.put("maxLength", n.optString("BusinessRule"));
				}
			});
			// %field% is replaced ignoring case while %min% and %max% are replaced exactly, and a
			// missing bound becomes ""; for example "%field% needs %min%-%max% chars" for LastName
			// with bounds 2 and 40 gives "LastName needs 2-40 chars".
			error.put("error", (StringUtils.replaceIgnoreCase(errMsg, "%field%", field).replace("%min%", minMaxLength.optString("minLength")).replace("%max%", minMaxLength.optString("maxLength"))));
			return error.optString("error");
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : errorForCreateProspectPayloadSFDC : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_79212.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	/**
	 * This function validates data against a rule of rule type such as
	 * VALUE_FORMAT, VALUE_MIN_LENGTH
	 * 
	 * @param value
	 * @param rule
	 * @param ruleType
	 * @return
	 * @throws OnBoardingException
	 */

	private boolean validateRule(String value, String rule, String ruleType) throws OnBoardingException {

		// Default value is true
		boolean isValid = true;
		try {
			// Validate value against the rule type

			if (ruleType.equals(MANDATORY)) {
				// the only check is to make sure the value cannot be null or ""
				if (value == null || value.isEmpty())
					isValid = false;

			}

			else if (ruleType.equals(VALUE_LENGTH)) {
				// The rule has the form "min=N,max=M"; for example "min=2,max=5" accepts lengths 2
				// through 5.
				isValid = isOfValidLength(value, rule);
			}

			else if (ruleType.equals(VALUE_LIMIT)) {
				// An empty value counts as 0; a value that is not an int throws
				// NumberFormatException, reported as ERR_73200.
				int val = value.isEmpty() ? 0 : Integer.parseInt(value);
				isValid = isWithinValidLimit(val, rule);
			}

			else if (ruleType.equals(VALUE_FORMAT)) {

				// Validate the value with a particular data format
				if (rule.equals(FORMAT_EMAIL)) {
					// Under VALUE_FORMAT a format name matching no branch leaves the value valid.
					isValid = isValidEmail(value);
				} else if (rule.equals(FORMAT_NAME)) {
					isValid = isValidName(value);
				} else if (rule.equals(FORMAT_NUMBER)) {
					isValid = isValidNumber(value);
				} else if (rule.equals(FORMAT_ID)) {
					isValid = isValidID(value);
				} else if (rule.equals(FORMAT_ALPHANUMERIC)) {
					isValid = isValidAlphaNumeric(value);
				} else if (rule.equals(FORMAT_DATE)) {
					isValid = isValidDate(value);
				} else if (rule.equals(FORMAT_BOOLEAN)) {
					isValid = isValidBoolean(value);
				} else if (rule.equals(FORMAT_AMOUNT)) {
					isValid = isValidAmount(value);
				}
			} else if (ruleType.equals(VALUE_REGEX)) {

				// Validate with a inbuilt/custom regex pattern
				if (rule.equals(FORMAT_EMAIL)) {
					isValid = isValidEmail(value);
				} else if (rule.equals(FORMAT_NAME)) {
					isValid = isValidName(value);
				} else if (rule.equals(FORMAT_NUMBER)) {
					isValid = isValidNumber(value);
				} else if (rule.equals(FORMAT_ID)) {
					isValid = isValidID(value);
				} else if (rule.equals(FORMAT_ALPHANUMERIC)) {
					isValid = isValidAlphaNumeric(value);
				} else {
					// The rule itself is the pattern and must match the whole value; for example
					// "[A-Z]{2}" accepts "AB" but rejects "ABC".
					isValid = validateRegex(value, rule);
				}
			}

			else if (ruleType.equals(VALUE_MIN_LENGTH)) {
				// The rule must parse as an int; for example "3" rejects "ab" and accepts "abc".
				isValid = value.length() >= Integer.parseInt(rule);
			}

			else if (ruleType.equals(VALUE_MAX_LENGTH)) {
				isValid = value.length() <= Integer.parseInt(rule);
			}

			else if (ruleType.equals(VALUE_MIN_LIMIT)) {
				// Same empty-as-zero handling as VALUE_LIMIT, so an empty value fails any minimum
				// above 0.
				int val = value.isEmpty() ? 0 : Integer.parseInt(value);
				isValid = val >= Integer.parseInt(rule);
			}

			else if (ruleType.equals(VALUE_MAX_LIMIT)) {
				// An empty value counts as 0 and so passes any maximum of 0 or more.
				int val = value.isEmpty() ? 0 : Integer.parseInt(value);
				isValid = val <= Integer.parseInt(rule);
			}

			else if (ruleType.equals(VALUE_AMONG)) {
				// Exact, case-sensitive comparison against a comma-separated list of options.
				isValid = isValidValueAmong(value, rule);
			}
			return isValid;
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : validateRule : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	// Tries to log the payload extracted
	private JSONObject logPayload(Object[] inputArray) throws OnBoardingException {
		try {
			// Only the second element of the argument array is read; a failed cast or a short
			// array becomes ERR_73015.
			Map inputmap = (Map) inputArray[1];
			final JSONObject inputJson = mapToJSON(inputmap);
			logger.info("### DataValidator : inputmap : " + inputJson.toString());
			return inputJson;
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : logPayload : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73015);
			throw onBoardingException;
		}
	}

	/**
	 * Turns a raw map into a JSONObject with string values, or JSONArray values where the string
	 * parses as a JSON array.
	 */
	private JSONObject mapToJSON(Map inputmap) {
		Set parentKey = inputmap.keySet();
		Iterator iterator = parentKey.iterator();

		JSONObject jsonObject = new JSONObject();

		while (iterator.hasNext()) {

			Object key = iterator.next();
			String keyInString = key.toString();

			Object value = inputmap.get(key);

			if (value == null) {
				// org.json removes a key when put with null, so null entries leave no key in the
				// result.
				jsonObject.put(keyInString, value);
				continue;
			}

			String valueInString = value.toString();

			// A value such as "[1,2]" becomes a JSONArray, while "abc" stays a string.
			if (isStringAJSONArray(valueInString)) {
				JSONArray jsonArray = new JSONArray(valueInString);
				jsonObject.put(keyInString, jsonArray);
			} else
				jsonObject.put(keyInString, valueInString);
		}
		return jsonObject;

	}

	private boolean isStringAJSONArray(String stringContent) {
		try {
			new JSONArray(stringContent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * This function validates the length of the input value based on min,max
	 * length in rule
	 * 
	 * @param value
	 * @param rule
	 * @return
	 * @throws OnBoardingException
	 */

	private boolean isOfValidLength(String value, String rule) throws OnBoardingException {

		boolean isValid = true;

		try {
			// The rule needs a min part then a max part, each written key=number; the key names
			// are not checked, so "a=1,b=3" behaves like "min=1,max=3".
			String[] arr = rule.split(",");
			String minrule = arr[0];
			String maxrule = arr[1];

			String[] minarr = minrule.split("=");
			String maxarr[] = maxrule.split("=");

			// A missing part, a missing "=" or a bound that is not an int throws and is reported
			// as ERR_73200.
			int minLength = Integer.parseInt(minarr[1]);
			int maxLength = Integer.parseInt(maxarr[1]);

			int length = value.length();

			// Both bounds are inclusive.
			if (length < minLength || length > maxLength)
				isValid = false;

			return isValid;
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : isOfValidLength : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	/**
	 * This function validates the int value based on min,max limit in rule
	 * 
	 * @param val
	 * @param rule
	 * @return
	 * @throws OnBoardingException
	 */

	private boolean isWithinValidLimit(int val, String rule) throws OnBoardingException {
		boolean isValid = true;

		try {
			// Parses the same "min=N,max=M" form as isOfValidLength; for example "min=18,max=99"
			// rejects 17 and accepts 99.
			String[] arr = rule.split(",");
			String minrule = arr[0];
			String maxrule = arr[1];

			String[] minarr = minrule.split("=");
			String maxarr[] = maxrule.split("=");

			int minLimit = Integer.parseInt(minarr[1]);
			int maxLimit = Integer.parseInt(maxarr[1]);

			if (val < minLimit || val > maxLimit)
				isValid = false;

			return isValid;
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : isWithinValidLimit : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	private boolean isValidEmail(String email) throws OnBoardingException {
		try {
			String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}$";
			return validateRegex(email, emailRegex);
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}
	}

	/**
	 * Accepts letters of any script plus space, dot, apostrophe, comma and hyphen; digits fail,
	 * and so does "".
	 */
	private boolean isValidName(String name) throws OnBoardingException {
		try {
			String regx = "^[\\p{L} .',-]+$";
			return validateRegex(name, regx);
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}
	}

	/**
	 * Digits only, at least one, so signs and decimal points fail.
	 */
	private boolean isValidNumber(String numberString) throws OnBoardingException {
		try {
			String regx = "^[0-9]+$";
			return validateRegex(numberString, regx);
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}
	}

	/**
	 * ASCII letters, digits, hyphen and space, at least one character.
	 */
	private boolean isValidID(String alphaNumeric) throws OnBoardingException {
		try {
			String regx = "^[a-zA-Z0-9- ]+$";
			return validateRegex(alphaNumeric, regx);
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}
	}

	/**
	 * ASCII letters and digits only, at least one.
	 */
	private boolean isValidAlphaNumeric(String alphaNumeric) throws OnBoardingException {
		try {
			String regx = "^[a-zA-Z0-9]+$";
			return validateRegex(alphaNumeric, regx);
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}
	}

	private boolean isValidDate(String value) throws OnBoardingException {
		try {
			// 6 to 10 characters of digits and the delimiters . / or -
			String dateRegex = "^[0-9./-]{6,10}$";
			// Only the character set and length are checked, not whether the date exists, so
			// "99/99/9999" passes.
			return validateRegex(value, dateRegex);
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}
	}

	private boolean isValidAmount(String value) throws OnBoardingException {
		try {
			// Number with decimal points and comma's
			String regex = "^[0-9.,]+";
			// matches() in validateRegex needs the whole string to fit, so "1,250.00" passes and
			// "12a" fails.
			return validateRegex(value, regex);
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}
	}

	private boolean isValidBoolean(String value) {
		if (value == null || value.trim().isEmpty()) {
			return false;
		}

		// Only the exact lowercase strings "true" and "false" are accepted.
		if (value.equals(Boolean.TRUE.toString()) || value.equals(Boolean.FALSE.toString())) {
			return true;
		}
		return false;
	}

	/**
	 * This function determines whether the value string equals one of the
	 * entries of the rule string which is a comma separated list
	 * 
	 * @param value
	 * @param rule
	 * @return
	 * @throws OnBoardingException
	 */

	private boolean isValidValueAmong(String value, String rule) throws OnBoardingException {

		try {
			String[] valuesArray = rule.split(",");
			for (String itr : valuesArray) {
				// Options are not trimmed, so with the rule "A, B" the value "B" fails while " B"
				// passes.
				if (value.equals(itr))
					return true;
			}
			return false;
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : isValidValueAmong : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	/**
	 * This function validates the string value with a reg ex pattern
	 * 
	 * @param value
	 * @param regx
	 * @return
	 * @throws OnBoardingException
	 */
	private boolean validateRegex(String value, String regx) throws OnBoardingException {
		try {
			// The pattern is compiled before the null check, so an invalid regex is reported as
			// ERR_73200 even for a null value.
			Pattern pat = Pattern.compile(regx);
			if (value == null)
				return false;
			return pat.matcher(value).matches();
		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : validateRegex : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	/**
	 * This function checks whether the string can be parsed int or not
	 * 
	 * @param s
	 * @return
	 */

	private boolean isStringANumber(String s) {
		try {
			// Integer.parseInt also throws NumberFormatException for null, so null gives false.
			Integer.parseInt(s);
			// s is a valid integer
			return true;
		} catch (NumberFormatException e) {
			// s is not an integer
			return false;
		}
	}

	/**
	 * This function fetches the json which consists of the mapping between field
	 * name to rule set name
	 * 
	 * @param dcRequest
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 * @throws OnBoardingException
	 */

	private JSONObject getFieldRuleMappingJson(DataControllerRequest dcRequest)
			throws JSONException, IOException, OnBoardingException {

		try {
			JSONObject fieldRuleMappingJson = new JSONObject();

			// An OnBoardingException from the service call, which getServiceResponse wraps around
			// its failures, is caught below and the default mapping is used instead.
			JSONObject serviceResponse = getServiceResponse(dcRequest);

			boolean isDVFConfigInResponse = false;

			// If there are no errors from the above service invoke
			if (serviceResponse.has("Configuration")) {
				// The configured mapping arrives as a JSON string under Configuration.value; a
				// malformed string throws JSONException, which is reported as ERR_73200 instead of
				// falling back.
				JSONObject configJson = serviceResponse.getJSONObject("Configuration");
				if (configJson.has("value")) {
					String value = configJson.getString("value");
					fieldRuleMappingJson = new JSONObject(value);
					isDVFConfigInResponse = true;
				}
			}

			if (!isDVFConfigInResponse) {
				fieldRuleMappingJson = getDefaultNUOFieldRuleMapping();
			}

			return fieldRuleMappingJson;

		} catch (OnBoardingException onBoardingException) {
			// do nothing, instead send default json
		}

		catch (Exception exception) {
			String errorMsg = "Error in DataValidator : getFieldRuleMappingJson : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}

		// Reached only after an OnBoardingException was swallowed, including a failed first read
		// of the default file, which is then read again.
		return getDefaultNUOFieldRuleMapping();
	}

	/**
	 * This function fetch /resources/NUOFieldRuleMapping.json
	 * 
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 * @throws OnBoardingException
	 */
	private JSONObject getDefaultNUOFieldRuleMapping() throws JSONException, IOException, OnBoardingException {

		// Read from the classpath on every call; nothing is cached between requests.
		JSONObject ruleSetJson = readResourceFileAsJson("NUOFieldRuleMapping.json");
		return ruleSetJson;
	}

	/**
	 * This function fetch /resources/RuleSetJson.json
	 * 
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 * @throws OnBoardingException
	 */
	private JSONObject getRuleSetJson() throws JSONException, IOException, OnBoardingException {

		JSONObject ruleSetJson = readResourceFileAsJson("RuleSetJson.json");
		return ruleSetJson;
	}

	/**
	 * This function fetch /resources/RuleViolation.json
	 * 
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 * @throws OnBoardingException
	 */

	private JSONObject getRuleViolationJson() throws JSONException, IOException, OnBoardingException {

		// Read on every call to validateField.
		JSONObject violationJson = readResourceFileAsJson("RuleViolation.json");
		return violationJson;
	}

	/**
	 * This function invokes fetchConfiguration service which returns the relevant
	 * json for that case type
	 * 
	 * @param dcRequest
	 * @return
	 * @throws OnBoardingException
	 */
	private JSONObject getServiceResponse(DataControllerRequest dcRequest) throws OnBoardingException {

		try {
			HashMap<String, Object> inputMap = new HashMap<>();
			// The bundle name comes from the session and the config key is fixed, so every object
			// shares one configuration value keyed by object name.
			inputMap.put("bundle_name", SessionManager.BUNDLE_NAME.retreiveFromSession(dcRequest));
			inputMap.put("config_key", "DATA_VALIDATION_NUO");
			String authToken = CommonUtils.getKonyAuthToken(dcRequest);
			// Calls fetchConfigurations with the caller's auth token and returns the raw response
			// text for parsing below.
			String serviceResponse = DBPServiceExecutorBuilder.builder().withServiceId("OnboardingC360Services")
					.withOperationId("fetchConfigurations").withRequestParameters(inputMap).withFabricAuthToken(authToken).build().getResponse();

			JSONObject serviceResponseJSON = new JSONObject(serviceResponse);
			return serviceResponseJSON;

		} catch (Exception exception) {
			String errorMsg = "Error in DataValidator : getServiceResponse : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
			throw onBoardingException;
		}
	}

	/**
	 * This function reads file from the java resources folder
	 * 
	 * @param fileName
	 * @return
	 * @throws OnBoardingException
	 */

	private JSONObject readResourceFileAsJson(String fileName) throws OnBoardingException {

		try {
			// Only IOException maps to ERR_71013; content that is not valid JSON throws
			// JSONException, which is not caught here.
			final JSONObject fileAsJson = new JSONObject(readContentFromFile(fileName));
			return fileAsJson;
		} catch (final IOException ioException) {
			logger.error(ioException.getStackTrace());
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_71013);
			throw onBoardingException;
		}
	}

	/**
	 * This function reads the resource file name as a string
	 * 
	 * @param FileName
	 * @return
	 * @throws IOException
	 */

	private String readContentFromFile(final String FileName) throws IOException {
		try {
			// The file is looked up by bare name on the class loader's resource path.
			final InputStream inputStream = DataValidator.class.getClassLoader().getResourceAsStream(FileName);
			final String content = IOUtils.toString(inputStream);
			inputStream.close();
			return content;
		} catch (final IOException ioException) {
			logger.error(ioException.getStackTrace());
			throw ioException;
		}
	}
	/**
	 * Tells inline rule arrays from rule-set names; a name such as "NameRules" fails to parse, so
	 * this returns false.
	 */
	private boolean isValidJSONArray(final String str) {
		try {
			new JSONArray(str);
			return true;
		} catch (final JSONException e) {
			return false;
		}
	}
}
