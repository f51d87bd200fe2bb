/*
 * Wraps the platform's data services so the onboarding flow can create, read, update and delete
 * customer records, addresses, backend identifiers, applications, password history and
 * preferences. Most public methods build a JSON payload or an OData-style filter and hand it to a
 * private hit helper. That helper runs a DBPServiceExecutorBuilder call, either against
 * DBXDBServices or OnboardingDBXServices, and parses the reply as JSON. The public method then
 * checks for an expected key and throws an OnBoardingException carrying an ErrorCodeEnum value
 * otherwise. Some operations are multi-step and order-dependent: updateAddress creates an address
 * before linking it, deleteCustomer clears password history and preferences before the customer
 * row, and createCustomer writes customer, group and password history in turn.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.fendenor.dbxdb.backenddelegate.api.DBXDBBackenddelegate;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.dto.AddressInfoDTO;
import com.fendenor.onboarding.dto.CustomerApplicationDTO;
import com.fendenor.onboarding.dto.DBXUserDTO;
import com.fendenor.onboarding.dto.IdentityInfoDTO;
import com.fendenor.onboarding.dto.JMSessionDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utilities.DBUtilities;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Holds no instance fields, so every method builds its request maps and payloads fresh on each
 * call and shares only the static logger.
 */
public class DBXUserBusinessDelegateImpl implements DBXUserBusinessDelegate {
    private static final Logger logger = LogManager.getLogger(DBXUserBusinessDelegateImpl.class);

    /**
     * Sends the user fields to the createDBXProspect operation and judges success purely by which
     * keys the reply carries, not by any status flag.
     */
    @Override
    public JSONObject createDBXUser(DBXUserDTO dbxUserDTO, String authToken) throws OnBoardingException, Exception {

        JSONObject dbxUserObject = constructDbxUserCreatePayload(dbxUserDTO);
        JSONObject dbxResponse = hitDBXCustomerCreate(dbxUserObject, authToken);

        // Either identifier counts as success, and the whole reply is returned so the caller can
        // read whichever of coreCustomerID or partyID the service produced.
        if (dbxResponse.has("coreCustomerID") || dbxResponse.has("partyID"))
            return dbxResponse;
        else {
            // has is tested first because getInt throws JSONException on an absent key. The
            // service error code 10146 is mapped to ERR_77208; every other failure, including a
            // reply with no dbpErrCode at all, becomes ERR_75300.
            if (dbxResponse.has("dbpErrCode") && dbxResponse.getInt("dbpErrCode") == 10146) {
                throw new OnBoardingException(ErrorCodeEnum.ERR_77208);
            } else {
                throw new OnBoardingException(ErrorCodeEnum.ERR_75300);
            }
        }

    }

    /**
     * Two dependent service calls. The first creates the address record. The second links that
     * record to the customer. The link needs the id returned by the first call, so the steps
     * cannot be reordered. A missing or empty result at either step raises ERR_77216. On success
     * the method returns the address id.
     */
    @Override
    public String updateAddress(AddressInfoDTO addressDTO, String customerId, String authToken) throws OnBoardingException, Exception {
        // Stays empty only on paths that throw; the success path always overwrites it from the
        // first row of the address reply.
        String addressId = "";
        JSONObject response = hitDBXAddressCreate(constructPayloadFromAddress(addressDTO), authToken);
        if (response.has("address")) {
            // Only the first element of the address array is read, and getString throws
            // JSONException if that row has no id.
            if (response.getJSONArray("address").length() != 0) {
                addressId = response.getJSONArray("address").getJSONObject(0).getString("id");
            } else {
                throw new OnBoardingException(ErrorCodeEnum.ERR_77216);
            }
        } else {
            throw new OnBoardingException(ErrorCodeEnum.ERR_77216);
        }

        // Reuses the response variable for the link call; the payload ties customerId to the new
        // address as a primary home address.
        response = hitDBXCustomerAddressCreate(contructCustomerAddressPayload(customerId, addressId), authToken);

        // Success needs a non-empty customeraddress array. The value returned is the address id
        // from step one, not the id of the link row.
        if (response.has("customeraddress") && response.getJSONArray("customeraddress").length() != 0)
            return addressId;
        else
            throw new OnBoardingException(ErrorCodeEnum.ERR_77216);
    }

    /**
     * Forwards the caller's payload unchanged to customer_update, so the payload must already hold
     * the customer id and the column names the service expects. Returns the id of the first
     * customer row in the reply; a missing or empty array gives ERR_77218.
     */
    @Override
    public String updateIdentity(JSONObject payload, String authToken) throws OnBoardingException, Exception {

        JSONObject response = hitDBXCustomerUpdate(payload, authToken);
        if (response.has("customer") && response.getJSONArray("customer").length() != 0) {
            return response.getJSONArray("customer").getJSONObject(0).getString("id");
        } else
            throw new OnBoardingException(ErrorCodeEnum.ERR_77218);

    }

    /**
     * Writes a password-history row for the new password first and only then sets Password on the
     * customer. If the history write fails, it throws before the customer is touched. If the
     * customer update fails, the history row has already been written.
     */
    @Override
    public void updateTempPassword(String userId, String temp_key, String authtoken) throws OnBoardingException, Exception {
        createPasswordHistoryForCustomer(userId, temp_key);
        JSONObject payload = new JSONObject();
        payload.put("id", userId);
        payload.put("Password", temp_key);
        JSONObject response = hitDBXCustomerUpdate(payload, authtoken);
        // Only the presence of the customer key is tested here, whereas updateIdentity also
        // requires that array to be non-empty.
        if (!response.has("customer")) {
            throw new OnBoardingException(ErrorCodeEnum.ERR_77218);
        }
    }

    /**
     * Builds the link row for updateAddress. The link is always typed ADR_TYPE_HOME and flagged
     * primary; the two ids are passed through without checks.
     */
    private JSONObject contructCustomerAddressPayload(String customerId, String addresId) {
        JSONObject payload = new JSONObject();
        payload.put("Customer_id", customerId);
        payload.put("Address_id", addresId);
        payload.put("Type_id", "ADR_TYPE_HOME");
        payload.put("isPrimary", true);
        return payload;
    }

    /**
     * Records that the digital user userId is known under partyId in the system named by
     * backendType. It returns the id the service reports for the first created row, or ERR_75301
     * when none comes back.
     */
    @Override
    public String createBackendIdForCustomer(String userId, String partyId, String backendType, String authToken) throws OnBoardingException, Exception {

        JSONObject response = hitDBXBackEndIdentifierCreate(constructBackendIdPayload(userId, partyId, backendType), authToken);

        if (response.has("backendidentifier") && response.getJSONArray("backendidentifier").length() != 0)
            return response.getJSONArray("backendidentifier").getJSONObject(0).getString("id");
        else {
            throw new OnBoardingException(ErrorCodeEnum.ERR_75301);
        }

    }

    /**
     * Finds the application by ApplicationId equality and returns ApplicationStatus from the first
     * matching row. If several rows match, the rest are ignored. No match gives ERR_75304.
     */
    @Override
    public String getApplicationStatus(String applicationId, String authToken) throws OnBoardingException, Exception {

        String filterQuery = DBUtilities.buildODataFilterQuery("ApplicationId", "eq", applicationId);
        JSONObject response = hitDBXCustomerApplicationGet(filterQuery, authToken);

        if (response.has("customerapplication") && response.getJSONArray("customerapplication").length() != 0)
            return response.getJSONArray("customerapplication").getJSONObject(0).getString("ApplicationStatus");
        else {
            throw new OnBoardingException(ErrorCodeEnum.ERR_75304);
        }
    }

    /**
     * Reverse lookup from an external id to the digital user. The filter matches on BackendId
     * alone, so a row of any backend type with that value can be the first match whose Customer_id
     * is returned.
     */
    @Override
    public String hitDBXBackEndIdentifierGetWithPartyId(String partyId, String authToken) throws OnBoardingException, Exception {

        String filterQuery = DBUtilities.buildODataFilterQuery("BackendId", "eq", partyId);

        JSONObject response = hitDBXBackendidentifierGet(filterQuery, authToken);

        // getJSONArray throws JSONException if the reply has no backendidentifier key at all. An
        // empty array, or a first row without Customer_id, gives ERR_75310 instead.
        if (response.getJSONArray("backendidentifier").length() > 0 && response.getJSONArray("backendidentifier").getJSONObject(0).has("Customer_id")) {
            return response.getJSONArray("backendidentifier").getJSONObject(0).getString("Customer_id");
        } else {
            throw new OnBoardingException(ErrorCodeEnum.ERR_75310);
        }

    }

    /**
     * Same BackendId lookup as above, but it returns the BackendType of the first match. getString
     * throws JSONException if that row lacks the field.
     */
    @Override
    public String getBackendType(String backendId, String authToken) throws Exception {
        String filterQuery = DBUtilities.buildODataFilterQuery("BackendId", "eq", backendId);

        JSONObject response = hitDBXBackendidentifierGet(filterQuery, authToken);

        if (response.getJSONArray("backendidentifier").length() > 0) {
            return response.getJSONArray("backendidentifier").getJSONObject(0).getString("BackendType");
        } else {
            throw new OnBoardingException(ErrorCodeEnum.ERR_75310);
        }
    }

    /**
     * Chains two reads. First it fetches the backend identifier by partyId to get Customer_id.
     * Then it fetches the customer by that id to get UserName and id. The result is returned as
     * userName and dbxUserId.
     */
    @Override
    public JSONObject getUserIdAndUserNameWithPartyId(String partyId, String authToken) throws OnBoardingException, Exception {
        String filterQuery = DBUtilities.buildODataFilterQuery("BackendId", "eq", partyId);

        JSONObject result = new JSONObject();

        JSONObject response = hitDBXBackendidentifierGet(filterQuery, authToken);

        if (response.getJSONArray("backendidentifier").length() > 0 && response.getJSONArray("backendidentifier").getJSONObject(0).has("Customer_id")) {
            JSONObject customerGetResponse = hitDBXCustomerGetByFilter(DBUtilities.buildODataFilterQuery("id", "eq",
                    response.getJSONArray("backendidentifier").getJSONObject(0).getString("Customer_id")), authToken);
            // Reads row 0 of the customer reply without a length check, so an empty customer array
            // surfaces as a JSONException rather than an OnBoardingException.
            result.put("userName", customerGetResponse.getJSONArray("customer").getJSONObject(0).getString("UserName"));
            result.put("dbxUserId", customerGetResponse.getJSONArray("customer").getJSONObject(0).getString("id"));
        } else {
            throw new OnBoardingException(ErrorCodeEnum.ERR_75310);
        }

        return result;
    }

    /**
     * Looks up the customer by id and returns UserName from the first row; an empty customer array
     * raises ERR_75317.
     */
    @Override
    public String getUserName(String digitalProfileId, String authToken) throws OnBoardingException, Exception {
        String userName = "";
        String filterQuery = DBUtilities.buildODataFilterQuery("id", "eq", digitalProfileId);
        JSONObject customerGetResponse = hitDBXCustomerGetByFilter(filterQuery, authToken);
        if (customerGetResponse.getJSONArray("customer").length() > 0) {
            userName = customerGetResponse.getJSONArray("customer").getJSONObject(0).getString("UserName");
        } else {
            throw new OnBoardingException(ErrorCodeEnum.ERR_75317);
        }
        return userName;
    }

    /**
     * Narrows the lookup to T24 rows of one digital user, and the BackendId of the first such row
     * is returned as the core customer id. The filter is the literal "BackendType eq T24 and "
     * followed by the helper-built Customer_id clause.
     */
    @Override
    public String hitDBXBackEndIdentifierForCorCustomerId(String dbxUserId, String authToken) throws OnBoardingException, Exception {
        String coreCustomerId;
        String filterQuery = "BackendType eq T24 and " + DBUtilities.buildODataFilterQuery("Customer_id", "eq", dbxUserId);

        JSONObject response = hitDBXBackendidentifierGet(filterQuery, authToken);

        // Both an empty array and a first row lacking BackendId end in ERR_75310.
        if (response.getJSONArray("backendidentifier").length() > 0 && response.getJSONArray("backendidentifier").getJSONObject(0).has("BackendId")) {
            coreCustomerId = response.getJSONArray("backendidentifier").getJSONObject(0).getString("BackendId");
        } else {
            throw new OnBoardingException(ErrorCodeEnum.ERR_75310);
        }

        return coreCustomerId;
    }

    @Override
    public String checkApplicantEnteredApplicationId(String customerId, String applicationId, String partyId, boolean isPartyEnabled, String authToken) throws OnBoardingException, Exception {
        String partyIdApplication = "";
        return partyIdApplication;
    }

    /**
     * Deletes only rows matching both the lead's BackendId and the given Customer_id, so the same
     * BackendId linked to another customer is left untouched.
     */
    @Override
    public void hitDBXBackEndIdentifierDeleteWithLeadId(String leadId, String DigitalProfileId, String authToken) throws OnBoardingException, Exception {
        String filterQuery = DBUtilities.buildODataFilterQuery("BackendId", "eq", leadId) + " and "
                + DBUtilities.buildODataFilterQuery("Customer_id", "eq", DigitalProfileId);

        JSONObject response = hitDBXBackendidentifierDelete(filterQuery, authToken);

        // Success depends on the deletedRecords key being present, not on its value, so a reply
        // reporting zero deleted rows still passes.
        if (!response.has("deletedRecords"))
            throw new OnBoardingException(ErrorCodeEnum.ERR_75314);
    }

    /**
     * Removes every communication row whose Customer_id matches. As with the identifier delete,
     * only the presence of deletedRecords is checked.
     */
    @Override
    public void deleteCustomerCommunication(String DigitalProfileId, String authToken) throws OnBoardingException, Exception {
        String filterQuery = DBUtilities.buildODataFilterQuery("Customer_id", "eq", DigitalProfileId);
        JSONObject response = hitDBXCustomerCommunicationDelete(filterQuery, authToken);
        if (!response.has("deletedRecords"))
            throw new OnBoardingException(ErrorCodeEnum.ERR_75315);
    }

    /**
     * Clears the customer's password history and preferences, then deletes the customer row. Each
     * dependent delete runs only when the matching get returns rows, and the replies of those
     * deletes are not inspected. Only the final customer delete decides success, with ERR_75316 on
     * failure.
     */
    @Override
    public void deleteCustomer(String DigitalProfileId, String authToken) throws OnBoardingException, Exception {
        JSONObject payload = new JSONObject();
        payload.put("id", DigitalProfileId);
        // The same Customer_id filter serves all four get and delete calls on the dependent
        // tables.
        String filterQuery = DBUtilities.buildODataFilterQuery("Customer_id", "eq", DigitalProfileId);
        // getJSONArray throws if the reply lacks passwordhistory, which stops the method before
        // the preference or customer rows are touched.
        JSONObject getResponse = hitDBXPasswordHistoryGet(filterQuery, authToken);
        if (getResponse.getJSONArray("passwordhistory").length() > 0) {
            hitDBXPasswordHistoryDelete(filterQuery, authToken);
        }
        JSONObject getPreferenceResoponse = hitDBXCustomerPreferenceGet(filterQuery, authToken);
        if (getPreferenceResoponse.getJSONArray("customerpreference").length() > 0) {
            hitDBXCustomerPreferenceDelete(filterQuery, authToken);
        }
        // The customer row is deleted by the id in the payload rather than by filter.
        JSONObject response = hitDBXCustomerDelete(payload, authToken);
        if (!response.has("deletedRecords"))
            throw new OnBoardingException(ErrorCodeEnum.ERR_75316);

    }

    /**
     * Each call draws a new record id from CommonUtils.getUniqueId, so two updateAddress calls
     * with the same data create two address rows. org.json's put removes the key when the value is
     * null, so null DTO fields are simply absent from the request.
     */
    private JSONObject constructPayloadFromAddress(AddressInfoDTO addressDTO) {
        JSONObject payload = new JSONObject();
        payload.put("id", CommonUtils.getUniqueId());
        payload.put("addressLine1", addressDTO.getAddressLine1());
        payload.put("addressLine2", addressDTO.getAddressLine2());
        payload.put("cityName", addressDTO.getCity());
        payload.put("country", addressDTO.getCountry());
        payload.put("state", addressDTO.getState());
        payload.put("zipCode", addressDTO.getZipCode());
        return payload;
    }

    private JSONObject constructPayloadFromIdentity(IdentityInfoDTO idDTO, String customerID) {
        JSONObject payload = new JSONObject();
        payload.put("id", customerID);
        payload.put("Ssn", idDTO.getTaxIdNum());
        payload.put("IDValue", idDTO.getIdNum());
        payload.put("IDCountry", idDTO.getIssuedCountry());
        payload.put("IDState", idDTO.getIssuedState());
        payload.put("IDIssueDate", idDTO.getIssuedDate());
        payload.put("IDExpiryDate", idDTO.getExpirationDate());
        return payload;

    }

    /**
     * BackendId holds the external id and BackendType names its system. getBackendIdsForCustomer
     * later reads the types T24 and PARTY back from these rows.
     */
    private JSONObject constructBackendIdPayload(String customerId, String partyId, String backEndType) {
        JSONObject payLoad = new JSONObject();
        payLoad.put("id", CommonUtils.getUniqueId());
        payLoad.put("Customer_id", customerId);
        payLoad.put("BackendId", partyId);
        payLoad.put("BackendType", backEndType);
        return payLoad;
    }

    private JSONObject constructApplicationIdPayload(CustomerApplicationDTO customerApplicationDTO) {

        JSONObject payLoad = new JSONObject();
        payLoad.put("Party_id", customerApplicationDTO.getParty_id());
        payLoad.put("ApplicationId", customerApplicationDTO.getApplicationId());
        payLoad.put("ProductId", customerApplicationDTO.getProductId());
        payLoad.put("ApplicationStatus", customerApplicationDTO.getApplicationStatus());
        payLoad.put("RequestKey", customerApplicationDTO.getRequestKey());
        payLoad.put("JSESSIONID", customerApplicationDTO.getjSessionId());
        payLoad.put("SaveChallengeAnswer", customerApplicationDTO.getSaveChallengeAnswer());
        return payLoad;
    }

    /**
     * Uses capitalised keys (Email, Phone, CompanyId) for createDBXProspect, whereas updateDBXUser
     * sends camelCase keys to updateInfinityProspect. The branch reference travels as CompanyId
     * here.
     */
    private JSONObject constructDbxUserCreatePayload(DBXUserDTO userDTOObj) {
        JSONObject userObj = new JSONObject();
        userObj.put("Email", userDTOObj.getEmail());
        userObj.put("Phone", userDTOObj.getPhoneNumber());
        userObj.put("FirstName", userDTOObj.getFirstName());
        userObj.put("LastName", userDTOObj.getLastName());
        userObj.put("DateOfBirth", userDTOObj.getDateOfbirth());
        userObj.put("Id", userDTOObj.getId());
        userObj.put("CompanyId", userDTOObj.getBranchRef());
        userObj.put("AccountId", userDTOObj.getAccountId());
        return userObj;
    }

    /**
     * Shared by the status, funding and JMS update methods. The payload's ApplicationId selects
     * the row, and every other key is a column to overwrite.
     */
    private JSONObject hitDBXCustomerApplicationUpdate(JSONObject payload, String authToken) throws Exception {

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_customerapplication_update")
                .withRequestParameters(CommonUtils.convertJSONtoMap(payload)).withFabricAuthToken(authToken).build().getResponse();
        logger.debug("hitDBXCustomerApplicationUpdate Response " + response);
        return new JSONObject(response);
    }

    /**
     * Every payload key becomes a request parameter through CommonUtils.convertJSONtoMap. A body
     * that is not a JSON object makes the final constructor throw JSONException.
     */
    private JSONObject hitDBXCustomerUpdate(JSONObject payload, String authToken) throws Exception {

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_customer_update")
                .withRequestParameters(CommonUtils.convertJSONtoMap(payload)).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXCustomerUpdate Response " + response);
        return new JSONObject(response);
    }

    private JSONObject hitDBXAddressCreate(JSONObject payload, String authToken) throws Exception {

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_address_create")
                .withRequestParameters(CommonUtils.convertJSONtoMap(payload)).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXAddressCreate Response " + response);
        return new JSONObject(response);
    }

    private JSONObject hitDBXCustomerAddressCreate(JSONObject payload, String authToken) throws Exception {

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_customeraddress_create")
                .withRequestParameters(CommonUtils.convertJSONtoMap(payload)).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXCustomerAddressCreate Response " + response);
        return new JSONObject(response);
    }

    /**
     * Calls OnboardingDBXServices createDBXProspect with an empty header map and, unlike the
     * DBXDBServices helpers, without withFabricAuthToken.
     */
    private JSONObject hitDBXCustomerCreate(JSONObject userObj, String authToken) throws Exception {

        String response = DBPServiceExecutorBuilder.builder().withServiceId("OnboardingDBXServices")
                .withOperationId("createDBXProspect").withRequestParameters(CommonUtils.convertJSONtoMap(userObj))
                .withRequestHeaders(new HashMap<String, Object>()).build().getResponse();

        logger.debug("hitDBXCustomerCreate Response " + response);
        return new JSONObject(response);
    }

    private JSONObject hitDBXBackEndIdentifierCreate(JSONObject payload, String authToken) throws Exception {

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_backendidentifier_create")
                .withRequestParameters(CommonUtils.convertJSONtoMap(payload)).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXBackEndIdentifierCreate Response " + response);
        return new JSONObject(response);
    }

    private JSONObject hitDBXCustomerApplicationCreate(JSONObject payload, String authToken) throws Exception {

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_customerapplication_create")
                .withRequestParameters(CommonUtils.convertJSONtoMap(payload)).withFabricAuthToken(authToken).build().getResponse();
        logger.debug("hitDBXCustomerApplicationCreate Response " + response);
        return new JSONObject(response);
    }

    /**
     * This helper and the other get and delete helpers below send the filter under the $filter key
     * instead of as body fields, and parse the reply string into a JSONObject.
     */
    private JSONObject hitDBXCustomerApplicationGet(String filterQuery, String authToken) throws Exception {

        Map<String, Object> requestParameters = new HashMap<String, Object>();
        requestParameters.put("$filter", filterQuery);

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_customerapplication_get")
                .withRequestParameters(requestParameters).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXCustomerApplicationGet Response " + response);
        return new JSONObject(response);
    }

    private JSONObject hitDBXCustomerGetByFilter(String filterQuery, String authToken) throws Exception {

        Map<String, Object> requestParameters = new HashMap<String, Object>();
        requestParameters.put("$filter", filterQuery);

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_customer_get")
                .withRequestParameters(requestParameters).withFabricAuthToken(authToken).build().getResponse();
        logger.debug("hitDBXCustomerApplicationUpdate Response " + response);
        return new JSONObject(response);
    }

    /**
     * Shared by every backend identifier lookup in this class, including the one in
     * getBackendIdsForCustomer, which catches its exceptions.
     */
    private JSONObject hitDBXBackendidentifierGet(String filterQuery, String authToken) throws Exception {

        Map<String, Object> requestParameters = new HashMap<String, Object>();
        requestParameters.put("$filter", filterQuery);

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_backendidentifier_get")
                .withRequestParameters(requestParameters).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXBackendidentifierGet Response " + response);
        return new JSONObject(response);
    }

    private JSONObject hitDBXBackendidentifierDelete(String filterQuery, String authToken) throws Exception {

        Map<String, Object> requestParameters = new HashMap<String, Object>();
        requestParameters.put("$filter", filterQuery);

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_backendidentifier_delete")
                .withRequestParameters(requestParameters).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXBackendidentifierDelete Response " + response);
        return new JSONObject(response);
    }

    private JSONObject hitDBXCustomerCommunicationDelete(String filterQuery, String authToken) throws Exception {

        Map<String, Object> requestParameters = new HashMap<String, Object>();
        requestParameters.put("$filter", filterQuery);

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_customercommunication_delete")
                .withRequestParameters(requestParameters).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXCustomerCommunicationDelete Response " + response);
        return new JSONObject(response);
    }

    private JSONObject hitDBXPasswordHistoryDelete(String filterQuery, String authToken) throws Exception {

        Map<String, Object> requestParameters = new HashMap<String, Object>();
        requestParameters.put("$filter", filterQuery);

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_passwordhistory_delete")
                .withRequestParameters(requestParameters).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXCustomerCommunicationDelete Response " + response);
        return new JSONObject(response);
    }

    private JSONObject hitDBXPasswordHistoryGet(String filterQuery, String authToken) throws Exception {

        Map<String, Object> requestParameters = new HashMap<String, Object>();
        requestParameters.put("$filter", filterQuery);

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_passwordhistory_get")
                .withRequestParameters(requestParameters).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXCustomerCommunicationDelete Response " + response);
        return new JSONObject(response);
    }

    /**
     * Unlike the filter-based deletes, this one sends the payload fields, here only id, as request
     * parameters.
     */
    private JSONObject hitDBXCustomerDelete(JSONObject payload, String authToken) throws Exception {

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_customer_delete")
                .withRequestParameters(CommonUtils.convertJSONtoMap(payload)).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXCustomerDelete Response " + response);
        return new JSONObject(response);
    }

    /**
     * Collapses the incoming status to two stored values. AutoApproved or Approved, in any letter
     * case, become Approved. Anything else, for example Pending, becomes Denied. A null status
     * throws NullPointerException at equalsIgnoreCase.
     */
    @Override
    public JSONObject updateApplicationStatusCallback(String applicationId, String status, String authToken) throws OnBoardingException, Exception {

        JSONObject payLoad = new JSONObject();
        payLoad.put("ApplicationId", applicationId);
        if (status.equalsIgnoreCase("AutoApproved") || status.equalsIgnoreCase("Approved"))
            payLoad.put("ApplicationStatus", "Approved");
        else
            payLoad.put("ApplicationStatus", "Denied");

        JSONObject response = hitDBXCustomerApplicationUpdate(payLoad, authToken);

        logger.info("Response " + response.toString());
        // Only the presence of the customerapplication key is tested; the full update reply goes
        // back to the caller.
        if (response.has("customerapplication"))
            return response;
        else
            throw new OnBoardingException(ErrorCodeEnum.ERR_75302);

    }

    /**
     * Writes the status into FundingStatus exactly as given, with none of the mapping that
     * updateApplicationStatusCallback applies.
     */
    @Override
    public JSONObject updateFundingStatus(String applicationId, String status, String authToken) throws OnBoardingException, Exception {
        JSONObject payLoad = new JSONObject();
        payLoad.put("ApplicationId", applicationId);
        payLoad.put("FundingStatus", status);

        logger.info("Update Funding Status payLoad : " + payLoad.toString());
        JSONObject response = hitDBXCustomerApplicationUpdate(payLoad, authToken);

        logger.info("Update Funding Status Response " + response.toString());
        if (response.has("customerapplication"))
            return response;
        else
            throw new OnBoardingException(ErrorCodeEnum.ERR_75302);
    }

    /**
     * Uses the session's tracking id as the ApplicationId that selects the row, then overwrites
     * that row's RequestKey and JSESSIONID.
     */
    @Override
    public JSONObject updateJMSDetails(JMSessionDTO jmsObject, String authToken) throws OnBoardingException, Exception {

        JSONObject payLoad = new JSONObject();
        payLoad.put("ApplicationId", jmsObject.getTrackingId());
        payLoad.put("RequestKey", jmsObject.getRequestKey());
        payLoad.put("JSESSIONID", jmsObject.getJSESSIONID());

        JSONObject response = hitDBXCustomerApplicationUpdate(payLoad, authToken);

        logger.info("Response " + response.toString());
        if (response.has("customerapplication"))
            return response;
        else
            throw new OnBoardingException(ErrorCodeEnum.ERR_75302);
    }

    /**
     * Sends camelCase profile fields to updateInfinityProspect with the fabric token. The user is
     * identified by dbxUserDTO.getId(). Success needs an id key in the reply, else ERR_75309.
     */
    @Override
    public JSONObject updateDBXUser(String partyId, DBXUserDTO dbxUserDTO, String backendType, String authToken) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("id", dbxUserDTO.getId());
        payload.put("firstName", dbxUserDTO.getFirstName());
        payload.put("lastName", dbxUserDTO.getLastName());
        payload.put("email", dbxUserDTO.getEmail());
        payload.put("dateOfBirth", dbxUserDTO.getDateOfbirth());
        payload.put("phoneNumber", dbxUserDTO.getPhoneNumber());
        payload.put("CompanyId", dbxUserDTO.getBranchRef());

        JSONObject response = new JSONObject(DBPServiceExecutorBuilder.builder().withServiceId("OnboardingDBXServices")
                .withOperationId("updateInfinityProspect").withRequestParameters(CommonUtils.convertJSONtoMap(payload))
                .withFabricAuthToken(authToken).build().getResponse());

        logger.debug("updateProsepctDetails Response " + response);

        if (response.has("id"))
            return response;
        else
            throw new OnBoardingException(ErrorCodeEnum.ERR_75309);
    }

    /**
     * Same application lookup as getApplicationStatus but returns ProductId from the first match,
     * as a single string.
     */
    @Override
    public String getProducts(String applicationId, String authToken) throws OnBoardingException, Exception {
        String filterQuery = DBUtilities.buildODataFilterQuery("ApplicationId", "eq", applicationId);
        JSONObject response = hitDBXCustomerApplicationGet(filterQuery, authToken);
        if (response.has("customerapplication") && response.getJSONArray("customerapplication").length() != 0)
            return response.getJSONArray("customerapplication").getJSONObject(0).getString("ProductId");
        else {
            throw new OnBoardingException(ErrorCodeEnum.ERR_75304);
        }
    }

    /**
     * withPassThroughOutput returns the service's body as a raw string without parsing. Any
     * exception while building or calling is replaced by ERR_77228, without the original message.
     */
    @Override
    public String dbpUpdateCustomer(JSONObject updateCustomerPayload) throws OnBoardingException {
        try {
            String dbxUpdateCustomerResponse = DBPServiceExecutorBuilder.builder().withPassThroughOutput(true).withServiceId("OnboardingDBXServices")
                    .withOperationId("dbxUpdateCustomer").withRequestParameters(CommonUtils.convertJSONtoMap(updateCustomerPayload)).build()
                    .getResponse();
            return dbxUpdateCustomerResponse;
        } catch (Exception e) {
            throw new OnBoardingException(ErrorCodeEnum.ERR_77228);
        }
    }

    /**
     * Delegates to OnboardingServices.CREATE_CUSTOMER and returns its parsed reply unchecked; any
     * exception becomes ERR_77228.
     */
    @Override
    public JSONObject createCustomer(JSONObject requestPayload) throws OnBoardingException {
        try {
            return OnboardingServices.CREATE_CUSTOMER.invokeServiceAndGetJSON(null, CommonUtils.convertJSONtoMap(requestPayload));
        } catch (Exception e) {
            throw new OnBoardingException(ErrorCodeEnum.ERR_77228);
        }
    }

    /**
     * Three ordered steps: create the customer row, add it to DEFAULT_GROUP, then store the
     * password as history. Each step runs only after the previous one returned normally. Success
     * is signalled by an empty string rather than an id.
     */
    @Override
    public String createCustomer(long userId, String userName, String password, String typeId, String statusId) throws OnBoardingException {

        try {
            Map<String, Object> requestParameters = new HashMap<String, Object>();
            requestParameters.put("id", userId);
            requestParameters.put("UserName", userName);
            requestParameters.put("Password", password);
            requestParameters.put("CustomerType_id", typeId);
            requestParameters.put("Status_id", statusId);

            JSONObject response = OnboardingServices.CUSTOMER_CREATE.invokeServiceAndGetJSON(null, requestParameters);
            // A reply without a customer key counts as failure; the raw reply is logged before
            // throwing.
            if (!response.has("customer")) {
                logger.error("Error occured in DbxUserBusinessDelegateImpl- createCustomer:" + response.toString());
                throw new OnBoardingException(ErrorCodeEnum.ERR_77229);
            }

            createCustomerGroup(userId);

            // The inner handlers cover only the password-history step. They rewrap any failure
            // there as ERR_77229 while keeping the inner message text.
            try {
                createPasswordHistoryForCustomer(String.valueOf(userId), password);
                return "";
            } catch (OnBoardingException obe) {
                logger.error("Error occured in DbxUserBusinessDelegateImpl updateTemporaryPassword- createCustomer:" + obe.toString());
                throw new OnBoardingException(ErrorCodeEnum.ERR_77229.getErrorCodeAsString(), obe.getMessage());
            } catch (Exception e) {
                logger.error("Error occured in DbxUserBusinessDelegateImpl updateTemporaryPassword- createCustomer:" + e.toString());
                throw new OnBoardingException(ErrorCodeEnum.ERR_77229.getErrorCodeAsString(), e.getMessage());
            }
        } catch (DBPApplicationException e) {
            logger.error("Error occured in DbxUserBusinessDelegateImpl- createCustomer:" + e.toString());
            throw new OnBoardingException(ErrorCodeEnum.ERR_71016.getErrorCodeAsString(), e.getMessage());
        }
    }

    /**
     * Stores the given password as a PreviousPassword row for the customer. A reply without
     * passwordhistory is logged and raises ERR_77229.
     */
    @Override
    public void createPasswordHistoryForCustomer(String customerId, String password) throws OnBoardingException, Exception {

        JSONObject response = hitPasswordHistoryCreate(constructPasswordHistoryPayload(customerId, password));

        if (!response.has("passwordhistory")) {
            logger.error("Error occured in DbxUserBusinessDelegateImpl- createPasswordHistoryForCustomer:" + response.toString());
            throw new OnBoardingException(ErrorCodeEnum.ERR_77229);
        }
    }

    /**
     * Each history row gets a fresh unique id, and the password string is stored exactly as
     * passed.
     */
    private JSONObject constructPasswordHistoryPayload(String customerId, String password) {
        JSONObject payLoad = new JSONObject();
        payLoad.put("id", CommonUtils.getUniqueId());
        payLoad.put("Customer_id", customerId);
        payLoad.put("PreviousPassword", password);
        return payLoad;
    }

    /**
     * Built without withFabricAuthToken, which is why callers pass no token to it.
     */
    private JSONObject hitPasswordHistoryCreate(JSONObject payload) throws Exception {

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_passwordhistory_create")
                .withRequestParameters(CommonUtils.convertJSONtoMap(payload)).build().getResponse();
        logger.debug("hitDBXBackEndIdentifierCreate Response " + response);
        return new JSONObject(response);
    }

    /**
     * Adds the customer to DEFAULT_GROUP with createdby set to Onboarding. A reply without
     * customergroup raises ERR_77229, and a DBPApplicationException raises ERR_71016.
     */
    private void createCustomerGroup(long userId) throws OnBoardingException {
        try {
            Map<String, Object> requestParameters = new HashMap<String, Object>();
            requestParameters.put("Customer_id", userId);
            requestParameters.put("Group_id", "DEFAULT_GROUP");
            requestParameters.put("createdby", "Onboarding");
            JSONObject response = OnboardingServices.CUSTOMER_GROUP_CREATE.invokeServiceAndGetJSON(null, requestParameters);
            if (!response.has("customergroup")) {
                logger.error("Error occured in DbxUserBusinessDelegateImpl- createCustomerGroup:" + response.toString());
                throw new OnBoardingException(ErrorCodeEnum.ERR_77229);
            }
        } catch (DBPApplicationException e) {
            logger.error("Error occured in DbxUserBusinessDelegateImpl- createCustomerGroup:" + e.toString());
            throw new OnBoardingException(ErrorCodeEnum.ERR_71016.getErrorCodeAsString(), e.getMessage());
        }
    }

    /**
     * Always returns a map with both coreId and partyId keys. A lookup exception is logged and
     * swallowed, leaving both values null. When several rows share a type, the last one in the
     * reply wins: rows T24/100, PARTY/P1 and T24/200 give coreId 200 and partyId P1. Rows of any
     * other type are ignored.
     */
    @Override
    public Map<String, String> getBackendIdsForCustomer(String customerId, String authToken) throws OnBoardingException {

        String filterQuery = DBUtilities.buildODataFilterQuery("Customer_id", "eq", customerId);

        Map<String, String> backendIds = new HashMap<String, String>();

        String coreCustomerId = null, partyId = null;

        JSONObject response = null;
        try {
            response = hitDBXBackendidentifierGet(filterQuery, authToken);
        } catch (Exception e) {
            logger.error("[DBXUserBusiessDelegateImpl] Error in getBackendIdsForCustomer" + e.toString());
        }
        if (response != null && response.has("backendidentifier") && response.getJSONArray("backendidentifier").length() > 0) {
            // Iterating a JSONArray yields raw elements, and the cast assumes each one is a JSON
            // object.
            for (Object item : response.getJSONArray("backendidentifier")) {
                JSONObject backendIdentifier = (JSONObject) item;
                // StringUtils.equals handles null safely, and optString gives an empty string for
                // a missing BackendType, so such rows match neither branch.
                if (StringUtils.equals(backendIdentifier.optString("BackendType"), "T24")) {
                    coreCustomerId = backendIdentifier.optString("BackendId");
                } else if (StringUtils.equals(backendIdentifier.optString("BackendType"), "PARTY")) {
                    partyId = backendIdentifier.optString("BackendId");
                }
            }
        }

        backendIds.put("coreId", coreCustomerId);
        backendIds.put("partyId", partyId);
        return backendIds;
    }

    /**
     * Pass-through call in the same form as dbpUpdateCustomer, returning the raw body. Any
     * exception becomes ERR_78005.
     */
    @Override
    public String dbpUpgradeDigitalProfile(JSONObject upgradeProfile) throws OnBoardingException {
        try {
            String dbxUpdateCustomerResponse = DBPServiceExecutorBuilder.builder().withPassThroughOutput(true).withServiceId("OnboardingDBXServices")
                    .withOperationId("dbxUpgradeDigitalProfile").withRequestParameters(CommonUtils.convertJSONtoMap(upgradeProfile)).build().getResponse();
            return dbxUpdateCustomerResponse;
        } catch (Exception e) {
            throw new OnBoardingException(ErrorCodeEnum.ERR_78005);
        }
    }

    /**
     * Same shape as dbpUpgradeDigitalProfile but targets the dbxUpgradeSMEDigitalProfile
     * operation, with the same ERR_78005 on failure.
     */
    @Override
    public String dbpUpgradeSMEDigitalProfile(JSONObject upgradeProfile) throws OnBoardingException {
        try {
            String dbxUpdateCustomerResponse = DBPServiceExecutorBuilder.builder().withPassThroughOutput(true).withServiceId("OnboardingDBXServices")
                    .withOperationId("dbxUpgradeSMEDigitalProfile").withRequestParameters(CommonUtils.convertJSONtoMap(upgradeProfile)).build().getResponse();
            return dbxUpdateCustomerResponse;
        } catch (Exception e) {
            throw new OnBoardingException(ErrorCodeEnum.ERR_78005);
        }

    }

    /**
     * Same shape again, for the dbxUpgradeCoDigitalProfile operation.
     */
    @Override
    public String dbpUpgradeCoApplicantDigitalProfile(JSONObject upgradeProfile) throws OnBoardingException {
        try {
            String dbxUpdateCustomerResponse = DBPServiceExecutorBuilder.builder().withPassThroughOutput(true).withServiceId("OnboardingDBXServices")
                    .withOperationId("dbxUpgradeCoDigitalProfile").withRequestParameters(CommonUtils.convertJSONtoMap(upgradeProfile)).build()
                    .getResponse();
            return dbxUpdateCustomerResponse;
        } catch (Exception e) {
            throw new OnBoardingException(ErrorCodeEnum.ERR_78005);
        }

    }

    /**
     * The body is parsed inside the try, so a reply that is not a JSON object also ends up as
     * ERR_78007, alongside call failures.
     */
    @Override
    public JSONObject createDbxCreditCard(JSONObject payload) throws OnBoardingException {
        try {
            String createCreditCardResponse = DBPServiceExecutorBuilder.builder().withServiceId("OnboardingDBXServices")
                    .withOperationId("createCreditCard").withRequestParameters(CommonUtils.convertJSONtoMap(payload)).build()
                    .getResponse();
            return new JSONObject(createCreditCardResponse);
        } catch (Exception e) {
            throw new OnBoardingException(ErrorCodeEnum.ERR_78007);
        }

    }

    /**
     * Sends profile fields and credentials to CREATE_INFINITY_PROSPECT with the caller's token and
     * returns the new profile id.
     */
    @Override
    public String createDigitalProfile(DBXUserDTO dbxUserDTO, String authToken) throws OnBoardingException {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("firstName", dbxUserDTO.getFirstName());
        request.put("lastName", dbxUserDTO.getLastName());
        request.put("dateOfBirth", dbxUserDTO.getDateOfbirth());
        request.put("email", dbxUserDTO.getEmail());
        request.put("phoneNumber", dbxUserDTO.getPhoneNumber());
        request.put("isNotificationRequired", dbxUserDTO.getNotificationRequired());
        request.put("userName", dbxUserDTO.getUserName());
        request.put("password", dbxUserDTO.getPassword());

        JSONObject response = new JSONObject();
        try {
            response = OnboardingServices.CREATE_INFINITY_PROSPECT.invokeServiceWithAuthTokenAndGetJSON(null, request, authToken);
        } catch (DBPApplicationException e) {
            throw new OnBoardingException(ErrorCodeEnum.ERR_73100);
        }
        // optString yields an empty string for an absent id, which isNotBlank rejects. So a reply
        // without an id and a DBPApplicationException both give ERR_73100.
        if (StringUtils.isNotBlank(response.optString("id"))) {
            return response.getString("id");
        } else {
            throw new OnBoardingException(ErrorCodeEnum.ERR_73100);
        }
    }

    /**
     * Sends the same profile fields as createDigitalProfile minus userName and password. The reply
     * is returned without any key check, and only a DBPApplicationException is converted to
     * ERR_73100.
     */
    @Override
    public JSONObject createInfinityLead(DBXUserDTO dbxUserDTO, String authToken) throws OnBoardingException {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("firstName", dbxUserDTO.getFirstName());
        request.put("lastName", dbxUserDTO.getLastName());
        request.put("dateOfBirth", dbxUserDTO.getDateOfbirth());
        request.put("email", dbxUserDTO.getEmail());
        request.put("phoneNumber", dbxUserDTO.getPhoneNumber());
        request.put("isNotificationRequired", dbxUserDTO.getNotificationRequired());

        JSONObject response = new JSONObject();
        try {
            response = OnboardingServices.CREATE_INFINITY_LEAD.invokeServiceWithAuthTokenAndGetJSON(null, request, authToken);

        } catch (DBPApplicationException e) {
            throw new OnBoardingException(ErrorCodeEnum.ERR_73100);
        }

        return response;

    }

    /**
     * Attaches accountId to the party as an alternate identifier of type SalesForce. Returns the
     * party id on success. Returns null when the reply lacks success or any exception occurs, so
     * callers test for null rather than catching.
     */
    @Override
    public String updateSalesForceIdentifierInParty(String id, String accountId) {

        try {
            Map<String, Object> requestParams = new HashMap<String, Object>();
            requestParams.put("partyID", id);
            requestParams.put("identityType", "SalesForce");
            requestParams.put("identityNumber", accountId);
            JSONObject response = OnboardingServices.CREATE_ALTERNATE_IDENTIFIER.invokeServiceAndGetJSON(null, requestParams);
            if (!response.has("success")) {
                return null;
            }

        } catch (Exception e) {
            logger.error("Error in updateSalesForceIdentifierInParty" + e.toString());
            return null;
        }
        return id;

    }

    /**
     * Builds one id-equality clause per set element, joined with "or" in the set's insertion
     * order. For ids A, B and C the filter reads clauseA or clauseB or clauseC, with a trailing
     * space. An empty set yields an empty filter string, which is still passed on.
     */
    @Override
    public JSONObject getMultipledbxCustomer(LinkedHashSet<String> CustomerIds, String authToken) throws OnBoardingException, Exception {
        StringBuilder filterQuery = new StringBuilder();
        Iterator<String> it = CustomerIds.iterator();
        while (it.hasNext()) {
            filterQuery.append(DBUtilities.buildODataFilterQuery("id", "eq", it.next()) + " ");
            // "or " is appended only when another id follows, so the filter never ends with a
            // dangling operator.
            if ((CustomerIds.size() > 1) && it.hasNext()) {
                filterQuery.append("or ");
            }

        }
        JSONObject result = new JSONObject();
        // The backend delegate is fetched from the DBP factory on every call instead of being kept
        // in a field.
        DBXDBBackenddelegate dbxDBBackenddelegate = (DBXDBBackenddelegate) DBPAPIAbstractFactoryImpl.getBackendDelegate(DBXDBBackenddelegate.class);
        result = dbxDBBackenddelegate.getdbxCustomer(filterQuery.toString(), authToken);
        return result;
    }

    /**
     * Same or-joined construction, keyed on Customer_id. This delegate method takes the auth token
     * before the filter, the reverse of getdbxCustomer.
     */
    @Override
    public JSONObject getdbxBackendIdentifierForMultipleCustomerIds(LinkedHashSet<String> CustomerIds, String authToken) throws OnBoardingException, Exception {
        StringBuilder filterQuery = new StringBuilder();
        Iterator<String> it = CustomerIds.iterator();
        while (it.hasNext()) {
            filterQuery.append(DBUtilities.buildODataFilterQuery("Customer_id", "eq", it.next()) + " ");
            if ((CustomerIds.size() > 1) && it.hasNext()) {
                filterQuery.append("or ");
            }

        }
        JSONObject result = new JSONObject();
        DBXDBBackenddelegate dbxDBBackenddelegate = (DBXDBBackenddelegate) DBPAPIAbstractFactoryImpl.getBackendDelegate(DBXDBBackenddelegate.class);
        result = dbxDBBackenddelegate.getdbxBackendIdentifierByCustomerId(authToken, filterQuery.toString());
        return result;
    }

    /**
     * Builds the same id-based filter and calls the same delegate method as
     * getMultipledbxCustomer, so both return the same result for the same set.
     */
    @Override
    public JSONObject getdbxCustomersForMultipleCustomerIds(LinkedHashSet<String> CustomerIds, String authToken) throws OnBoardingException, Exception {
        StringBuilder filterQuery = new StringBuilder();
        Iterator<String> it = CustomerIds.iterator();
        while (it.hasNext()) {
            filterQuery.append(DBUtilities.buildODataFilterQuery("id", "eq", it.next()) + " ");
            if ((CustomerIds.size() > 1) && it.hasNext()) {
                filterQuery.append("or ");
            }

        }

        JSONObject result = new JSONObject();
        DBXDBBackenddelegate dbxDBBackenddelegate = (DBXDBBackenddelegate) DBPAPIAbstractFactoryImpl.getBackendDelegate(DBXDBBackenddelegate.class);
        result = dbxDBBackenddelegate.getdbxCustomer(filterQuery.toString(), authToken);
        return result;
    }

    /**
     * Passes the backend id as partyID to the pass-through GET_CORE_OR_PARTY_DETAILS call and
     * returns the parsed reply without checks.
     */
    @Override
    public JSONObject getParty(String backendId) throws OnBoardingException, Exception {

        Map<String, Object> requestParameters = new HashMap<String, Object>();
        requestParameters.put("partyID", backendId);
        JSONObject response = OnboardingServices.GET_CORE_OR_PARTY_DETAILS.invokePassthroughServiceAndGetJSON(null, requestParameters);
        return response;
    }

    /**
     * Called only from deleteCustomer, and only after the preference get has returned at least one
     * row.
     */
    private JSONObject hitDBXCustomerPreferenceDelete(String filterQuery, String authToken) throws Exception {

        Map<String, Object> requestParameters = new HashMap<String, Object>();
        requestParameters.put("$filter", filterQuery);

        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_customerpreference_delete")
                .withRequestParameters(requestParameters).withFabricAuthToken(authToken).build().getResponse();

        logger.debug("hitDBXCustomerPreferenceDelete Response " + response);
        return new JSONObject(response);
    }

    /**
     * Supplies the customerpreference array that deleteCustomer checks; a reply without that key
     * makes its getJSONArray throw.
     */
    private JSONObject hitDBXCustomerPreferenceGet(String filterQuery, String authToken) throws Exception {

        Map<String, Object> requestParameters = new HashMap<String, Object>();
        requestParameters.put("$filter", filterQuery);
        String response = DBPServiceExecutorBuilder.builder().withServiceId("DBXDBServices").withOperationId("dbxdb_customerpreference_get")
                .withRequestParameters(requestParameters).withFabricAuthToken(authToken).build().getResponse();
        logger.debug("hitDBXCustomerPreferenceDelete Response " + response);
        return new JSONObject(response);
    }
}
