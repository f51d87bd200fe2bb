/*
 * Runs the identity-verification steps of an onboarding application, each keyed by the application
 * id and form code taken from the session. executeIDV first stores an "Under Review" KYCInfo
 * record for one digital profile. It then sends request fields to the vendor delegate and either
 * returns the vendor's questions or, when there are none, passes the result through the rules
 * engine before storing it again. verifyIDVResponses loads that stored record, sends the
 * applicant's answers to the vendor when any were given, reruns the rules engine and stores the
 * outcome. getIDVDecisions reads the stored decisions back for the client and the session.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.IDVVendorBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.RulesEngineBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.dto.AddressInfoDTO;
import com.fendenor.onboarding.dto.IDVDTO;
import com.fendenor.onboarding.dto.IdentityInfoDTO;
import com.fendenor.onboarding.dto.PersonalInfoDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.IDVResource;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.Constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public method catches its own errors: an OnBoardingException becomes its own error result,
 * and any other exception is logged and becomes ERR_71000, so callers always get a Result rather
 * than an exception.
 */
public class IDVResourceImpl implements IDVResource {
	private final Logger logger = LogManager.getLogger(IDVResourceImpl.class);

	/**
	 * Reads the stored IDV decisions of the application and returns them as the
	 * "ApplicantStatus" dataset, also keeping them in the session.
	 *
	 * @param request -
	 *            request object having all the values
	 * @return IDV decision values, if there is no error else result
	 *         object will have the error parameters
	 **/
	@Override
	public Result getIDVDecisions(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {

		try {
			// Both session values are required; if either is null the method stops with ERR_71009
			// before any storage call is made.
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);

			if (applicationId == null || entityDefintionCode == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}

			Result clientResponse = new Result();
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);

			// The returned object must hold an "ApplicantStatus" array, since getJSONArray throws
			// a JSONException otherwise, which the generic catch turns into ERR_71000.
			JSONObject idvDecisionObject = storageBusinessDelegate.getIDVDecision(entityDefintionCode, applicationId, "");

			JSONArray decisionArray = idvDecisionObject.getJSONArray("ApplicantStatus");
			Dataset decisionDataset = CommonUtils.constructDatasetFromJSONArray(decisionArray);
			decisionDataset.setId("ApplicantStatus");
			clientResponse.addDataset(decisionDataset);
			
			// The raw decision object is put in the session only after the dataset is built, so a
			// failure earlier leaves any previous session value in place.
			request.getSession().setAttribute("idvDecisionObject", idvDecisionObject);

			return clientResponse;
		} catch (OnBoardingException e) {
			return e.constructResultObject();
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_71000);
			logger.error("Error in getIDVDecisions : " + e.getMessage(), e);
			return obException.constructResultObject();
		}
	}

	/**
	 * Returns an empty result if the vendor was already called for this profile; otherwise returns
	 * the boolean param "isVerificationRequired" and, when it is true, a "questions" dataset.
	 */
	@Override
	public Result executeIDV(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		JSONObject idvDTOObj = new JSONObject();
		try {
			Result clientResponse = new Result();

			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
			if (applicationId == null || entityDefintionCode == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}
			
			//Get Digital Profile from the request
			String digitalProfileId = null;
			// ApplicantType must be present: a null value makes the equalsIgnoreCase call throw,
			// which ends as ERR_71000. "Applicant" in any case takes the profile id from the
			// session user; any other value reads it from the request payload.
			String applicantType = request.getParameter("ApplicantType");
			JSONObject payload = OnboardingUtilities.getJSONFromRequest(request);
			if (applicantType.equalsIgnoreCase("Applicant")) {
				digitalProfileId = IdentityUtilities.getUserIdFromSession(request);
			} else {
				digitalProfileId = OnboardingUtilities.getDigitalProfileId(payload, request);
			}
	
			IDVVendorBusinessDelegate vendorBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class).getBusinessDelegate(IDVVendorBusinessDelegate.class);
			RulesEngineBusinessDelegate rulesEngineBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class).getBusinessDelegate(RulesEngineBusinessDelegate.class);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class).getBusinessDelegate(StorageBusinessDelegate.class);

			// The section key joins a prefix with the profile id, e.g. profile "P1" reads
			// "KYCInfo_P1". optString gives "" for a missing VendorID, so a section without one
			// counts as not yet executed.
			JSONObject getResponse = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
					"KYCInfo_" + digitalProfileId);
			// The vendor is called at most once per profile: if the stored KYCInfo section already
			// has the vendor's id, an empty result is returned and neither the vendor nor storage is
			// called again.
			if (!getResponse.optString("VendorID").isEmpty()) {
				logger.info("IDV already executed for application_id : " + applicationId);
				return clientResponse;
			}

			// An "Under Review" record is stored before the vendor call, so the KYCInfo section
			// exists even if the call below throws; a failed call can be run again.
			IDVDTO idvDTO = new IDVDTO();
			idvDTO.setDecision("Under Review");
			ObjectMapper objectMapper = new ObjectMapper();
			// The DTO is turned into JSON with Jackson and reparsed as an org.json object so that
			// DigitalProfileId can be added before storing.
			idvDTOObj = new JSONObject(objectMapper.writeValueAsString(idvDTO));
			idvDTOObj.put("DigitalProfileId", digitalProfileId);
			storageBusinessDelegate.createKYCInfo(entityDefintionCode, applicationId, idvDTOObj, digitalProfileId);

			PersonalInfoDTO personalInfo = getPersonalInfoFromInput(request);
			AddressInfoDTO addressInfo = getAddressInfoFromInput(request);
			IdentityInfoDTO identityInfo = getIdentityInfoFromInput(request);

			// The DTO returned by the vendor replaces the "Under Review" one. The caller's remote
			// address and the configured vendor settings are passed alongside the request fields.
			idvDTO = vendorBusinessDelegate.executeIDV(personalInfo, addressInfo, identityInfo, request.getRemoteAddr(),
					EnvironmentConfiguration.IDV_IDOLOGY_USER.getValue(request),
					EnvironmentConfiguration.IDV_IDOLOGY_PASSWORD.getValue(request),
					EnvironmentConfiguration.IDV_SSN_LENGTH.getValue(request),
					EnvironmentConfiguration.IDV_IDOLOGY_CAPTURE_IP.getValue(request),
					EnvironmentConfiguration.IDV_MOCK_FLAG.getValue(request));

			JSONArray questions = null;
			// The questions string must be JSON array text, or the JSONArray constructor throws
			// and the call ends as ERR_71000.
			if (idvDTO.getQuestions() != null && !idvDTO.getQuestions().isEmpty()) {
				questions = new JSONArray(idvDTO.getQuestions());
			}
			Param verificationRequiredParam = new Param();
			verificationRequiredParam.setType("boolean");
			verificationRequiredParam.setName("isVerificationRequired");
			// With no questions, for example a null value or "[]", the rules engine settles the
			// decision now and isVerificationRequired is "false". Otherwise the questions go back
			// to the client with "true", and the rules engine runs later in verifyIDVResponses.
			if (questions == null || questions.length() <= 0) {
				idvDTO = rulesEngineBusinessDelegate.updateDTOWithDecision(idvDTO, request);
				verificationRequiredParam.setValue("false");
				clientResponse.addParam(verificationRequiredParam);
			} else {
				Dataset questionsDataset = CommonUtils.constructDatasetFromJSONArray(questions);
				questionsDataset.setId("questions");
				clientResponse.addDataset(questionsDataset);
				verificationRequiredParam.setValue("true");
				clientResponse.addParam(verificationRequiredParam);
			}

			// The final DTO is serialized again for the second createKYCInfo call, which stores
			// the vendor result in place of the "Under Review" values.
			idvDTOObj = new JSONObject(objectMapper.writeValueAsString(idvDTO));
			idvDTOObj.put("DigitalProfileId", digitalProfileId);
			// The string held under "field8" is always removed. It is put back as a nested object
			// only when it is non-empty and valid JSON, so an empty or unparsable value is left
			// out of the stored record.
			if (idvDTOObj.has("field8")) {
				String field8Value = idvDTOObj.getString("field8");
				idvDTOObj.remove("field8");
				if (!field8Value.isEmpty()) {
					CommonUtils utils = new CommonUtils();
					if (utils.isJSONValid(field8Value)) {
						idvDTOObj.put("field8", new JSONObject(field8Value));
					}
				}
			}

			// Same handling as field8: the string is stored as a nested object only when it is
			// non-empty valid JSON, and otherwise dropped.
			if (idvDTOObj.has("field9")) {
				String field9Value = idvDTOObj.getString("field9");
				idvDTOObj.remove("field9");
				if (!field9Value.isEmpty()) {
					CommonUtils utils = new CommonUtils();
					if (utils.isJSONValid(field9Value)) {
						idvDTOObj.put("field9", new JSONObject(field9Value));
					}
				}
			}

			idvDTOObj.put("DigitalProfileId", digitalProfileId);
			storageBusinessDelegate.createKYCInfo(entityDefintionCode, applicationId, idvDTOObj,
					digitalProfileId);

			// The KYCInfo section is marked "Done" with the applicant type, and this happens also
			// when questions are still waiting to be answered.
			JSONObject metaPayload = new JSONObject();
			metaPayload.put("SectionProgress", "Done");
			metaPayload.put("ApplicantType", applicantType);
			storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, metaPayload, "KYCInfo");

			return clientResponse;
		} catch (OnBoardingException e) {
			return e.constructResultObject();
		} catch (Exception e) {
			logger.error("Error in ExecuteIDVWithVendorOperation : " + e.getMessage(), e);
			return ErrorCodeEnum.ERR_71000.constructResultObject();
		}

	}

	/**
	 * Returns an empty result on success; the outcome is only stored, not returned to the client.
	 */
	@Override
	public Result verifyIDVResponses(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {

		Result clientResponse = new Result();
		JSONObject payload = null;

		try {
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);

			if (applicationId == null || entityDefintionCode == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_71009);
			}

			IDVVendorBusinessDelegate vendorBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class).getBusinessDelegate(IDVVendorBusinessDelegate.class);
			RulesEngineBusinessDelegate rulesEngineBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class).getBusinessDelegate(RulesEngineBusinessDelegate.class);
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class).getBusinessDelegate(StorageBusinessDelegate.class);

			// The "responses" parameter is required and must be JSON array text; a missing value
			// or a parse failure ends as ERR_71000.
			String responses = request.getParameter("responses").toString();
			JSONArray responseArray = new JSONArray(responses);
				
			String digitalProfileId =  null;
			JSONObject idvGetResponse = null;

			String applicantType = request.getParameter("ApplicantType");
			payload = OnboardingUtilities.getJSONFromRequest(request);
			// Applicants load their record through getIDVData, while other applicant types read
			// the "KYCInfo_" section of the profile id taken from the payload.
			if (applicantType.equalsIgnoreCase("Applicant")) {
				digitalProfileId = IdentityUtilities.getUserIdFromSession(request);
				idvGetResponse = storageBusinessDelegate.getIDVData(entityDefintionCode, applicationId, "");
			} else {
				digitalProfileId = OnboardingUtilities.getDigitalProfileId(payload, request);
				idvGetResponse = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, "KYCInfo_" + digitalProfileId);
			}

			// If the loaded record has no "Decision" key, the DTO starts blank apart from the
			// responses set next.
			IDVDTO idvDTO = convertJSONToDTO(idvGetResponse);
			// The raw responses text is kept on the DTO even when it is an empty array.
			idvDTO.setResponses(responses);

			// responseArray is never null after the constructor, so only an empty array takes this
			// branch. There the vendor is not called and Field6 is set to the unattempted flag,
			// e.g. "[]" leads straight to the rules engine.
			if (responseArray == null || responseArray.length() == 0) {
				idvDTO.setField6(Constants.IDV_QUESTIONS_UNATTEMPTED_FLAG);
			} else {
				idvDTO = vendorBusinessDelegate.verifyIDVResponses(idvDTO,
						EnvironmentConfiguration.IDV_IDOLOGY_USER.getValue(request),
						EnvironmentConfiguration.IDV_IDOLOGY_PASSWORD.getValue(request),
						EnvironmentConfiguration.IDV_MOCK_FLAG.getValue(request));
			}

			// The rules engine runs on both branches, so a decision is produced whether or not the
			// questions were answered.
			idvDTO = rulesEngineBusinessDelegate.updateDTOWithDecision(idvDTO, request);
			ObjectMapper objectMapper = new ObjectMapper();
			JSONObject idvDTOObj = new JSONObject(objectMapper.writeValueAsString(idvDTO));
			// Unlike executeIDV, the stored object gets no added DigitalProfileId key; the profile
			// id is passed only as the separate argument.
			storageBusinessDelegate.createKYCInfo(entityDefintionCode, applicationId, idvDTOObj, digitalProfileId);
			
			return clientResponse;
		} catch (OnBoardingException e) {
			return e.constructResultObject();
		} catch (Exception e) {
			OnBoardingException obException = new OnBoardingException(ErrorCodeEnum.ERR_71000);
			logger.error("Error in verifyIDVResponses : " + e.getMessage(), e);
			return obException.constructResultObject();
		}
	}

	/**
	 * When "Decision" is present, every listed key must also be present, because get throws a
	 * JSONException for a missing key. Values go through toString, so a JSON null becomes "null"
	 * and a nested object becomes its JSON text.
	 */
	private IDVDTO convertJSONToDTO(JSONObject idvGetResponse) {
		IDVDTO idvdto = new IDVDTO();
		if (idvGetResponse.has("Decision")) {
			idvdto.setDecision(idvGetResponse.get("Decision").toString());
			idvdto.setQuestions(idvGetResponse.get("questions").toString());
			idvdto.setResponses(idvGetResponse.get("responses").toString());
			idvdto.setVendorId(idvGetResponse.get("VendorID").toString());
			idvdto.setField1(idvGetResponse.get("Field1").toString());
			idvdto.setField2(idvGetResponse.get("Field2").toString());
			idvdto.setField3(idvGetResponse.get("Field3").toString());
			idvdto.setField4(idvGetResponse.get("Field4").toString());
			idvdto.setField5(idvGetResponse.get("Field5").toString());
			idvdto.setField6(idvGetResponse.get("Field6").toString());
			idvdto.setField7(idvGetResponse.get("Field7").toString());
			idvdto.setField8(idvGetResponse.get("Field8").toString());
			idvdto.setField9(idvGetResponse.get("Field9").toString());
			idvdto.setField10(idvGetResponse.get("Field10").toString());
			idvdto.setField11(idvGetResponse.get("Field11").toString());
		}
		return idvdto;
	}

	/**
	 * Only the tax id is sent as identity data; a missing parameter is passed on as null.
	 */
	private IdentityInfoDTO getIdentityInfoFromInput(DataControllerRequest request) {
		IdentityInfoDTO identityInfo = new IdentityInfoDTO();
		identityInfo.setTaxIdNum(request.getParameter("TaxIdNum"));
		return identityInfo;
	}

	/**
	 * The zip code is read from the parameter "Zipcode". Any missing address parameter is passed
	 * on as null.
	 */
	private AddressInfoDTO getAddressInfoFromInput(DataControllerRequest dcRequest) {
		AddressInfoDTO addressInfo = new AddressInfoDTO();
		addressInfo.setAddressLine1(dcRequest.getParameter("AddressLine1"));
		addressInfo.setAddressLine2(dcRequest.getParameter("AddressLine2"));
		addressInfo.setCity(dcRequest.getParameter("City"));
		addressInfo.setState(dcRequest.getParameter("State"));
		addressInfo.setZipCode(dcRequest.getParameter("Zipcode"));
		return addressInfo;
	}

	/**
	 * Name and date of birth are always copied from the request. Email and mobile number are
	 * copied only when their configuration value equals "true" ignoring case, e.g. "TRUE" captures
	 * the value while "yes" or an unset value stores null.
	 */
	private PersonalInfoDTO getPersonalInfoFromInput(DataControllerRequest dcRequest) {

		String shouldCaptureEmailConfig = EnvironmentConfiguration.IDV_IDOLOGY_CAPTURE_EMAIL.getValue(dcRequest);
		String shouldCapturePhoneNumberConfig = EnvironmentConfiguration.IDV_IDOLOGY_CAPTURE_PHONE.getValue(dcRequest);
		
		PersonalInfoDTO personalInfo = new PersonalInfoDTO();
		personalInfo.setFirstName(dcRequest.getParameter("FirstName"));
		personalInfo.setLastName(dcRequest.getParameter("LastName"));
		personalInfo.setDateOfBirth(dcRequest.getParameter("DateOfBirth"));

		if (shouldCaptureEmailConfig != null && !shouldCaptureEmailConfig.isEmpty()
				&& shouldCaptureEmailConfig.equalsIgnoreCase("true")) {
			personalInfo.setEmail(dcRequest.getParameter("Email"));
		} else {
			personalInfo.setEmail(null);
		}

		if (shouldCapturePhoneNumberConfig != null && !shouldCapturePhoneNumberConfig.isEmpty()
				&& shouldCapturePhoneNumberConfig.equalsIgnoreCase("true")) {
			personalInfo.setMobileNumber(dcRequest.getParameter("MobileNumber"));
		} else {
			personalInfo.setMobileNumber(null);
		}

		return personalInfo;
	}
}
