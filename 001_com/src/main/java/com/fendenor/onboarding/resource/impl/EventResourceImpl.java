/*
 * Handles inbound event callbacks that carry JSON "body" and "context" request parameters, and
 * mirrors them into SalesForce and storage through business delegates obtained from
 * DBPAPIAbstractFactoryImpl. createSalesForceAccount builds an account payload from a lead event
 * and creates the account. It then writes the returned account id back to the lead record and to
 * the first application found for the party's digital profile id. updateSalesForceAccount pushes
 * party or lead address changes to an existing account. routeSalesForceEvents resolves an
 * application id and dispatches on eventType to private helpers that create or update
 * opportunities and tasks, while routeODMSEvents sends a welcome email when a digital profile id
 * is linked. Each public method reports its outcome through a Result, turning caught exceptions
 * into error parameters.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.BusinessDelegateFactory;
import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.InfinityAssistBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.MessagingBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.SalesForceBusinessDelegate;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.dto.EmailDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.model.Party;
import com.fendenor.onboarding.model.PartyAlternateIdenties;
import com.fendenor.onboarding.resource.api.EventResource;
import com.fendenor.onboarding.resource.api.OnBoardingApplicationResource;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.OnboardingServiceURLEnum;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state besides the static logger, and every call fetches its delegates from the
 * factory afresh, so calls pass no data to each other through this class.
 */
public class EventResourceImpl implements EventResource {

	/**
	 * Named after the EventResource interface rather than this class, so log output from every
	 * method here is filed under that interface's logger.
	 */
	private static final Logger logger = LogManager.getLogger(EventResource.class);

	/**
	 * Expects a body whose "entry" is a JSON array of entity items, and whose entityDefinitionCode
	 * equals the configured lead definition. Steps run in a fixed order: build the payload, create
	 * the account, record the account id on the lead, then find the party's first application and
	 * store the id there. A failure at any later step still leaves the account created. Every
	 * exception, including the one thrown for missing parameters, lands in the single catch and
	 * yields the generic failure message.
	 */
	@Override
	public Result createSalesForceAccount(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {

		Result result = new Result();
		try {
			// Both parameters are required even though the context is only validated. The
			// OnBoardingException thrown here is caught below like any other error, so the caller
			// sees the generic failure message rather than this error code.
			if (request.getParameter("body") == null || request.getParameter("context") == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_79208);
			}

			// Two configured codes are read: the onboarding code addresses application records,
			// and the lead code is compared with the event and addresses the lead record.
			String entityDefinitionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
			String leadEntityDefinitionCode = EnvironmentConfiguration.LEAD_ENTITY_DEFINITION.getValue(request);
			// parsed only to reject a malformed context
			new JSONObject(request.getParameter("context").toString());
			JSONObject body = new JSONObject(request.getParameter("body").toString());
			// optString gives an empty string when "entry" is missing, and building a JSONArray
			// from that throws, so a body without entry ends in the catch.
			JSONArray jsonArray = new JSONArray(body.optString("entry"));
			// Only records whether a SalesForce alternate identity was seen while walking the
			// items; it is never sent anywhere.
			JSONObject linkedIdentity = new JSONObject();
			JSONObject payloadObj = new JSONObject();

			// payloadObj is filled only for the lead entity definition. For any other code it
			// stays empty, and no account is created.
			if (body.optString("entityDefinitionCode").equals(leadEntityDefinitionCode)) {
				// get throws when "key" is absent, so a lead event without a key fails as a whole.
				payloadObj.put("leadId", body.get("key"));

				JSONArray AlternateIdentityArray = new JSONArray();
				// Items are visited in order, so when several items of one kind are present the
				// last one sets a field. Every array element must be a JSONObject.
				StreamSupport.stream(jsonArray.spliterator(), false).map(item -> (JSONObject) item).forEach((item) -> {

					if (item.optString("entityItemDefinitionName").equals("Lead")) {
						// Each item's "entry" is itself a JSON string and is parsed again here.
						// get on a missing field throws, so a Lead item lacking any of the three
						// names aborts the call.
						JSONObject entry = new JSONObject(item.optString("entry"));

						payloadObj.put("firstName", entry.get("firstName"));
						payloadObj.put("lastName", entry.get("lastName"));
						payloadObj.put("dateOfBirth", entry.get("dateOfBirth"));
					}

					if (item.optString("entityItemDefinitionName").equals("AlternateIdentity")) {

						JSONObject entry = new JSONObject(item.optString("entry"));
						JSONObject AlternateIdentity = new JSONObject();

						// The raw value is compared with a String, so a non-string identitySource
						// matches neither branch but is still copied into the array below.
						if (entry.get("identitySource").equals("SalesForce")) {
							linkedIdentity.put("identity", "SalesForce");
						}

						if (entry.get("identitySource").equals("Infinity")) {
							// This identity number becomes the digital profile id used later to
							// find the party's application. Without such an item, digitalProfileId
							// stays absent and the lookup below receives an empty string.
							payloadObj.put("digitalProfileId", entry.get("identityNumber"));
						}

						AlternateIdentity.put("identitySource", entry.get("identitySource"));
						AlternateIdentity.put("identityType", entry.get("identityType"));
						AlternateIdentity.put("identityNumber", entry.get("identityNumber"));
						AlternateIdentity.put("startDate", entry.get("startDate"));

						// Every AlternateIdentity item, whatever its source, is appended in visit
						// order with the same four fields.
						AlternateIdentityArray.put(AlternateIdentity);

					}

					if (item.optString("entityItemDefinitionName").equals("Role")) {

						JSONObject entry = new JSONObject(item.optString("entry"));
						payloadObj.put("roleType", entry.get("roleType"));

					}

					if (item.optString("entityItemDefinitionName").equals("Address")) {

						JSONObject entry = new JSONObject(item.optString("entry"));

						// Email and Mobile are separate checks on the same item, so an Address
						// item with any other communicationType adds nothing.
						if (entry.get("communicationType").equals("Email")) {
							payloadObj.put("electronicAddress", entry.get("electronicAddress"));
						}

						if (entry.get("communicationType").equals("Mobile")) {
							payloadObj.put("phoneNo", entry.get("phoneNo"));
							payloadObj.put("iddPrefixPhone", entry.get("iddPrefixPhone"));
						}

					}

				});

				// Even an empty array is attached, so the delegate always receives an
				// AlternateIdentity key for lead events.
				payloadObj.put("AlternateIdentity", AlternateIdentityArray);

				// Checked only after the whole walk, so a SalesForce identity anywhere in the
				// array ends the call as a success without creating an account.
				if (linkedIdentity.has("identity") && linkedIdentity.get("identity").equals("SalesForce")) {
					result.addParam("message", "Party is already linked to a salesforce account id");
					return CommonUtils.withSuccessParams(result);

				}

			}

			// leadId is only put in the lead branch, so this is the test for a non-lead event. It
			// returns error params rather than throwing.
			if (!payloadObj.has("leadId")) {
				result.addParam("message", "Event is not for a lead, no SalesForce account created");
				return CommonUtils.withErrorParams(result);
			}

			SalesForceBusinessDelegate salesForceBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(SalesForceBusinessDelegate.class);

			// The single returned account id is stored both on the lead record and on the
			// application.
			String sfdcAccountId = salesForceBusinessDelegate.createSalesForceAccount(payloadObj);

			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);

			// Addresses the lead by the lead definition code and the event's key. A null return
			// means the lead record was not updated.
			String updatSalesForceEventLeadID = storageBusinessDelegate.updateSalesForceEventLeadMSData(
					leadEntityDefinitionCode, payloadObj.getString("leadId"), sfdcAccountId);

			// This path returns the result carrying only the message, without the success or error
			// parameters that the other returns add through CommonUtils.
			if (updatSalesForceEventLeadID == null) {

				result.addParam("message", "Salesforce account created, unable to update in Lead ms");
				return result;
			}

			// Searches application records under the onboarding definition code by the captured
			// digital profile id; an empty id is passed through as is.
			JSONArray applications = storageBusinessDelegate
					.findApplicationsForPartyId(entityDefinitionCode, payloadObj.optString("digitalProfileId"));
			// optJSONObject(0) is null both for an empty array and for a first element that is not
			// an object, so either case counts as not found. Not finding the application is still
			// reported as success, because the account already exists.
			if (applications == null || (applications != null && applications.optJSONObject(0) == null)) {
				result.addParam("message",
						"SalesForce account created, unable to locate the application to update the account id");
				return CommonUtils.withSuccessParams(result);
			}

			// Only the first matching application is updated; any further matches are ignored.
			JSONObject application = applications.optJSONObject(0);
			String key = application.optString("key");
			// A blank key cannot address a record, so it gets the same not-found message.
			if (StringUtils.isBlank(key)) {
				result.addParam("message",
						"SalesForce account created, unable to locate the application to update the account id");
				return CommonUtils.withSuccessParams(result);
			}
			// parsed only to reject a malformed application entry
			new JSONObject(application.getString("entityItemEntry"));

			// Two fields go into the application's applicant metadata under its key: the new
			// account id, and the digital profile id, which is empty if none was captured.
			JSONObject payload = new JSONObject();
			payload.put("SFDCAccountId", sfdcAccountId);
			payload.put("DigitalProfileId", payloadObj.optString("digitalProfileId"));

			// The return value is not checked; only an exception here changes the outcome to the
			// failure message.
			storageBusinessDelegate.updateApplicantMetaData(entityDefinitionCode, key, payload, "");
			result.addParam("message", "Salesforce account created successfully");
			return CommonUtils.withSuccessParams(result);

		} catch (Exception exception) {
			// Logs the exception text and its first stack frame only.
			logger.error("Error in createSalesForceAccount : " + exception.toString() + "..."
					+ exception.getStackTrace()[0].toString());

			result.addParam("message", "Failed to create SalesForce account");
			return CommonUtils.withErrorParams(result);
		}

	}

	/**
	 * Runs one of two paths. When the input map has a non-empty partyEventData, Jackson
	 * deserializes it into a Party that is sent whole to the delegate, and the request parameters
	 * are never read. Otherwise the event body is used, and only the event named
	 * Address_Physical_Home does work: it finds the lead's stored SalesForce identity and updates
	 * that account with the address entry. Any other event name returns success without calling a
	 * delegate.
	 */
	@Override
	public Result updateSalesForceAccount(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			Map<String, String> inputParams = CommonUtils.getInputMap(inputArray);

			String partyEventData = inputParams.get("partyEventData");
			if (!StringUtils.isEmpty(partyEventData)) {
				ObjectMapper mapper = new ObjectMapper();
				Party party = mapper.readValue(partyEventData, Party.class);

				List<PartyAlternateIdenties> alternateIdentities = party.getAlternateIdentities();
				// A party whose alternateIdentities list is null skips this guard and is still
				// sent to SalesForce. Only a non-null list without a SalesForce-typed identity
				// stops the call, with a success message.
				if (alternateIdentities != null) {
					// Matches on identityType using null-safe StringUtils.equals, so entries with
					// a null type simply do not match.
					Optional<PartyAlternateIdenties> res = alternateIdentities.stream()
							.filter(alternateIdentity -> StringUtils.equals(alternateIdentity.getIdentityType(),
									"SalesForce"))
							.findAny();
					if (res.isPresent() == false) {
						result.addParam("message", "Party is not linked to a salesforce account id");
						return CommonUtils.withSuccessParams(result);
					}
				}

				SalesForceBusinessDelegate salesForceBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(SalesForceBusinessDelegate.class);

				String updateEventId = salesForceBusinessDelegate.updateSalesForceAccount(party);
				// A null or empty id from the delegate counts as failure and is raised as an
				// OnBoardingException, which the first catch turns into that error's result.
				if (StringUtils.isNotEmpty(updateEventId)) {
					result.addParam("message", "SFDC Account updated successfully");
					return CommonUtils.withSuccessParams(result);
				} else {
					throw new OnBoardingException(ErrorCodeEnum.ERR_79207);
				}
			}

			// Reached only when partyEventData is empty or missing.
			if (request.getParameter("context") == null || request.getParameter("body") == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73101);
			}

			JSONObject context = new JSONObject(request.getParameter("context").toString());
			JSONObject body = new JSONObject(request.getParameter("body").toString());

			// has is checked first because get would throw a JSONException. That exception would
			// fall into the generic catch and lose this error code.
			if (!body.has("entry")) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73024);
			}

			// Calling toString on the value re-serializes the entry whether it arrived as an
			// object or as a JSON string, so both forms parse here.
			JSONObject eventPayloadEntry = new JSONObject(body.get("entry").toString());

			String salesforceIdentityEntry = null;
			String eventType = body.optString("eventType");
			String eventName = body.optString("name");

			// eventType is not used for routing but must still be present; an empty value in
			// either field rejects the event.
			if (StringUtils.isAnyEmpty(eventType, eventName)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73101);
			}

			// Only one event name is handled. After it, control falls through to the default break
			// and then to the shared success return.
			switch (eventName) {
			case "Address_Physical_Home": {
				// For lead events, the context's applicationId holds the lead id.
				String leadId = context.optString("applicationId");
				if (StringUtils.isEmpty(leadId)) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_73025);
				}
				String leadEntityDefinitionCode = EnvironmentConfiguration.LEAD_ENTITY_DEFINITION
						.getValue(request);
				if (StringUtils.isEmpty(leadEntityDefinitionCode)) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_73026);
				}
				
				StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(StorageBusinessDelegate.class);
				// Reads the lead's AlternateIdentity_SalesForce section. The response is used
				// without a null test, so a null return ends in the generic catch.
				JSONObject salesforceIdentityRes = storageBusinessDelegate.getSectionByType(leadEntityDefinitionCode,
						leadId, "AlternateIdentity_SalesForce", "JSON");

				// Three cases end in the not-linked success message: no entityItems key, an empty
				// array, or an entry without identityNumber. An empty array leaves
				// salesforceIdentityEntry null, which is parsed as "{}" and so has no
				// identityNumber.
				if (salesforceIdentityRes.has("entityItems")) {
					JSONArray entityItemArray = salesforceIdentityRes.getJSONArray("entityItems");
					if (entityItemArray.length() != 0) {
						// Only the first stored item is used, and the cast throws
						// ClassCastException if that element is not an object.
						JSONObject responseObj2 = (JSONObject) entityItemArray.get(0);
						salesforceIdentityEntry = responseObj2.getString("entry");
					}
					JSONObject leadSFDCIdentityEntry = new JSONObject(
							salesforceIdentityEntry == null ? "{}" : salesforceIdentityEntry);

					String SalesForceAccountId = leadSFDCIdentityEntry.optString("identityNumber");
					if (StringUtils.isEmpty(SalesForceAccountId)) {
						result.addParam("message", "Lead is not linked to any salesforce account");
						return CommonUtils.withSuccessParams(result);
					}

					SalesForceBusinessDelegate salesForceBusinessDelegate = DBPAPIAbstractFactoryImpl
							.getBusinessDelegate(SalesForceBusinessDelegate.class);
					// The address entry from the event is sent unchanged, together with the stored
					// account id.
					String updateEventId = salesForceBusinessDelegate
							.updateSalesForceAccountwithLeadAddress(eventPayloadEntry, SalesForceAccountId);
					if (StringUtils.isNotEmpty(updateEventId)) {
						result.addParam("message", "SFDC Account updated successfully");
					} else {
						throw new OnBoardingException(ErrorCodeEnum.ERR_79207);
					}
				} else {
					result.addParam("message", "Lead is not linked to any salesforce account");
					return CommonUtils.withSuccessParams(result);
				}

			}

			default:
				break;
			}
			return CommonUtils.withSuccessParams(result);

		} catch (OnBoardingException onBoardingException) {
			String errorMsg = "Error in EventResourceImpl : updateSalesForceAccount : "
					+ onBoardingException.getStackTrace()[0].toString();
			logger.debug(errorMsg);
			return onBoardingException.updateResultObject(result);

		} catch (Exception e) {
			// Every other exception, including JSON parse and Jackson mapping failures, gives
			// error params with no message and no log line.
			return CommonUtils.withErrorParams(result);
		}
	}

	/**
	 * Resolves the application id, loads that application's stored details once, picks the entity
	 * item named by the event, then branches on eventType. Opportunity cases read the
	 * OpportunityId either from the event's item or from the MetaData item; task cases require an
	 * OpportunityId on the item and the payload's id. Several early exits return the result
	 * without CommonUtils params, while breaks reach the shared success return. Failures that
	 * throw OnBoardingException first put their Message on the same result that updateResultObject
	 * then receives.
	 */
	@Override
	public Result routeSalesForceEvents(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			if (request.getParameter("body") == null || request.getParameter("context") == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73101);
			}
			// Fetched before any parsing because later steps and createOpportunity read stored
			// items through it.
			OnBoardingApplicationResource onboardingResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl
					.getInstance().getFactoryInstance(ResourceFactory.class))
					.getResource(OnBoardingApplicationResource.class);
			String applicationId = null;
			JSONObject contextJson = new JSONObject(request.getParameter("context").toString());
			JSONObject payload = new JSONObject(request.getParameter("body").toString());
			String eventType = payload.optString("eventType");
			String requestId = null;
			applicationId = contextJson.optString("applicationId");
			// A TASK_STARTED event carrying a requestId but no applicationId is acknowledged and
			// ignored. Other event types in that shape go on to the deal lookup below.
			if (StringUtils.isEmpty(applicationId) && !StringUtils.isEmpty(contextJson.optString("requestId"))
					&& eventType.equalsIgnoreCase("TASK_STARTED")) {
				result.addParam("Message", "Task updation not required");
				result = CommonUtils.withSuccessParams(result);
				return result;
			}
			if (StringUtils.isEmpty(applicationId)) {
				requestId = contextJson.optString("requestId");
				if (StringUtils.isEmpty(requestId)) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_73101);
				}
				// With no applicationId, the requestId names a deal, and that deal's
				// externalReferenceId is taken as the application id. For example, a deal whose
				// externalReferenceId is X routes the event to application X.
				InfinityAssistBusinessDelegate infinityAssistBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(InfinityAssistBusinessDelegate.class);

				JSONObject res = infinityAssistBusinessDelegate.getDeal(requestId);
				String externalReferenceId = res.optString("externalReferenceId");
				if (StringUtils.isBlank(externalReferenceId)) {
					throw new OnBoardingException(ErrorCodeEnum.ERR_79307);
				} else {
					applicationId = externalReferenceId;
				}
			}
			String entityItemDefinitionName = payload.optString("entityItemDefinitionName");
			String entityDefinitionCode = payload.optString("entityDefinitionCode");
			String name = payload.optString("name");

			// entityItemDefinitionName and name may be empty; only these three values are
			// required.
			if (StringUtils.isAnyBlank(entityDefinitionCode, applicationId, eventType)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73101);
			}
			// applicationDetails is reused by every later getEntityItemEntry call, so the stored
			// data is read only once per event.
			JSONArray applicationDetails = onboardingResource.fetchODMSDetails(entityDefinitionCode, applicationId);
			JSONObject entityItemEntry = onboardingResource.getEntityItemEntry(entityItemDefinitionName,
					applicationDetails, name);
			// The chosen item's entry is a JSON string. When the item has none, optString gives an
			// empty string and this constructor throws, sending the event to the generic catch.
			JSONObject entry = new JSONObject(entityItemEntry.optString("entry"));

			String pamTaskId = null;
			JSONObject metaDataEntry = new JSONObject();
			switch (eventType) {
			// Creation is refused when MetaData already holds an OpportunityId, so a repeated
			// event does not create a second opportunity. That refusal returns error params rather
			// than throwing.
			case "CREATE_OPPORTUNITY":
				metaDataEntry = new JSONObject(onboardingResource
						.getEntityItemEntry("MetaData", applicationDetails, "MetaData").optString("entry"));
				if (!StringUtils.isBlank(metaDataEntry.optString("OpportunityId"))) {
					result.addStringParam("Message", "Opportunity " + metaDataEntry.optString("OpportunityId")
							+ " is already linked to application : " + applicationId);
					return CommonUtils.withErrorParams(result);
				}
				String sfdcOpportunityId = createOpportunity(applicationId, entry, metaDataEntry, applicationDetails);
				if (StringUtils.isNotBlank(sfdcOpportunityId)) {
					// The new id is written to MetaData right after creation. If that write fails,
					// updateOpportunityIdInOdms raises ERR_75104 and the created opportunity's id
					// is not stored.
					updateOpportunityIdInOdms(entityDefinitionCode, applicationId, sfdcOpportunityId);
					result.addStringParam("Message", "Opportunity created " + sfdcOpportunityId);
				} else {
					result.addStringParam("Message", "Opportunity creation failed for application : " + applicationId);
					throw new OnBoardingException(ErrorCodeEnum.ERR_79201);
				}
				break;

			// Four event types share one update that sends the item's Status as ApplicationStatus.
			// Unlike the MetaData-based cases, the OpportunityId here is read from the event's own
			// item.
			case "APPLICATION_SUBMITTED":
			case "APPLICATION_MANUAL_DECISION":
			case "APPLICATION_WITHDRAWN":
			case "LENDING_APPLICATION_SUBMITTED":
				String applicationStatus = entry.optString("Status");
				String sfdcOpportunityId1 = entry.optString("OpportunityId");
				if (StringUtils.isBlank(sfdcOpportunityId1)) {
					result.addStringParam("Message",
							"Opportunity is not created for this application " + applicationId);
					// Returned without success params, so the caller sees only the message.
					return result;
				}
				String updateOpportunityId = updateOpportunityStatus(sfdcOpportunityId1, applicationStatus,
						"ApplicationDecision");
				if (!StringUtils.isBlank(updateOpportunityId)) {
					result.addStringParam("Message", "Opportunity Status updated successfully: " + applicationId);
					return result;
				}
				result.addStringParam("Message", "Opportunity Status update failed for application : " + applicationId);
				throw new OnBoardingException(ErrorCodeEnum.ERR_79204);

			// There is no blank-id guard here: an empty OpportunityId is passed to the delegate,
			// and a blank returned id raises ERR_79204.
			case "APPLICATION_COMPLETED":
				String applicationStage = entry.optString("ApplicationStage");
				String sfdcOpportunityId2 = entry.optString("OpportunityId");
				String updateEventId = updateOpportunityStage(sfdcOpportunityId2, applicationStage,
						"ApplicationStage");
				if (!StringUtils.isBlank(updateEventId)) {
					result.addStringParam("Message", "Application Stage updated in Opportunity " + sfdcOpportunityId2);
				} else {
					result.addStringParam("Message", "Failed to update Application Stage in Opportunity" + applicationId);
					throw new OnBoardingException(ErrorCodeEnum.ERR_79204);
				}
				break;

			// Reads MetaData for the opportunity id and ProductSelection for the products.
			// updateProductsInSalesForce returns an empty string when there are no products, which
			// lands on the failure path.
			case "ENTITY_ITEM_UPDATED_ProductSelection":
				metaDataEntry = new JSONObject(onboardingResource
						.getEntityItemEntry("MetaData", applicationDetails, "MetaData").optString("entry"));
				JSONObject productSelectionEntry = new JSONObject(onboardingResource
						.getEntityItemEntry("ProductSelection", applicationDetails, "ProductSelection").optString("entry"));
				String sfdcOpportunityId4 = metaDataEntry.optString("OpportunityId");
				if (StringUtils.isBlank(sfdcOpportunityId4)) {
					result.addStringParam("Message",
							"Opportunity is not created for this application " + applicationId);
					return result;
				}
				String updateOppId = updateProductsInSalesForce(productSelectionEntry, sfdcOpportunityId4, "Products");
				if (!StringUtils.isBlank(updateOppId)) {
					result.addStringParam("Message", "Products updated in Opportunity " + sfdcOpportunityId4);
					return result;
				}
				result.addStringParam("Message", "Failed to update Products in Opportunity " + sfdcOpportunityId4);
				throw new OnBoardingException(ErrorCodeEnum.ERR_79204);
				
			// Links a co-applicant's account to the application's opportunity. The account id and
			// Type come from the event's item, and the opportunity id comes from MetaData.
			case "UPDATE_COAPPLICANT_OPPORTUNITY":
				metaDataEntry = new JSONObject(onboardingResource
						.getEntityItemEntry("MetaData", applicationDetails, "MetaData").optString("entry"));
				String sfdcOpportunityId5 = metaDataEntry.optString("OpportunityId");
				if (StringUtils.isBlank(sfdcOpportunityId5)) {
					result.addStringParam("Message",
							"Opportunity is not created for this application " + applicationId);
					return result;
				}
				String CoApplicantType = entry.optString("Type");
				String CoApplicantSFDCAccountId = entry.optString("SFDCAccountId");
				if (StringUtils.isBlank(CoApplicantSFDCAccountId)) {
					result.addStringParam("Message",
							"Account is not created for CoApplicant" + applicationId);
					return result;
				}
				SalesForceBusinessDelegate salesForceBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(SalesForceBusinessDelegate.class);
				String CoApplicantId = salesForceBusinessDelegate.updateCoApplicantInOpportunity
						(sfdcOpportunityId5, CoApplicantSFDCAccountId, CoApplicantType);
				if (StringUtils.isBlank(CoApplicantId)) {
					result.addStringParam("Message", "Failed to update CoApplicant in Opportunity");
					throw new OnBoardingException(ErrorCodeEnum.ERR_79215);
				}
				result.addStringParam("Message", "CoApplicant Successfully updated in Opportunity");
				break;
				
			// Skipping with break still reaches the shared success return, so a missing
			// OpportunityId or applicantMetaDataName is not treated as an error.
			case "TASK_ACTIVATED":
				if (StringUtils.isBlank(entry.optString("OpportunityId"))) {
					result.addParam("Message", "No task created as environment is not integrated to SFDC");
					break;
				}

				if (StringUtils.isBlank(entry.optString("applicantMetaDataName"))) {
					result.addParam("Message", "No task created as environment is not integrated to SFDC");
					break;
				}

				// get throws a JSONException when id is absent, and the generic catch reports it.
				// String.valueOf turns a JSON null into the text "null", so this emptiness test
				// only catches an empty-string id.
				pamTaskId = String.valueOf(payload.get("id"));
				if(StringUtils.isEmpty(pamTaskId)) {
					result.addParam("Message", "No PAM task id found");
					break;
				}
				// A new task always starts with the status Not started.
				String taskId = createTask(entry,payload,pamTaskId, "Not started");
				if (StringUtils.isNotBlank(taskId)) {
					result.addParam("Message", "SFDC Task created succesfully : " + taskId);
				} else {
					result.addParam("Message", "SFDC Task creation failed for application " + applicationId);
					throw new OnBoardingException(ErrorCodeEnum.ERR_79202);
				}
				break;

			// The task update cases differ only in the status string sent: Claimed, Started,
			// Completed, or Obsolete for a skipped task. Unlike TASK_ACTIVATED, they do not
			// require applicantMetaDataName.
			case "TASK_CLAIMED":
				if (StringUtils.isBlank(entry.optString("OpportunityId"))) {
					result.addParam("Message", "No task created as environment is not integrated to SFDC");
					break;
				}
				pamTaskId = String.valueOf(payload.get("id"));
				if(StringUtils.isEmpty(pamTaskId)) {
					result.addParam("Message", "No PAM task id found");
					break;
				}
				boolean isTaskClaimed = updateTaskStatus(pamTaskId, payload, entry, "Claimed");
				if (isTaskClaimed) {
					result.addParam("Message", "Sales Force task updated successfully " + pamTaskId);
				} else {
					result.addParam("Message", "Sales Force task update failed " + applicationId);
					throw new OnBoardingException(ErrorCodeEnum.ERR_79206);
				}
				break;

			// Reaches here only with an applicationId from the context. The check near the top
			// returns for requestId-only events, and the lookup throws when both ids are empty.
			case "TASK_STARTED":
				if (StringUtils.isBlank(entry.optString("OpportunityId"))) {
					result.addParam("Message", "No task created as environment is not integrated to SFDC");
					break;
				}
				pamTaskId = String.valueOf(payload.get("id"));
				if(StringUtils.isEmpty(pamTaskId)) {
					result.addParam("Message", "No PAM task id found");
					break;
				}
				boolean isTaskStarted = updateTaskStatus(pamTaskId, payload,entry, "Started");
				if (isTaskStarted) {
					result.addParam("Message", "Sales Force task updated successfully " + pamTaskId);
				} else {
					result.addParam("Message", "Sales Force task update failed " + applicationId);
					throw new OnBoardingException(ErrorCodeEnum.ERR_79206);
				}
				break;

			case "TASK_COMPLETED":
				if (StringUtils.isBlank(entry.optString("OpportunityId"))) {
					result.addParam("Message", "No task created as environment is not integrated to SFDC");
					break;
				}
				pamTaskId = String.valueOf(payload.get("id"));
				if(StringUtils.isEmpty(pamTaskId)) {
					result.addParam("Message", "No PAM task id found");
					break;
				}
				boolean isTaskCompleted = updateTaskStatus(pamTaskId, payload, entry,"Completed");
				if (isTaskCompleted) {
					result.addParam("Message", "Sales Force task updated successfully " + pamTaskId);
				} else {
					result.addParam("Message", "Sales Force task update failed " + applicationId);
					throw new OnBoardingException(ErrorCodeEnum.ERR_79206);
				}
				break;

			// A skipped task is sent with the status Obsolete.
			case "TASK_SKIPPED":
				if (StringUtils.isBlank(entry.optString("OpportunityId"))) {
					result.addParam("Message", "No task created as environment is not integrated to SFDC");
					break;
				}
				pamTaskId = String.valueOf(payload.get("id"));
				if(StringUtils.isEmpty(pamTaskId)) {
					result.addParam("Message", "No PAM task id found");
					break;
				}
				boolean isTaskSkipped = updateTaskStatus(pamTaskId, payload, entry,"Obsolete");
				if (isTaskSkipped) {
					result.addParam("Message", "Sales Force task updated successfully " + pamTaskId);
				} else {
 					result.addParam("Message", "Sales Force task update failed " + applicationId);
					throw new OnBoardingException(ErrorCodeEnum.ERR_79206);
				}
				break;

			default:
				break;
			}
			// Each break path adds the resolved applicationId, which for requestId events is the
			// deal's external reference.
			result.addStringParam("applicationId", applicationId);
			result = CommonUtils.withSuccessParams(result);
			return result;
		} catch (OnBoardingException onBoardingException) {
			String errorMsg = "Error in EventResourceImpl : routeSalesForceEvents : "
					+ onBoardingException.getStackTrace()[0].toString();
			logger.debug(errorMsg);
			return onBoardingException.updateResultObject(result);

		} catch (Exception e) {
			String errorMsg = "Error in EventResourceImpl : routeSalesForceEvents : " + e.getStackTrace()[0].toString();
			logger.debug(errorMsg);
			// Echoes the raw context string back in the result, along with a fixed failure
			// message.
			result.addStringParam("context", request.getParameter("context").toString());
			result.addStringParam("Message", "Failed to create/update opportunity");
			return CommonUtils.withErrorParams(result);
		}
	}

	/**
	 * Sends a single-field update setting ApplicationStage, with entity passed through unchanged
	 * to the delegate. Returns the delegate's id; a blank id is read as failure by the caller.
	 */
	private String updateOpportunityStage(String sfdcOpportunityId, String applicationStage, String entity) throws OnBoardingException, Exception {
		JSONObject payloadObj = new JSONObject();
		payloadObj.put("ApplicationStage", applicationStage);
		SalesForceBusinessDelegate salesForceBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(SalesForceBusinessDelegate.class);
		String updateEventId = salesForceBusinessDelegate.updateSalesForceOpportunity(payloadObj,
				sfdcOpportunityId,entity);
		return updateEventId;
	}

	/**
	 * Same shape as updateOpportunityStage, but the one field sent is ApplicationStatus.
	 */
	private String updateOpportunityStatus(String sfdcOpportunityId, String applicationStatus, String Entity) throws OnBoardingException, Exception {
		JSONObject updateOpportunityPayload = new JSONObject();
		updateOpportunityPayload.put("ApplicationStatus", applicationStatus);
		SalesForceBusinessDelegate salesForceBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(SalesForceBusinessDelegate.class);
		String updateEventId = salesForceBusinessDelegate.updateSalesForceOpportunity(updateOpportunityPayload,
				sfdcOpportunityId,Entity);
		return updateEventId;
	}

	/**
	 * Only the first element of Products is sent, mapped to six custom fields: the product name,
	 * the line and group display names, and the three Ref values as ids. With no Products key or
	 * an empty array, nothing is sent and an empty string comes back, which callers treat as
	 * failure.
	 */
	private String updateProductsInSalesForce(JSONObject productSelectionEntry, String OpportunityId, String Entity) throws OnBoardingException, Exception {
		if(productSelectionEntry.has("Products") &&
				productSelectionEntry.getJSONArray("Products").length()>0 ) {
			JSONObject updateOpportunityProductPayload = new JSONObject();
			updateOpportunityProductPayload.put("ProductName__c", productSelectionEntry.getJSONArray("Products").getJSONObject(0).optString("ProductName"));
			updateOpportunityProductPayload.put("ProductLineName__c", productSelectionEntry.getJSONArray("Products").getJSONObject(0).optString("ProductLineDisplayName"));
			updateOpportunityProductPayload.put("ProductGroupName__c", productSelectionEntry.getJSONArray("Products").getJSONObject(0).optString("ProductGroupDisplayName"));

			updateOpportunityProductPayload.put("ProductId__c", productSelectionEntry.getJSONArray("Products").getJSONObject(0).optString("ProductRef"));
			updateOpportunityProductPayload.put("ProductLineId__c", productSelectionEntry.getJSONArray("Products").getJSONObject(0).optString("ProductLineRef"));
			updateOpportunityProductPayload.put("ProductGroupId__c", productSelectionEntry.getJSONArray("Products").getJSONObject(0).optString("ProductGroupRef"));
			SalesForceBusinessDelegate salesForceBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(SalesForceBusinessDelegate.class);
			String updateEventId = salesForceBusinessDelegate.updateSalesForceOpportunity(updateOpportunityProductPayload,
					OpportunityId,Entity);
			return updateEventId;
		}
		return "";
	}

	/**
	 * Writes OpportunityId into the application's MetaData. Any exception is logged at debug and
	 * replaced by OnBoardingException ERR_75104, so the caller's first catch reports it through
	 * updateResultObject.
	 */
	private void updateOpportunityIdInOdms(String entityDefinitionCode, String applicationId,
			String sfdcOpportunityId) throws DBPApplicationException, Exception {
		try {
			StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(StorageBusinessDelegate.class);
			JSONObject payload = new JSONObject();
			payload.put("OpportunityId", sfdcOpportunityId);

			storageBusinessDelegate.updateMetaData(entityDefinitionCode, applicationId, payload, "");

		} catch (Exception e) {
			String errorMsg = "Error in EventResourceImpl : updateOpportunityIdInOdms : "
					+ e.getStackTrace()[0].toString();
			logger.debug(errorMsg);
			throw new OnBoardingException(ErrorCodeEnum.ERR_75104);
		}
	}

	/**
	 * Builds the opportunity from three sources. The event's item supplies DigitalProfileId,
	 * SFDCAccountId and IsExistingCustomer; the item named PersonalInfo_ plus that id supplies the
	 * names; MetaData supplies StartDate and Status.
	 */
	private String createOpportunity(String applicationId, JSONObject entry, JSONObject metaDataEntry,
			JSONArray applicationDetails) throws OnBoardingException, Exception {
		OnBoardingApplicationResource onboardingResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl.getInstance()
				.getFactoryInstance(ResourceFactory.class)).getResource(OnBoardingApplicationResource.class);

		String digitalProfileId = entry.optString("DigitalProfileId");
		JSONObject personalInfoEntry = new JSONObject(onboardingResource
				.getEntityItemEntry("PersonalInfo", applicationDetails, "PersonalInfo_" + digitalProfileId)
				.optString("entry"));

		// JsonPath with default settings throws when FirstName or LastName is missing, so
		// incomplete personal info aborts creation. A name present with a null value yields the
		// text "null" in the opportunity Name.
		String firstName = JsonPath.parse(personalInfoEntry.toString()).read("FirstName", new Predicate[0]);
		String lastName = JsonPath.parse(personalInfoEntry.toString()).read("LastName", new Predicate[0]);

		String accountId = entry.optString("SFDCAccountId");
		String accountType = null;
		// Only a case-insensitive Yes gives Existing Business; No, blank or a missing value all
		// give New Business.
		if (entry.optString("IsExistingCustomer").equalsIgnoreCase("Yes")) {
			accountType = "Existing Business";
		} else {
			accountType = "New Business";
		}
		// StartDate must be an ISO yyyy-MM-dd date; it is moved one year ahead, and a leap-day
		// start becomes the last day of February. A blank or differently formatted StartDate
		// throws DateTimeParseException.
		String closeDate = LocalDate.parse(metaDataEntry.optString("StartDate")).plusYears(1).toString();
		JSONObject payloadObj = new JSONObject();
		payloadObj.put("AccountId", accountId);
		payloadObj.put("Name", firstName + " " + lastName);
		payloadObj.put("Type", accountType);
		payloadObj.put("CloseDate", closeDate);
		payloadObj.put("ApplicationId", applicationId);
		payloadObj.put("ApplicationStatus", metaDataEntry.optString("Status"));
		SalesForceBusinessDelegate salesForceBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(SalesForceBusinessDelegate.class);
		return salesForceBusinessDelegate.createSalesForceOpportunity(payloadObj);

	}

	/**
	 * Builds the task update keyed by the event's task id, linking it to the opportunity through
	 * WhatId and copying the event subject. Returns true only when the delegate gives back a
	 * non-blank id.
	 */
	private boolean updateTaskStatus(String taskId, JSONObject eventPayload, JSONObject entry,String taskStatus)
			throws OnBoardingException, Exception {
		JSONObject payloadObj = new JSONObject();

		payloadObj.put("WhatId", entry.optString("OpportunityId"));
		payloadObj.put("Subject", eventPayload.optString("subject"));
		payloadObj.put("TaskId", taskId);
		payloadObj.put("Status", taskStatus);

		SalesForceBusinessDelegate salesForceBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(SalesForceBusinessDelegate.class);
		String updateEventId = salesForceBusinessDelegate.updateTask(payloadObj);

		if (!StringUtils.isBlank(updateEventId)) {
			return true;
		}
		return false;
	}

	/**
	 * Sends the same fields as updateTaskStatus plus Priority High. Returns the delegate's id as
	 * is; a blank id is read as failure by the caller.
	 */
	private String createTask(JSONObject entry,JSONObject eventPayload,String TaskId, String taskStatus) throws OnBoardingException, Exception {
		JSONObject payloadObj = new JSONObject();
		payloadObj.put("WhatId", entry.optString("OpportunityId"));
		payloadObj.put("Subject", eventPayload.optString("subject"));
		payloadObj.put("TaskId", TaskId);
		payloadObj.put("Status",  taskStatus);
		payloadObj.put("Priority", "High");

		SalesForceBusinessDelegate salesForceBusinessDelegate = DBPAPIAbstractFactoryImpl
				.getBusinessDelegate(SalesForceBusinessDelegate.class);
		return salesForceBusinessDelegate.createSalesForceTask(payloadObj);

	}

	/**
	 * Requires the context's applicationId and the body's entityDefinitionCode and eventType. Only
	 * DIGITAL_PROFILE_ID_LINKED does work; every other event type just returns success with the
	 * applicationId.
	 */
	@Override
	public Result routeODMSEvents(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) {
		Result result = new Result();
		try {
			if (request.getParameter("body") == null || request.getParameter("context") == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73101);
			}
			JSONObject contextJson = new JSONObject(request.getParameter("context").toString());
			JSONObject payload = new JSONObject(request.getParameter("body").toString());
			String applicationId = contextJson.optString("applicationId");
			String entityDefinitionCode = payload.optString("entityDefinitionCode");
			String eventType = payload.optString("eventType");
			if (StringUtils.isAnyBlank(entityDefinitionCode, applicationId, eventType)) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73101);
			}

			switch (eventType) {
			case "DIGITAL_PROFILE_ID_LINKED":
				
				JSONObject storageResponse = new JSONObject();
				StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(StorageBusinessDelegate.class);
				// getString throws when MetaData has no PrimaryApplicant.
				JSONObject metadata = storageBusinessDelegate.getSection(entityDefinitionCode, applicationId, "MetaData");
				// PrimaryApplicant is split on underscores and the second token is taken as the
				// digital profile id. For example, A_123 gives 123, which then names the
				// PersonalInfo_123 section. A value without an underscore throws
				// ArrayIndexOutOfBoundsException into the generic catch, and with more underscores
				// only the text between the first and second one is kept.
				String[] tokens = metadata.getString("PrimaryApplicant").split("_");
				String digitalProfileId = tokens[1];
				storageResponse = storageBusinessDelegate.getSection(entityDefinitionCode, applicationId, "PersonalInfo_"+digitalProfileId);		
				// StartDate is copied from MetaData into the personal info object because
				// populateEmailDTO reads every field from that one object.
				storageResponse.put("StartDate", metadata.optString("StartDate"));
				EmailDTO requestPayload = populateEmailDTO(request, storageResponse, applicationId);
				
				MessagingBusinessDelegate messagingBusinessDelegate = ((BusinessDelegateFactory) DBPAPIAbstractFactoryImpl.getInstance().getFactoryInstance(BusinessDelegateFactory.class))
						.getBusinessDelegate(MessagingBusinessDelegate.class);
				// The outcome of the send is not inspected; only an exception changes the result.
				messagingBusinessDelegate.sendWelcomeEmail(requestPayload, request);
				
				break;

			default:
				break;

			}

			result.addStringParam("applicationId", applicationId);
			result = CommonUtils.withSuccessParams(result);
			return result;
		} catch (OnBoardingException onBoardingException) {
			String errorMsg = "Error in EventResourceImpl : routeODMSEvents : "
					+ onBoardingException.getStackTrace()[0].toString();
			logger.debug(errorMsg);
			return onBoardingException.updateResultObject(result);

		} catch (Exception e) {
			// Unlike routeSalesForceEvents, no Message is added here, only the context and the
			// error params.
			String errorMsg = "Error in EventResourceImpl : routeODMSEvents : " + e.getStackTrace()[0].toString();
			logger.debug(errorMsg);
			result.addStringParam("context", request.getParameter("context").toString());
			return CommonUtils.withErrorParams(result);
		}
	}

	/**
	 * Builds the welcome email data from one object holding FirstName, LastName, Email and
	 * StartDate, and get throws when any of them is missing. When the formatter returns a blank
	 * date, the raw StartDate is used instead. The base URL and the encryption key are read from
	 * configuration through the request.
	 */
	protected EmailDTO populateEmailDTO(DataControllerRequest request, JSONObject storageResponse,
			String applicationId) {
		String formattedDate = CommonUtils
				.getEmailTemplateDateFormat(storageResponse.get("StartDate").toString());
		EmailDTO emailDTO = new EmailDTO();
		emailDTO.setFirstName(storageResponse.get("FirstName").toString());
		emailDTO.setLastName(storageResponse.get("LastName").toString());
		emailDTO.setApplicantEmail(storageResponse.get("Email").toString());
		emailDTO.setStartDate(
				StringUtils.isNotBlank(formattedDate) ? formattedDate : storageResponse.get("StartDate").toString());
		emailDTO.setApplicationId(applicationId);
		emailDTO.setBaseUrl(OnboardingServiceURLEnum.APP_URL.getServiceURL(request));
		emailDTO.setEncryptionKey(EnvironmentConfiguration.ENCRYPTION_KEY.getValue(request));
		return emailDTO;
	}

}
