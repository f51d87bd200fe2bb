/*
 * Declares application operations, and all but four of its thirty-nine methods take a JMSessionDTO
 * as the handle for the current application. Sections come in get and update pairs. Where a
 * section getter returns a DTO, its update counterpart takes that DTO with the session and returns
 * a JSONObject. Some updaters also need an authToken and an instance id. Most methods declare only
 * OnBoardingException; submitApplication and updateIDVDecisions declare Exception, and
 * verifyJMSession declares nothing.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.dto.AddressInfoDTO;
import com.fendenor.onboarding.dto.ApplicationDTO;
import com.fendenor.onboarding.dto.FundingDTO;
import com.fendenor.onboarding.dto.IDVDTO;
import com.fendenor.onboarding.dto.IdentityInfoDTO;
import com.fendenor.onboarding.dto.JMSessionDTO;
import com.fendenor.onboarding.dto.PersonalInfoDTO;
import com.fendenor.onboarding.dto.ProductSelectionDTO;
import com.fendenor.onboarding.dto.WorkspaceDTO;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONObject;

public interface JMBusinessDelegate extends BusinessDelegate {
	JSONObject createApplicationInJM(ApplicationDTO application, JMSessionDTO session) throws OnBoardingException;

	/**
	 * Takes an instanceID and an authToken beyond the session, while getIDVInfo needs only the
	 * session and authToken.
	 */
	JSONObject updateIDVInfo(IDVDTO idv, JMSessionDTO session, String authToken, String instanceID) throws OnBoardingException;

	IDVDTO getIDVInfo(JMSessionDTO session, String authToken) throws OnBoardingException;

	PersonalInfoDTO getPersonalInfo(JMSessionDTO session, String authToken) throws OnBoardingException;

	/**
	 * Takes three Strings in a row after the authToken: instanceID, sessionID and party. The
	 * compiler cannot catch them being swapped.
	 */
	JSONObject updatePersonalInfo(PersonalInfoDTO personalInfo, JMSessionDTO session, String authToken, String instanceID, String sessionID,String party) throws OnBoardingException;

	IdentityInfoDTO getIdentityInfo(JMSessionDTO session, String authToken) throws OnBoardingException;

	/**
	 * Like updateIDVInfo, this takes an instance id besides the session and authToken.
	 */
	JSONObject updateIdentityInfo(IdentityInfoDTO identityInfo, JMSessionDTO session, String authToken, String instanceID)
			throws OnBoardingException;

	AddressInfoDTO getAddressInfo(JMSessionDTO session, String authToken) throws OnBoardingException;

	JSONObject updateAddressInfo(AddressInfoDTO address, JMSessionDTO session, String authToken, String instanceId)
			throws OnBoardingException;

	/**
	 * There are two updaters for ApplicationDTO with identical parameters. Callers choose by name,
	 * because the compiler sees no difference in arguments.
	 */
	JSONObject updateApplicationInfoWithSaveChallengeAnswer(ApplicationDTO application, JMSessionDTO session)
			throws OnBoardingException;
	
	JSONObject updateApplicationInfo(ApplicationDTO application, JMSessionDTO session) throws OnBoardingException;

	ApplicationDTO getApplicationInfo(JMSessionDTO session) throws OnBoardingException;

	/**
	 * Takes a user id rather than a session, returns a primitive boolean and declares no checked
	 * exception. Callers get a plain yes or no and need no try block.
	 */
	boolean verifyJMSession(String dbxUserId);

	JSONObject getIDVDecision(JMSessionDTO session) throws OnBoardingException;
	
	/**
	 * Declares Exception rather than OnBoardingException, so callers must catch the broader type.
	 */
	JSONObject submitApplication(JMSessionDTO session) throws Exception;

	/**
	 * Returns a String instead of JSON and declares Exception. It takes two Strings before the
	 * session.
	 */
	String updateIDVDecisions(String eAgreement, String finalStatus, JMSessionDTO session) throws Exception;

	JSONObject resumeJMApplication(JMSessionDTO session) throws OnBoardingException;

	JSONObject updateProductSelection(ProductSelectionDTO productSelection, JMSessionDTO session)
			throws OnBoardingException;

	ProductSelectionDTO getProductSelection(JMSessionDTO session) throws OnBoardingException;

	/**
	 * Differs from updateProductSelection only by the section String, which tells the update which
	 * part it is for.
	 */
	JSONObject updateProductSelectionHierarchy(ProductSelectionDTO productSelection, JMSessionDTO session, String section)
			throws OnBoardingException;

	ProductSelectionDTO getProductSelectionHierarchy(JMSessionDTO session) throws OnBoardingException;
	
	JSONObject getJMApplicationData(JMSessionDTO session) throws OnBoardingException;

	/**
	 * The funding methods that follow share one pattern: each takes a FundingDTO and the session,
	 * and each update returns a JSONObject.
	 */
	JSONObject createFundingApplication(JMSessionDTO session, FundingDTO funding) throws OnBoardingException;

	FundingDTO getFundingProducts(JMSessionDTO session) throws OnBoardingException;

	JSONObject updateFundingType(FundingDTO funding, JMSessionDTO session) throws OnBoardingException;

	FundingDTO getFundingType(JMSessionDTO session) throws OnBoardingException;
	
	JSONObject getProductsSelected(JMSessionDTO session) throws OnBoardingException;

	JSONObject updateFundingStatus(FundingDTO funding, JMSessionDTO session) throws OnBoardingException;

	JSONObject updatePaymentDetails(FundingDTO funding, JMSessionDTO session) throws OnBoardingException;

	JSONObject updateFundingAllocation(FundingDTO funding, JMSessionDTO session) throws OnBoardingException;

	JSONObject getApplicationMeta(JMSessionDTO session) throws OnBoardingException;

	JSONObject updateLasteEditedSection(JMSessionDTO session, String section) throws OnBoardingException;

	/**
	 * Takes only an application id, with no session or authToken. It declares Exception as well as
	 * OnBoardingException.
	 */
	String getApplicationStatus(String applicationId) throws OnBoardingException, Exception;
	
	/**
	 * Returns nothing, so the three Strings after the session are applied only for their effect.
	 * Failure shows only as an OnBoardingException.
	 */
	public void updateAccountNumber(JMSessionDTO session,String accountNumber,String currency,String transactionStatus) throws OnBoardingException;
	
	public void updateWorkflowTimeOut(JMSessionDTO session) throws OnBoardingException;
	
	public void updatePaymentReference(FundingDTO funding,String messageId,JMSessionDTO session) throws OnBoardingException ;

	/**
	 * Takes a WorkspaceDTO and no session, so it can be called without an application session.
	 */
	JSONObject createWorkspaceTask(WorkspaceDTO workspaceRequestDTO) throws OnBoardingException;

	/**
	 * Returns a JMSessionDTO rather than JSON, so the caller gets a session object back after
	 * setting the status.
	 */
	JMSessionDTO updateApplicationStatus(JMSessionDTO existingSession, String status) throws OnBoardingException;

	/**
	 * Keyed by an external account id with no session. It declares Exception as well.
	 */
	public JSONObject getTransactionDetails(String externalAccountId) throws OnBoardingException, Exception;
}
