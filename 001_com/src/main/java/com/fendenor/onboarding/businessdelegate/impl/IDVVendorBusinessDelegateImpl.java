/*
 * Builds an identity-verification request from applicant personal, address and tax-ID data. It
 * then either calls the Idology backend delegate or, when idvMock is "true", picks one of three
 * fixed JSON responses by matching the request against two fixed profiles, and maps the result
 * into an IDVDTO. verifyIDVResponses sends the applicant's answers with the vendor id stored in
 * that DTO and merges the outcome back into the same DTO, so it must follow executeIDV. Failures
 * are logged and rethrown as OnBoardingException, with a code that shows which step failed.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.fendenor.idology.backenddelegate.api.IdologyBackendDelegate;
import com.fendenor.onboarding.businessdelegate.api.IDVVendorBusinessDelegate;
import com.fendenor.onboarding.dto.AddressInfoDTO;
import com.fendenor.onboarding.dto.IDVDTO;
import com.fendenor.onboarding.dto.IdentityInfoDTO;
import com.fendenor.onboarding.dto.PersonalInfoDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class IDVVendorBusinessDelegateImpl implements IDVVendorBusinessDelegate {

	private static final Logger logger = LogManager.getLogger(IDVVendorBusinessDelegateImpl.class);

	/**
	 * Error codes follow the try nesting: a missing credential gives ERR_76203 or ERR_76204.
	 * Anything thrown while building the request, such as a date of birth that does not parse,
	 * gives ERR_76205. Anything thrown during the vendor call or the mapping gives ERR_76201.
	 */
	@Override
	public IDVDTO executeIDV(PersonalInfoDTO personalInfo, AddressInfoDTO addressInfo, IdentityInfoDTO identityInfo,
			String ipAddress, String vendorUsername, String vendorPassword, String ssnConfig,
			String ipAddressConfig,String idvMock) throws OnBoardingException {
		OnBoardingException onBoardingException;
		try {

			HashMap<String, Object> inputMap = new HashMap<String, Object>();
			String idologyUsername = vendorUsername;
			String idologyPassword = vendorPassword;

			// Credentials are checked before any applicant data is read, so an empty username
			// fails with ERR_76203 even when other input is also bad.
			if (idologyUsername == null || idologyUsername.isEmpty()) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_76203);
			}
			if (idologyPassword == null || idologyPassword.isEmpty()) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_76204);
			}
			inputMap.put("CFG_IDOLOGY_USER", idologyUsername);
			inputMap.put("CFG_IDOLOGY_PASSWORD", idologyPassword);
			inputMap.put("address", addressInfo.getAddressLine1() + " " + addressInfo.getAddressLine2());
			inputMap.put("city", addressInfo.getCity());
			inputMap.put("zip", addressInfo.getZipCode());

			String stateCode = addressInfo.getState();
			// A prefixed state keeps only the part after the first hyphen: "US-GA" splits into
			// [US, GA] and becomes "GA". A value with no hyphen, or one like "GA-" whose split
			// yields one element, is sent unchanged.
			if (stateCode.contains("-")) {
				String[] splitState = stateCode.split("-");
				if (splitState != null && splitState.length >= 2) {
					if (splitState[1] != null)
						stateCode = stateCode.split("-")[1];
				}

			}
			inputMap.put("state", stateCode);
			inputMap.put("firstName", personalInfo.getFirstName());
			inputMap.put("lastName", personalInfo.getLastName());
			// execute logic to get Month and Year from string
			inputMap.put("dobMonth", String.valueOf(this.getDateFromString(personalInfo.getDateOfBirth()).getMonthValue()));
			inputMap.put("dobYear", String.valueOf(this.getDateFromString(personalInfo.getDateOfBirth()).getYear()));
			inputMap.put("phone", personalInfo.getMobileNumber());
			inputMap.put("email", personalInfo.getEmail());
			// With ssnConfig "LAST4" in any case, only the last four characters go under ssnLast4;
			// any other value, including null, sends the full number under ssn. getIDVDStatus
			// applies the same rule, so its key sets line up.
			if (ssnConfig != null && ssnConfig.equalsIgnoreCase("LAST4")) {
				inputMap.put("ssnLast4", StringUtils.right(identityInfo.getTaxIdNum(), 4));
			} else {
				// send whole SSN
				inputMap.put("ssn", identityInfo.getTaxIdNum());
			}
			if (ipAddressConfig != null && !ipAddressConfig.isEmpty()
					&& ipAddressConfig.equalsIgnoreCase("true")) {
				inputMap.put("ipAddress", ipAddress);
			}

			try {
				IdologyBackendDelegate idologyBackendDelegate = (IdologyBackendDelegate) DBPAPIAbstractFactoryImpl
						.getBackendDelegate(IdologyBackendDelegate.class);
				JSONObject vendorResponseJSON = new JSONObject();

				// mock service call

				logger.info("Execute IDV mock flag"+idvMock);
				// In mock mode the backend delegate fetched above goes unused, and the status from
				// getIDVDStatus selects which fixed response is parsed.
				if(idvMock.equalsIgnoreCase("true"))
				{
					logger.info("Execute IDV Mock Service is invoked");
					String getStatusType = getIDVDStatus(inputMap, ssnConfig);

					// After mapping, Approved gives field5 "No" and field10 "Completed".
					// UnderReview carries four questions, giving field5 "Yes" and field7 "4".
					// Denied has a restriction, giving field10 "Awaiting Completion".
					if (getStatusType.equals("Approved")) {
						String demoVendorResponse = "{\"result\":\"result.match\",\"summary\":\"id.success\",\"idnotescore\":\"0\",\"qualifiers\":[\"resultcode.low.risk\"],\"opstatus\":0,\"error\":\"\",\"idNumber\":\"2846110123\",\"httpStatusCode\":200}";
						vendorResponseJSON = new JSONObject(demoVendorResponse);
					}
					if (getStatusType.equals("UnderReview")) {
						String demoVendorResponse = "{\"result\":\"result.match\",\"summary\":\"id.success\",\"idnotescore\":\"50\",\"questions\":[{\"question\":{\"answers\":[{\"answer\":\"4344 BACKTRAIL DR\"},{\"answer\":\"5015 B U BOWMAN DR\"},{\"answer\":\"1084 BPEACHTREE CT\"},{\"answer\":\"None of the above\"}],\"type\":\"previous.address\",\"prompt\":\"At which of the following addresses have you lived?\"}},{\"question\":{\"answers\":[{\"answer\":\"August 1999\"},{\"answer\":\"April 1999\"},{\"answer\":\"July 2000\"},{\"answer\":\"None of the above\"}],\"type\":\"property.purchase.date\",\"prompt\":\"When did you purchase the property at PEACHTREE PLACE?\"}},{\"question\":{\"answers\":[{\"answer\":\"77\"},{\"answer\":\"78\"},{\"answer\":\"81\"},{\"answer\":\"None of the above\"}],\"type\":\"ssn.digits.start\",\"prompt\":\"What are the first two digits of your Social Security Number?\"}},{\"question\":{\"answers\":[{\"answer\":\"JOE ANDERSON\"},{\"answer\":\"ERIC WALTORS\"},{\"answer\":\"STEVE. REIFEL\"},{\"answer\":\"None of the above\"}],\"type\":\"purchased.property.from\",\"prompt\":\"From whom did you purchase the property at 222333 PEACHTREE PLACE?\"}}],\"qualifiers\":[\"resultcode.zip.does.not.match\",\"resultcode.low.risk\"],\"opstatus\":0,\"error\":\"\",\"idNumber\":\"2846206271\",\"httpStatusCode\":200}";
						vendorResponseJSON = new JSONObject(demoVendorResponse);
						
					}
					if (getStatusType.equals("Denied")) {
						String demoVendorResponse = "{\"result\":\"result.match\",\"summary\":\"id.failure\",\"idnotescore\":\"300\",\"paLists\":[{\"pa\":{\"score\":\"100\",\"dob\":\"08111940\",\"list\":\"Office of Foreign Asset Control\"}}],\"restriction\":{\"message\":\"Patriot Act Alert\",\"key\":\"global.watch.list\"},\"qualifiers\":[\"resultcode.high.risk\",\"resultcode.pa.dob.match\"],\"opstatus\":0,\"error\":\"\",\"idNumber\":\"2846216107\",\"httpStatusCode\":200}";
						vendorResponseJSON = new JSONObject(demoVendorResponse);
					}
				
				}
				else
				{
					// API call
					logger.info(" Execute IDV backEnd delegate is invoked");
					vendorResponseJSON = idologyBackendDelegate.executeIDV(inputMap);	
				}
				
				

				return this.getDTOFromVendorResponse(vendorResponseJSON);
			} catch (Exception e) {
				// Failures in the factory lookup, the vendor call or the mapping all become
				// ERR_76201; the original exception survives only in the log.
				String errorMsg = new StringBuilder().append("Error in IDVVendorBusinessDelegate : executeIDV : ")
						.append(e.toString()).toString();
				logger.error(errorMsg, e);
				onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_76201);

				throw onBoardingException;
			}
		} catch (OnBoardingException e) {
			// Passes the credential errors and the inner ERR_76201 through unchanged, so they are
			// not turned into ERR_76205 below.
			throw e;
		} catch (Exception e) {
			String errorMsg = new StringBuilder().append("Error in IDVVendorBusinessDelegate : executeIDV : ")
					.append(e.toString()).toString();
			logger.error(errorMsg, e);
			onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_76205);
			throw onBoardingException;
		}
	}

	

	/**
	 * Returns Approved when every approved-profile field is present and equal to the input,
	 * compared case-insensitively after trimming. Otherwise it returns Denied when every
	 * denied-profile field matches the same way, and otherwise UnderReview. Keys that only
	 * inputMap has, such as credentials, phone and email, never affect the result.
	 */
	public static String getIDVDStatus(HashMap<String, Object> inputMap, String ssnConfig) {

		JSONObject approvedTestData = new JSONObject();
		approvedTestData.put("firstName", "John");
		approvedTestData.put("lastName", "Smith");
		approvedTestData.put("address", "222333 PeachTree Place");
		approvedTestData.put("city", "Atlanta");
		approvedTestData.put("dobYear", "1975");
		approvedTestData.put("state", "GA");
		approvedTestData.put("dobMonth", "2");
		approvedTestData.put("zip", "30318");
		// The SSN key follows ssnConfig exactly as executeIDV does, so a profile can only match a
		// request built with the same setting.
		if (ssnConfig != null && ssnConfig.equalsIgnoreCase("LAST4")) {
			approvedTestData.put("ssnLast4", "3333");
		} else {
			approvedTestData.put("ssn", "123343333");
		}

		JSONObject deniedTestData = new JSONObject();
		deniedTestData.put("firstName", "Joseph");
		deniedTestData.put("lastName", "Gilbert");
		deniedTestData.put("address", "123 Main Street");
		deniedTestData.put("city", "Massachusetts");
		deniedTestData.put("dobYear", "1943");
		deniedTestData.put("state", "MA");
		deniedTestData.put("dobMonth", "8");
		deniedTestData.put("zip", "02116");
		if (ssnConfig != null && ssnConfig.equalsIgnoreCase("LAST4")) {
			deniedTestData.put("ssnLast4", "0001");
		} else {
			deniedTestData.put("ssn", "666000001");
		}


		Iterator<String> keys = approvedTestData.keys();
		String Status = "UnderReview";

		while (keys.hasNext()) {
			String key = keys.next();

			// The first missing or differing field ends the scan with UnderReview, and Approved
			// stands only if every key matched. The order of the keys therefore does not change
			// the result.
			if (!inputMap.containsKey(key) || !inputMap.get(key).toString().trim()
					.equalsIgnoreCase(approvedTestData.getString(key).trim())) {
				Status = "UnderReview";
				break;
			} else {
				Status = "Approved";
			}
		}

		// The denied profile is tried only after the approved one fails, so an input is never
		// reported as both.
		if (!Status.equals("Approved")) {
			keys = deniedTestData.keys();
			while (keys.hasNext()) {
				String key = keys.next();

				if (!inputMap.containsKey(key) || !inputMap.get(key).toString().trim()
						.equalsIgnoreCase(deniedTestData.getString(key).trim())) {
					Status = "UnderReview";
					break;
				} else {
					Status = "Denied";
				}

			}

		}
		return Status;

	}

	

	/**
	 * Fills a new IDVDTO, using "" for any missing string key, and changes the passed JSON. The
	 * questions array is first stored in the DTO as JSON text and then removed, so field8 holds
	 * the rest of the response; reversing these two steps would lose the questions.
	 */
	private IDVDTO getDTOFromVendorResponse(JSONObject vendorResponse) {
		IDVDTO idvDTO = new IDVDTO();
		idvDTO.setVendorId(vendorResponse.optString("idNumber"));
		idvDTO.setField1(vendorResponse.optString("summary"));
		idvDTO.setField2(vendorResponse.optString("result"));
		// Both fields are " , "-joined lists: qualifiers [resultcode.high.risk,
		// resultcode.pa.dob.match] become "resultcode.high.risk , resultcode.pa.dob.match", and an
		// absent array gives "".
		idvDTO.setField3(this.reduceListsToString(vendorResponse.optJSONArray("paLists")));
		idvDTO.setField4(this.flattenQualifiers(vendorResponse.optJSONArray("qualifiers")));
		// An absent or empty questions array gives field5 "No" and field7 "0".
		if (vendorResponse.optJSONArray("questions") != null && this.getQuestionCount(vendorResponse.optJSONArray("questions")) > 0) {
			idvDTO.setField5("Yes");
			idvDTO.setField7(this.getQuestionCount(vendorResponse.optJSONArray("questions")).toString());
		} else {
			idvDTO.setField7("0");
			idvDTO.setField5("No");
		}
		idvDTO.setVendorId(vendorResponse.optString("idNumber"));
		idvDTO.setQuestions(vendorResponse.optString("questions"));
		vendorResponse.remove("questions");
		idvDTO.setField8(vendorResponse.toString());
		// A restriction object leaves the record "Awaiting Completion"; any other response is
		// marked "Completed".
		if (vendorResponse.has("restriction")) {
			idvDTO.setField10("Awaiting Completion");
		} else {
			idvDTO.setField10("Completed");
		}
		return idvDTO;
	}
	
	/**
	 * Collects the list name of each pa entry, so two entries with lists A and B give "A , B".
	 * Each element must be an object that holds a pa object.
	 */
	private String reduceListsToString(JSONArray paLists) {
		if(paLists == null) {
			return "";
		}
		List<String> restrictionList = new ArrayList<String>();
		for(int i = 0;i<paLists.length();i++) {
			JSONObject pa = paLists.optJSONObject(i);
			JSONObject paObject = pa.optJSONObject("pa");
			restrictionList.add(paObject.optString("list"));			
		}
		return String.join(" , ", restrictionList);
	}

	/**
	 * Parses as yyyy-MM-dd; any other shape throws DateTimeParseException, which executeIDV
	 * reports as ERR_76205.
	 */
	private LocalDate getDateFromString(String dateString) {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		LocalDate date = LocalDate.parse(dateString, format);
		return date;
	}
	
	/**
	 * Joins each qualifier as a string with " , ", and an empty array gives "".
	 */
	private String flattenQualifiers(JSONArray qualifiers) {
		if(qualifiers == null) {
			return "";
		}
		List<String> qualifierKeys = new ArrayList<String>();
		for(int i = 0;i<qualifiers.length();i++) {
			qualifierKeys.add(qualifiers.optString(i));			
		}
		return String.join(" , ", qualifierKeys);
	}
	
	private Integer getQuestionCount(JSONArray questions) {
		if(questions == null)
			return 0;
		return questions.length();
	}

	/**
	 * Mirrors executeIDV: ERR_76203 or ERR_76204 for missing credentials, ERR_76202 for a failure
	 * in the vendor call or the merge, and ERR_76206 for any other failure while building the
	 * request.
	 */
	@Override
	public IDVDTO verifyIDVResponses(IDVDTO idvDTO, String vendorUsername, String vendorPassword,String idvMock)
			throws OnBoardingException {
		OnBoardingException onBoardingException;
		try {

			HashMap<String, Object> inputMap = new HashMap<String, Object>();
			String idologyUsername = vendorUsername;
			String idologyPassword = vendorPassword;

			if (idologyUsername == null || idologyUsername.isEmpty()) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_76203);
			}
			if (idologyPassword == null || idologyPassword.isEmpty()) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_76204);
			}
			inputMap.put("CFG_IDOLOGY_USER", idologyUsername);
			inputMap.put("CFG_IDOLOGY_PASSWORD", idologyPassword);
			// idNumber is the vendorId set by getDTOFromVendorResponse, which ties these answers
			// to the earlier verification.
			inputMap.put("idNumber", idvDTO.getVendorId());
			inputMap.put("responses", idvDTO.getResponses());

			try {
				IdologyBackendDelegate idologyBackendDelegate = (IdologyBackendDelegate) DBPAPIAbstractFactoryImpl
						.getBackendDelegate(IdologyBackendDelegate.class);
				
				JSONObject verificationResponseJSON;
				logger.info("Verify IDV mock flag"+idvMock);

				// In mock mode every verification returns the same fixed failing result, whatever
				// answers were given.
				if(idvMock.equalsIgnoreCase("true"))
				{
					logger.info("Verify IDV Mock Service is invoked");
					String verifyDemoResponse = "{\"iq-summary-result\":\"fail\",\"idnotescore\":\"50\",\"id-number\":\"2846240629\",\"opstatus\":0,\"qualifiers\":[{\"message\":\"ZIP Code Does Not Match\",\"key\":\"resultcode.zip.does.not.match\"},{\"message\":\"Low Risk Score\",\"key\":\"resultcode.low.risk\"}],\"idliveq-result\":{\"message\":\"Three Incorrect Answers\",\"key\":\"result.questions.3.incorrect\"},\"answers-received\":\"4\",\"error\":\"\",\"summary-result\":{},\"results\":{\"message\":\"ID Located\",\"key\":\"result.match\"},\"httpStatusCode\":200}";
					verificationResponseJSON = new JSONObject(verifyDemoResponse);
					
				}
				else
				{
					// call the API
					logger.info("Verify IDV backEnd delegate is invoked");
					verificationResponseJSON = idologyBackendDelegate.verifyIDVResponses(inputMap);
				}
				return this.mergeVerificationResponseWithDTO(verificationResponseJSON, idvDTO);
			} catch (Exception e) {
				String errorMsg = new StringBuilder().append("Error in IDVVendorBusinessDelegate : executeIDV : ")
						.append(e.toString()).toString();
				logger.error(errorMsg, e);
				onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_76202);

				throw onBoardingException;
			}
		} catch (OnBoardingException e) {
			throw e;
		} catch (Exception e) {
			String errorMsg = new StringBuilder().append("Error in IDVVendorBusinessDelegate : executeIDV : ")
					.append(e.toString()).toString();
			logger.error(errorMsg, e);
			onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_76206);
			throw onBoardingException;
		}
	}
	
	/**
	 * Adds the verification outcome to the DTO from executeIDV and leaves its earlier fields
	 * alone. field6 takes iq-summary-result ("" when absent) and field9 the whole response as
	 * text. field11 is set only when idliveq-result is an object with a message; otherwise it
	 * keeps its prior value.
	 */
	private IDVDTO mergeVerificationResponseWithDTO(JSONObject verificationResponse, IDVDTO idvDTO) {
		if(verificationResponse.optString("iq-summary-result")!=null)
		idvDTO.setField6(verificationResponse.optString("iq-summary-result"));
		idvDTO.setField9(verificationResponse.toString());
		if(verificationResponse.has("idliveq-result") && verificationResponse.optJSONObject("idliveq-result") != null && verificationResponse.getJSONObject("idliveq-result").has("message"))
			idvDTO.setField11(verificationResponse.getJSONObject("idliveq-result").getString("message"));
		return idvDTO;
	}

}
