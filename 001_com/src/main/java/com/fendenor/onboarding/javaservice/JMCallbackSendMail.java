/*
 * Sends the submission email for an onboarding application. It reads ApplicationId,
 * DigitalProfileId, FlowType and FormCode from the input and loads the application's entity items
 * through the storage delegate. From the metadata it works out whether the caller is the primary
 * applicant or a co-applicant, and whether that person is an existing customer. That flag chooses
 * the link and the user type. Personal details, start date, user name and configuration values
 * fill an EmailDTO, which the messaging delegate sends. A returned "Email failed" becomes
 * ERR_74109, and any other exception becomes ERR_74110.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.MessagingBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.dto.EmailDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.WorkflowResource;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.OnboardingServiceURLEnum;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class JMCallbackSendMail implements JavaService2 {
	private static final Logger logger = LogManager.getLogger(JMCallbackSendMail.class);
	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();

		try {
			String OLBLink = null;
			EmailDTO emailDTO = new EmailDTO();
			String isExistingCustomer = "";
			boolean isApplicant;
			Map<String, String> inputMap = CommonUtils.getInputMap(inputArray);
			String applicationId = inputMap.get("ApplicationId");
			String digitalProfileId = inputMap.get("DigitalProfileId");
			String flowType = inputMap.get("FlowType");
			String formCode = inputMap.get("FormCode");
			
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);

			// The entity definition comes from configuration by default. A FormCode of exactly
			// "SMEOnboarding" overrides it, so SME applications are read from their own
			// definition.
			String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			if (formCode != null && formCode.equals("SMEOnboarding")) {
				entityDefintionCode = "SMEOnboarding";
			}
			//Fetch application data
			JSONArray entityItems = storageBusinessDelegate.getApplication(entityDefintionCode, applicationId);

			// getString throws a JSONException when PrimaryApplicant is absent. The generic catch
			// turns that into ERR_74110.
			JSONObject metadata = CommonUtils.getEntityDataByName(entityItems, "MetaData");
			JSONObject primaryApplicantMetaData = CommonUtils.getEntityDataByName(entityItems,
					metadata.getString("PrimaryApplicant"));
			// The caller is the primary applicant when their DigitalProfileId matches, ignoring
			// case.
			isApplicant = primaryApplicantMetaData.getString("DigitalProfileId")
					.equalsIgnoreCase(digitalProfileId);
			String formStatus = metadata.optString("Status");
			// optString returns "" for a missing key, so the flag is never null and the "YES"
			// checks below cannot throw. Any value other than a case-insensitive "YES" counts as a
			// new user.
			isExistingCustomer = primaryApplicantMetaData.optString("IsExistingCustomer");     

			// The enroll link is the default. It is replaced by the login link only for an
			// existing customer.
			OLBLink = EnvironmentConfiguration.DBX_ENROLL_LINK.getValue(request);
			//For a co-applicant, take the existing-customer flag from its own metadata
			if (!isApplicant) {
				JSONArray coapplicantArray = metadata.getJSONArray("CoApplicants");
				for (int index = 0; index < coapplicantArray.length(); index++) {
					// Each co-applicant entry is split on underscores and its second part is taken
					// as the profile id; for example, "CoApp_42" gives "42". An entry without an
					// underscore throws and ends in ERR_74110. There is no break, so if several
					// entries match, the last one wins. If none match, the primary applicant's
					// flag stays.
					String digId = coapplicantArray.getString(index).split("_")[1];
					if (StringUtils.equalsIgnoreCase(digId, digitalProfileId)) {
						JSONObject coApplicantMetaData = CommonUtils.getEntityDataByName(entityItems,
								coapplicantArray.getString(index));
						isExistingCustomer = coApplicantMetaData.optString("IsExistingCustomer");
					}
				}
			}
			if (isExistingCustomer.equalsIgnoreCase("YES"))
				OLBLink = EnvironmentConfiguration.DBX_LOGIN_LINK.getValue(request);
			logger.info("OLBLink:"+OLBLink);
			// Personal info is looked up for the caller's own profile id, so the mail goes to
			// whoever called, applicant or co-applicant.
			JSONObject personalInfo = CommonUtils.getEntityDataByName(entityItems, "PersonalInfo_" + digitalProfileId);
			
			String startDate = CommonUtils.getEmailTemplateDateFormat(metadata.optString("StartDate"));
			WorkflowResource workflowResource = (WorkflowResource) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class).getResource(WorkflowResource.class);
			String userName = workflowResource.getUserNameFromCustomer(digitalProfileId,
					CommonUtils.getKonyAuthToken(request));
			
			emailDTO.setFirstName(personalInfo.getString("FirstName"));
			emailDTO.setLastName(personalInfo.getString("LastName"));
			emailDTO.setApplicantEmail(personalInfo.getString("Email"));
			emailDTO.setUserType(isExistingCustomer.equalsIgnoreCase("YES") ? "EXISTING_USER" : "NEW_USER");
			// The template-formatted date is used when it is non-blank. Otherwise the raw
			// StartDate is used, which may be "".
			emailDTO.setStartDate(StringUtils.isNotBlank(startDate) ? startDate : metadata.optString("StartDate"));
			emailDTO.setApplicant(isApplicant);
			emailDTO.setFlowType(flowType);
			emailDTO.setBaseUrl(getBaseUrl(request));
			emailDTO.setEncryptionKey(getEncryptionKey(request));
			emailDTO.setUserName(userName);
			logger.info("EmailDto: "+emailDTO);
			
			logger.info("ApplicationId: "+applicationId +"ApplicationStatus: "+formStatus+"isExistingCustomer: "+isExistingCustomer);
			MessagingBusinessDelegate messagingBusinessDelegate = DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(BusinessDelegateFactory.class).getBusinessDelegate(
							MessagingBusinessDelegate.class);
			
			String status=messagingBusinessDelegate.sendSubmitEmail(formStatus, emailDTO, OLBLink, applicationId,
					CommonUtils.getKonyAuthToken(request), null);
			
			// Only "Email failed", in any case, is treated as failure; every other status string
			// counts as success. A null status would throw and become ERR_74110.
			if(status.equalsIgnoreCase("Email failed")) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_74109);
			}
			return CommonUtils.withSuccessParams(result);

		}catch(OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
			
			return CommonUtils.withErrorParams(result);
		}
		catch (Exception e) {
			logger.error("Error occured in JMCallbackSendMail:"+e.toString());
			result = ErrorCodeEnum.ERR_74110.updateResultObject(result);
			return CommonUtils.withErrorParams(result);
		}
	}
	
	private String getBaseUrl(DataControllerRequest request) {
		return OnboardingServiceURLEnum.APP_URL.getServiceURL(request);
	}

	private String getEncryptionKey(DataControllerRequest request) {
		return EnvironmentConfiguration.ENCRYPTION_KEY.getValue(request);
	}

}
