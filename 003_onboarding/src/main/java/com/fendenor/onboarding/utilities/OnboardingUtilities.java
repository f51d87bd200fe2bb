package com.fendenor.onboarding.utilities;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         Utilities class having utility methods webservices
 *
 */
public class OnboardingUtilities extends OnboardingConstants {
	private static final Logger LOG = LogManager.getLogger(OnboardingUtilities.class);

	// loads property file
	public static Properties loadProps(final String fileName) {
		final Properties properties = new Properties();
		try (InputStream serviceConfigInputStream = OnboardingUtilities.class.getClassLoader()
				.getResourceAsStream(fileName);) {
			properties.load(serviceConfigInputStream);
		} catch (Exception e) {
			// A missing resource makes load fail. The error is logged and an empty Properties is
			// returned, so lookups yield null.
			LOG.error("Error occured while loading +" + fileName, e);
		}
		return properties;
	}

	/**
	 * Function to get property from resources file
	 *
	 * @param fileName
	 * @param key
	 * @return property
	 */
	public static String getProperty(final String fileName, final String key) {
		// The file is read again on every call because nothing is cached.
		final Properties properties = loadProps(fileName);
		return properties.getProperty(key);
	}

	/**
	 * Function to convert String to JSONObject
	 *
	 * @param jsonString
	 * @return JSONObject
	 */
	public static JSONObject getStringAsJSONObject(String jsonString) {
		JSONObject generatedJSONObject = new JSONObject();
		// Blank input and unparseable input both return null, so callers cannot tell them apart.
		if (StringUtils.isBlank(jsonString)) {
			return null;
		}
		try {
			generatedJSONObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			LOG.error("Error in getStringAsJSONObject: failed to convert to JSON");
			return null;
		}
		return generatedJSONObject;
	}
	
	/**
	 * Returns current time in Epoch time format
	 * 
	 * @return String
	 */
	public static String getCurrentTime() {
		return String.valueOf(Instant.now().toEpochMilli());
	}

	/**
	 * Returns current date plus numberOfDays in string format
	 * @param numberOfDays
	 * @return
	 */
	public static String getDateAfterAddingDays(int numberOfDays) {
		return (LocalDate.now()).plusDays(numberOfDays).toString();
	}

	/**
	 * Returns current date plus numberOfYears in ISO format (yyyy-MM-dd)
	 */
	public static String getDateAfterAddingYears(int numberOfYears) {
		return (LocalDate.now()).plusYears(numberOfYears).toString();
	}

	/**
	 * Returns current date formatted with the given SimpleDateFormat pattern
	 */
	public static String getDate(String pattern) {
		return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
	}
	
	/**
	 * Convert DataControllerRequest into JSONObject
	 * @param request
	 * @return
	 */
	public static JSONObject getJSONFromRequest(DataControllerRequest request) {
		JSONObject json = new JSONObject();
		// A key whose parameter value is null is left out, because put with null removes it.
		request.getParameterNames().forEachRemaining(name -> json.put(name, request.getParameter(name)));
		return json;
	}
	
	/**
	 * Check if the given digital profile ID belongs to given application metadata
	 * @param metadata
	 * @param digitalProfileId
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean isApplicant(JSONObject metadata, String digitalProfileId) throws Exception {
		// This throws if PrimaryApplicant or CoApplicants is absent. It also throws if a scanned
		// co-applicant lacks DigitalProfileId. It never returns false.
		if(StringUtils.equals(metadata.getJSONObject("PrimaryApplicant").optString("DigitalProfileId"),digitalProfileId)) {
			return true;
		}
		else {
			Optional<Object> coApplicant =  StreamSupport.stream(metadata.getJSONArray("CoApplicants").spliterator(), false)
			.filter(item-> StringUtils.equals(((JSONObject)item).getString("DigitalProfileId"),digitalProfileId))
			.findFirst();
			if(coApplicant.isPresent()) {
				return true;
			}
		}
		throw new Exception("Digital profile id does not belong to application");
	}
	
	/**
	 * Returns application metadata belongs to given Digital Profile ID
	 * @param metadata
	 * @param digitalProfileId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getApplicantMetaData(JSONObject metadata, String digitalProfileId) throws Exception {
		if(StringUtils.equals(metadata.getJSONObject("PrimaryApplicant").optString("DigitalProfileId"),digitalProfileId)) {
			return metadata.getJSONObject("PrimaryApplicant") ;
		}
		else {
			Optional<Object> coApplicant =  StreamSupport.stream(metadata.getJSONArray("CoApplicants").spliterator(), false)
			.filter(item-> StringUtils.equals(((JSONObject)item).getString("DigitalProfileId"),digitalProfileId))
			.findFirst();
			if(coApplicant.isPresent()) {
				// The object returned is the one held inside metadata, so the caller's changes
				// show there too.
				return (JSONObject) coApplicant.get();
			}
		}
		throw new Exception("Digital profile id does not belong to application");
	}
	
	/**
	 * Returns Digital Profile ID respective to Index (Applicant/CoApplicants)
	 * @param payload
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static String getDigitalProfileId(JSONObject payload, DataControllerRequest request) throws Exception {
		String digitalProfileMapping = SessionManager.DIGITAL_PROFILE_IDS.retreiveFromSession(request);
		// getString throws when Index is absent. The empty check below covers an empty value.
		String index = payload.getString("Index");
		if (StringUtils.isEmpty(index)) {
			throw new Exception("Index of CoApplicant is empty");
		}
		if (StringUtils.isEmpty(digitalProfileMapping)) {
			throw new Exception("Index and Digital Profile Mapping is not available in sessio");
		}
		JSONObject digitalProfileIds = new JSONObject(digitalProfileMapping);
		// The session value must be a JSON object keyed by Index. An unmapped index makes
		// getString throw.
		return digitalProfileIds.getString(index);
	}
	
	/**
	 * Format numbers to two decimal places
	 * @param number
	 * @return
	 */
	public static String formatToTwoDecimalPlaces(double number) {
		//No add the group separator if the amount is above 1000		
		DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
		// The pattern "#.##" rounds half-even and drops trailing zeros, so 3.14159 gives "3.14",
		// 12.50 gives "12.5" and 1234.0 gives "1234". English symbols keep '.' as the separator in
		// any default locale.
		return df.format(number);
	}
	
	/**
	 * 	Convert a String to desired date format
	 * @param dateToConvert
	 * @param fromPattern
	 * @param toPattern
	 * @return
	 * @throws ParseException
	 */
	public static String convertDateFormat(String dateToConvert, String fromPattern, String toPattern) throws ParseException {
		// SimpleDateFormat is lenient by default, so 2023-02-30 rolls over to March 2. Output uses
		// the default locale, so month or day names in toPattern may not be English.
		Date date = new SimpleDateFormat(fromPattern, Locale.ENGLISH).parse(dateToConvert);
		return new SimpleDateFormat(toPattern)
					   .format(date);
	}
	
	/**
	 * Returns Marketing Catalog Purpose based on Entity Definition code
	 * @param entityDefinitionCode
	 * @return
	 * @throws ParseException
	 */
	public static String getMarketingCatalogPurposeForEntityDefintion(String entityDefinitionCode) throws ParseException {
		// An unmatched code returns an empty string, while a matched code whose property is
		// missing returns null.
		String purpose="";
		if(StringUtils.equals(entityDefinitionCode, EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue())) {
			purpose = OnboardingUtilities.getProperty(OnboardingConstants.CONFIGURATION_PROPERTIES,OnboardingConstants.CONFIGURATION_RETAIL_MCMS_PURPOSE);
			}else if (StringUtils.equals(entityDefinitionCode, EnvironmentConfiguration.SME_ONBOARDING_ENTITY_DEFINTION.getValue())) {
				purpose = OnboardingUtilities.getProperty(OnboardingConstants.CONFIGURATION_PROPERTIES,OnboardingConstants.CONFIGURATION_SME_MCMS_PURPOSE);
			}
		return purpose;
	}
}
