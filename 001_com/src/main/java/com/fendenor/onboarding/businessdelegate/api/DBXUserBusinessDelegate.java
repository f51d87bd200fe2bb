/*
 * Declares user and customer operations that return a String, a JSONObject, a Map or nothing,
 * built from plain id strings, DTOs or prebuilt JSONObject requests. Of the thirty-six methods,
 * most take an authToken as their last argument. Most also declare Exception, alone or beside
 * OnBoardingException, so callers must catch Exception itself. Ten declare only
 * OnBoardingException, and updateSalesForceIdentifierInParty declares nothing checked.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.dto.AddressInfoDTO;
import com.fendenor.onboarding.dto.DBXUserDTO;
import com.fendenor.onboarding.dto.JMSessionDTO;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONObject;

public interface DBXUserBusinessDelegate extends BusinessDelegate {


	JSONObject createDBXUser(DBXUserDTO value, String authToken) throws OnBoardingException, Exception;

	/**
	 * Takes a party id, while hitDBXBackEndIdentifierForCorCustomerId has the same shape keyed by
	 * a core customer id. Both ids are plain Strings, so the compiler cannot catch passing one
	 * where the other belongs.
	 */
	String hitDBXBackEndIdentifierGetWithPartyId(String partyId, String authToken) throws OnBoardingException, Exception;

	String getBackendType(String partyId, String authToken) throws OnBoardingException, Exception;

	JSONObject updateJMSDetails(JMSessionDTO value, String authToken) throws OnBoardingException,Exception;

	String hitDBXBackEndIdentifierForCorCustomerId(String coreCustomerId, String authToken) throws OnBoardingException, Exception;

	String updateAddress(AddressInfoDTO address, String dbxuserId, String authToken)
			throws OnBoardingException, Exception;

	String updateIdentity(JSONObject createCustomerReq, String authToken) throws OnBoardingException, Exception;

	/**
	 * Declares only Exception, so every failure reaches callers as a checked Exception.
	 * incomeCurrency travels beside the DTO rather than inside it.
	 */
	JSONObject updateDBXUser(String dbxId, DBXUserDTO user, String incomeCurrency, String authToken) throws Exception;

	/**
	 * Returns nothing, so a caller learns of failure only through a thrown exception.
	 */
	void updateTempPassword(String userId, String value, String authToken) throws OnBoardingException, Exception;
	
	public JSONObject getUserIdAndUserNameWithPartyId(String partyId, String authToken) throws OnBoardingException, Exception ;

	public JSONObject updateApplicationStatusCallback(String applicationId, String status, String authToken) throws OnBoardingException, Exception ;

	JSONObject updateFundingStatus(String applicationId, String status, String authToken) throws OnBoardingException, Exception;
	
	/**
	 * Takes no authToken, unlike most methods here; the JSONObject request is its only input.
	 */
	public String dbpUpdateCustomer(JSONObject updateCustomerReq) throws OnBoardingException;

	String getApplicationStatus(String applicationId, String authToken) throws OnBoardingException, Exception;

	/**
	 * coApplicant is a primitive boolean, so it cannot be null and every caller must supply true
	 * or false.
	 */
	String checkApplicantEnteredApplicationId(String applicationId, String partyId, String emailId, boolean coApplicant,
			String authToken) throws OnBoardingException, Exception;
	
	/**
	 * Takes partyId as a primitive long where other methods take a String. A caller holding "1024"
	 * must convert it first, for example Long.parseLong("1024") gives 1024, and a non-numeric id
	 * fails there with NumberFormatException before this method is reached.
	 */
	String createCustomer(long partyId, String FirstName,String LastName, String emailId, String authToken) throws OnBoardingException;
	
	/**
	 * Returns nothing and takes no authToken. Any outcome is visible only as a thrown exception.
	 */
	public void createPasswordHistoryForCustomer(String userId,String password) throws OnBoardingException,Exception;

	/**
	 * Returns a String-to-String map instead of JSON, so callers read values by key without
	 * parsing.
	 */
	public Map<String, String> getBackendIdsForCustomer(String customerId, String authToken) throws OnBoardingException;
	
	public String dbpUpgradeDigitalProfile(JSONObject upgradeCustomerReq) throws OnBoardingException;

	public String dbpUpgradeSMEDigitalProfile(JSONObject updateCustomerReq) throws OnBoardingException;

	public String dbpUpgradeCoApplicantDigitalProfile(JSONObject CreateApplicantReq) throws OnBoardingException;
	
	public String getProducts(String applicationId, String authToken) throws OnBoardingException, Exception ;
	public JSONObject createDbxCreditCard(JSONObject validateCreditCardreq) throws OnBoardingException;
	
	public String createDigitalProfile(DBXUserDTO userDTO, String message) throws OnBoardingException;

	public String createBackendIdForCustomer(String message, String backendId, String email, String authToken) throws OnBoardingException, Exception;
	/**
	 * Has no throws clause, so callers need no try block. A failure can surface only as an
	 * unchecked exception or through the returned String.
	 */
	public String updateSalesForceIdentifierInParty(String partyId,String salesForceIdentifier);
	/**
	 * Overloads the long-party-id createCustomer. The compiler selects this form only when a
	 * single JSONObject is passed.
	 */
	public JSONObject createCustomer(JSONObject createCustomerReq) throws OnBoardingException;
	
	/**
	 * LinkedHashSet keeps ids in insertion order and holds each id once. If a caller adds "a", "b"
	 * and then "a" again, the set holds two ids, "a" then "b".
	 */
	public JSONObject getMultipledbxCustomer(LinkedHashSet<String> dbxUserIds, String authToken) throws OnBoardingException, Exception;
	public JSONObject getdbxBackendIdentifierForMultipleCustomerIds(LinkedHashSet<String> dbxUserIds, String authToken) throws OnBoardingException, Exception;
	public JSONObject getParty(String partyId)throws OnBoardingException, Exception;
	public JSONObject createInfinityLead(DBXUserDTO user,String authToken) throws OnBoardingException;
	/**
	 * Returns nothing and takes no authToken, only three strings in a row, so the compiler does
	 * not check their order.
	 */
	public void hitDBXBackEndIdentifierDeleteWithLeadId(String partyId, String leadId, String deleteuser) throws OnBoardingException, Exception;
	
	/**
	 * Both this and deleteCustomer return nothing and take the same customerId and authToken, so
	 * failure shows only as a thrown exception.
	 */
	void deleteCustomerCommunication(String customerId, String authToken) throws OnBoardingException, Exception;
	void deleteCustomer(String customerId, String authToken) throws OnBoardingException, Exception;
	public String getUserName(String partyId, String authToken) throws OnBoardingException, Exception;
	/**
	 * Takes the same LinkedHashSet type as the two earlier multi-id methods, so one ordered,
	 * duplicate-free set can be passed to each.
	 */
	public JSONObject getdbxCustomersForMultipleCustomerIds(LinkedHashSet<String> dbxUserIds, String authToken) throws OnBoardingException, Exception;
	

}
