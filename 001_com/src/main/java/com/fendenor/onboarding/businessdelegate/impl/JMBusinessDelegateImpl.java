/*
 * Reads and rewrites onboarding applications that a remote form service keeps as one JSON tree,
 * reached through JMBackendDelegate with a session holding form code, tracking id, save challenge
 * answer, request key and JSESSIONID. Most update methods follow the same path. getJMApplication
 * fetches and checks the whole tree, the method edits one branch (an applicant section,
 * ProductSelection, Funding or FundingApplication), and updateJMApplication sends the complete
 * tree back, so every write is a full read-modify-write round trip. DTO values reach the tree
 * through updateSectionData, which renames bean properties with jsonDtoMapping and overwrites
 * same-named leaves. Failures surface as OnBoardingException carrying a per-operation error code,
 * while an OnBoardingException raised further down passes through with its own code.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.api.DBPDTO;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.fendenor.jm.backenddelegate.api.JMBackendDelegate;
import com.fendenor.onboarding.businessdelegate.api.JMBusinessDelegate;
import com.fendenor.onboarding.dto.AddressInfoDTO;
import com.fendenor.onboarding.dto.ApplicationDTO;
import com.fendenor.onboarding.dto.FundingDTO;
import com.fendenor.onboarding.dto.IDVDTO;
import com.fendenor.onboarding.dto.IdentityInfoDTO;
import com.fendenor.onboarding.dto.JMSessionDTO;
import com.fendenor.onboarding.dto.PartyDTO;
import com.fendenor.onboarding.dto.PersonalInfoDTO;
import com.fendenor.onboarding.dto.ProductSelectionDTO;
import com.fendenor.onboarding.dto.WorkspaceDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no session state of its own: every call gets its session from the JMSessionDTO argument.
 * The only instance data is the name map built by the constructor.
 */
public class JMBusinessDelegateImpl implements JMBusinessDelegate {

	/**
	 * Maps bean property names, as JSONObject's bean constructor derives them from getters, to
	 * element names in the form tree; for example mobileCountryCode becomes CountryCode and
	 * dateOfBirth becomes DoB. A property with no entry is looked up as null, so its value is
	 * stored under a null key and never matches any tree key.
	 */
	public HashMap<String, String> jsonDtoMapping = new HashMap<String, String>();
	
	private static final Logger logger = LogManager.getLogger(JMBusinessDelegateImpl.class);
	/**
	 * Fills the name map once per instance and updateSectionData depends on it. A new DTO property
	 * only reaches the form if it gets an entry here whose value matches the tree element name
	 * exactly, case included.
	 */
	public JMBusinessDelegateImpl() {
		jsonDtoMapping.put("id", "ID");
		jsonDtoMapping.put("status", "Status");
		jsonDtoMapping.put("applicationType", "ApplicationType");
		jsonDtoMapping.put("eligibilityCriteria", "EligibilityCriteria");
		jsonDtoMapping.put("tncFlag", "TnCFlag");
		jsonDtoMapping.put("lastSection", "LastSection");
		jsonDtoMapping.put("coapplicantCount", "CoApplicantCount");
		jsonDtoMapping.put("lastSectionApplicantType", "LastSectionApplicantType");
		jsonDtoMapping.put("productID", "ProductID");
		jsonDtoMapping.put("startDate", "StartDate");
		jsonDtoMapping.put("isConsentFlag", "IsConsentAccepted");
		jsonDtoMapping.put("isExistingCustomer", "IsExistingCustomer");
		jsonDtoMapping.put("applicantType", "ApplicantType");
		jsonDtoMapping.put("partyID", "PartyID");
		jsonDtoMapping.put("firstName", "FirstName");
		jsonDtoMapping.put("lastName", "LastName");
		jsonDtoMapping.put("mobileCountryCode", "CountryCode");
		jsonDtoMapping.put("mobileNumber", "MobileNumber");
		jsonDtoMapping.put("dateOfBirth", "DoB");
		jsonDtoMapping.put("email", "Email");
		jsonDtoMapping.put("taxIdNum", "TaxIdNum");
		jsonDtoMapping.put("idType", "IdType"); 
		jsonDtoMapping.put("idNum", "IdNum");
		jsonDtoMapping.put("issuedCountry", "IssuedCountry");
		jsonDtoMapping.put("issuedState", "IssuedState");
		jsonDtoMapping.put("issuedDate", "IssuedDate");
		jsonDtoMapping.put("expirationDate", "ExpirationDate");
		jsonDtoMapping.put("addressLine1", "AddressLine1");
		jsonDtoMapping.put("addressLine2", "AddressLine2");
		jsonDtoMapping.put("city", "City");
		jsonDtoMapping.put("state", "State");
		jsonDtoMapping.put("country", "Country");
		jsonDtoMapping.put("zipCode", "ZipCode");
		jsonDtoMapping.put("decision", "Decision");
		jsonDtoMapping.put("vendorId", "VendorID");
		jsonDtoMapping.put("field1", "Field1");
		jsonDtoMapping.put("field2", "Field2");
		jsonDtoMapping.put("field3", "Field3");
		jsonDtoMapping.put("field4", "Field4");
		jsonDtoMapping.put("field5", "Field5");
		jsonDtoMapping.put("field6", "Field6");
		jsonDtoMapping.put("field7", "Field7");
		jsonDtoMapping.put("field8", "Field8");
		jsonDtoMapping.put("field9", "Field9");
		jsonDtoMapping.put("field10", "Field10");
		jsonDtoMapping.put("field11", "Field11");
	}
	  
	/**
	 * Turns the DTO into a JSONObject through its getters, renames each property with
	 * jsonDtoMapping and hands the renamed map to updateData, which edits fullResponse in place;
	 * the same object is then returned. Getters that return null add no property, so DTO fields
	 * left unset leave the tree untouched.
	 */
	public JSONObject updateSectionData(JSONObject fullResponse, DBPDTO dataToupdate) {

		HashMap<String, String> updateDtoMap = new HashMap<String, String>();
		JSONObject dataJson = new JSONObject(dataToupdate);
		Iterator<String> keys = dataJson.keys();
		while(keys.hasNext()) {
		    String key = keys.next();
		    // Every property value is cast to String, so a getter returning a number, boolean or
		    // nested object makes this cast throw, and callers turn that into their own error
		    // code. Example: a PersonalInfoDTO whose firstName is Ann yields the map entry
		    // FirstName to Ann.
		    updateDtoMap.put(jsonDtoMapping.get(key), (String) dataJson.get(key));
		} 
		updateData(fullResponse, updateDtoMap);
		return fullResponse;
	}

	/**
	 * Walks the tree depth first and replaces every scalar leaf whose key is in mapToUpdate, at
	 * any depth and inside every array element that is an object. A key matches only scalar
	 * values: if it names an object or array, that branch is searched instead of replaced, and
	 * keys absent from the tree are never added. Example: applied to Application, {FirstName: Ann}
	 * would overwrite both Applicant.PersonalInfo.FirstName and
	 * CoApplicant.PersonalInfo.FirstName, so callers that must touch one applicant pass only that
	 * applicant's subtree.
	 */
	public void updateData(JSONObject fullResponse, HashMap<String, String> mapToUpdate) {

		fullResponse.keySet().forEach(keyStr ->
		{
		    Object keyvalue = fullResponse.get(keyStr);
		    

		    // Array elements that are not objects, such as plain strings, are skipped and never
		    // replaced.
		    if(keyvalue instanceof JSONArray) {
		    	for (Object element : (JSONArray) keyvalue) {
		    		if (element instanceof JSONObject) {
		    			updateData((JSONObject) element, mapToUpdate);
		    		}
		    	}
		    }
		    else if(keyvalue instanceof JSONObject) {
		    	updateData(  (JSONObject) keyvalue, mapToUpdate);
		    }
		    else {
		    	if(mapToUpdate.containsKey(keyStr)) {
			    	// Replacing the value of an existing key does not structurally change the key
			    	// set, so the enclosing keySet iteration continues without a concurrent
			    	// modification error.
			    	fullResponse.put(keyStr,mapToUpdate.get(keyStr));
			    }
		    }
 
		});
	}
	

	/**
	 * Creates a new application for the session's form code, then seeds it with the caller's
	 * application data. The returned object holds the new trackingCode, requestKey and JSESSIONID
	 * plus any Insights from the created form; the seeding update's response is not returned. The
	 * passed session is only read, and the new credentials go into a fresh JMSessionDTO.
	 */
	@Override
	public JSONObject createApplicationInJM(ApplicationDTO application, JMSessionDTO jmsObject) throws OnBoardingException {
		JMSessionDTO jmObjectNew = new JMSessionDTO();
		JSONObject response = new JSONObject();

		try {
			JMBackendDelegate jmBackendDelegate = DBPAPIAbstractFactoryImpl.getBackendDelegate(JMBackendDelegate.class);
 
			JSONObject fullResponse = jmBackendDelegate.createApplication(jmsObject.getFormCode());
			
			// A create response without trackingCode counts as failure, and the catch below maps
			// every other uncoded failure to the same ERR_75102.
			if(!fullResponse.has("trackingCode")) {
				throw new	OnBoardingException(ErrorCodeEnum.ERR_75102);
			}
			else {
				 
				String trackingCode = fullResponse.getString("trackingCode");
				String requestKey = fullResponse.getString("requestKey");
				String JSESSIONID = fullResponse.getString("JSESSIONID");
 				
 				
 				// The new session keeps the caller's form code and save challenge answer but takes
 				// tracking code, request key and JSESSIONID from the create response. The seeding
 				// update must use these values, because the caller's session does not point at the
 				// new application.
 				jmObjectNew.setFormCode(jmsObject.getFormCode());
 				jmObjectNew.setTrackingId(trackingCode);
 				jmObjectNew.setRequestKey(requestKey);
 				jmObjectNew.setJSESSIONID(JSESSIONID);
 				jmObjectNew.setSaveChallengeAnswer(jmsObject.getSaveChallengeAnswer());
 				 
 				response.put("trackingCode", trackingCode);
 				response.put("requestKey", requestKey);
 				response.put("JSESSIONID", JSESSIONID);
 				response.put("requestKey", requestKey);


				// The whole SFMData.SystemProfile path under the form root must exist even when
				// Insights is absent, since getJSONObject throws on a missing object, and that
				// aborts the create with ERR_75102.
				if(fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("SFMData").getJSONObject("SystemProfile").has("Insights")) {
					response.put("Insights", fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("SFMData").getJSONObject("SystemProfile").getJSONObject("Insights"));
				}


 
 				// A product reference chooses the seeding path. With one, the application data
 				// plus a single-product ProductSelection are written; without one, only the
 				// application data is written, and both set ReferenceId. Either way the new
 				// application is fetched and sent back in full, so a create costs a create call, a
 				// read and an update.
 				if(application.getProductRef() != null) {
 					updateApplicationAndProductInfo(application,jmObjectNew);
				}
				else {
					updateApplicationInfoWithSaveChallengeAnswer(application,jmObjectNew);
				}


			}
 
			return response;
		}
		catch (OnBoardingException onBoardingException) {
			// Coded errors from the nested fetch and update, such as ERR_77215 or ERR_75104, pass
			// through unchanged instead of being turned into ERR_75102; the same catch order
			// recurs throughout this class.
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75102);
			throw onBoardingException;
		}
	}

	/**
	 * Fetches the full application for the session and checks its basic shape, and every read and
	 * read-modify-write method here starts with it. It is static and touches no instance state, so
	 * it needs only a populated session. Some callers also read top-level requestKey and
	 * JSESSIONID from the result.
	 */
	public static JSONObject getJMApplication(JMSessionDTO jmsObject) throws OnBoardingException {
		
		try {
            JMBackendDelegate jmBackendDelegate = DBPAPIAbstractFactoryImpl
                    .getBackendDelegate(JMBackendDelegate.class);

			JSONObject response = jmBackendDelegate.getApplication(jmsObject.getFormCode(), jmsObject.getTrackingId(), jmsObject.getSaveChallengeAnswer(),jmsObject.getRequestKey(),jmsObject.getJSESSIONID() );
 
			boolean isValidResponse = true;

			
			// An empty object, or one lacking the form root key, is rejected. A root that is
			// present but not an object is only caught later, by the callers' getJSONObject.
			if(response.length() <= 0)
				isValidResponse = false;
			else {

				if(!response.has("AvokaSmartForm")) 
					isValidResponse = false;

			}

			if(!isValidResponse) {
				// Among invalid responses, only errorCode RESUME_ERROR, compared without case,
				// gets its own ERR_77215; every other invalid shape, with or without an errorCode,
				// becomes ERR_75103. A response that passes the shape check is returned even if it
				// also carries an errorCode.
				if(response.has("errorCode")){
					if(response.getString("errorCode").equalsIgnoreCase("RESUME_ERROR")) {
						throw new	OnBoardingException(ErrorCodeEnum.ERR_77215);
					}
				}
				
				throw new	OnBoardingException(ErrorCodeEnum.ERR_75103);
			}

			return response;

		}
		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75103);
			throw onBoardingException;
		}
	}

	/**
	 * Sends a complete form payload for the session's application and returns the backend
	 * response. The payload must contain SFMData.SystemProfile under the form root, and Insights
	 * is dropped from it before sending. A missing path or unparsable payload throws and ends as
	 * ERR_75101, while an empty response gives ERR_75104.
	 */
	public JSONObject updateJMApplication(JMSessionDTO jmsObject, String updatePayload)  throws OnBoardingException {

		try {
			JSONObject updatePayloadJSON= new JSONObject(updatePayload); 
			updatePayloadJSON.getJSONObject("AvokaSmartForm").getJSONObject("SFMData").getJSONObject("SystemProfile").remove("Insights");

			JMBackendDelegate jmBackendDelegate = DBPAPIAbstractFactoryImpl
                    .getBackendDelegate(JMBackendDelegate.class);

            JSONObject response = jmBackendDelegate.updateApplication(jmsObject.getFormCode(), jmsObject.getTrackingId(), updatePayloadJSON.toString(),jmsObject.getRequestKey(),jmsObject.getJSESSIONID() );

			boolean isValidResponse = true;
			
			// Only emptiness is checked; any non-empty response is returned as is, whatever it
			// contains.
			if(response.length() <= 0)
				isValidResponse = false;

			if(!isValidResponse)
				throw new	OnBoardingException(ErrorCodeEnum.ERR_75104);

			return response;

		}
		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateJMApplication : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75101);
			throw onBoardingException;
		}
	}

	/**
	 * Sets ProgressStatus on one section of an applicant, in place, and returns the same applicant
	 * object. A null or blank status means Done: two spaces give Done, while InProgress is kept as
	 * given. A missing section is only logged, so the caller's save still goes ahead without a
	 * status change; a section key holding a non-object throws and becomes ERR_75104.
	 */
	private JSONObject updateProgressStatus(JSONObject applicantJson, String sectionName, String lastEditedSectionProgressStatus) throws OnBoardingException {

		try {
		
				if(applicantJson.has(sectionName)) {
					JSONObject sectionJson = applicantJson.getJSONObject(sectionName);

					if(sectionJson != null) {
						if(lastEditedSectionProgressStatus != null && !lastEditedSectionProgressStatus.trim().isEmpty()) {
							sectionJson.put("ProgressStatus", lastEditedSectionProgressStatus);
						}
						else {
							sectionJson.put("ProgressStatus", "Done");
						}
					}

					applicantJson.put(sectionName, sectionJson);
				}
				else {
					logger.info("### applicantJson does not contain section : " + sectionName + ". applicantJson : " + applicantJson.toString());
				}

				return applicantJson;
		}
		catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateProgressStatus for : " + sectionName + " : "  + exception.toString();
			logger.error(errorMsg); 
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}
	}
	/**
	 * Reads the PersonalInfo section of the named applicant into a new DTO, copying only keys that
	 * are present, so absent ones keep the DTO's defaults. applicantType is used as an element
	 * name under Application, such as Applicant or CoApplicant. A name with no object there, or a
	 * present key holding a non-string, throws and becomes ERR_75103.
	 */
	@Override
	public PersonalInfoDTO getPersonalInfo(JMSessionDTO jmsObject, String applicantType) throws OnBoardingException {
		
		try {
			PersonalInfoDTO dtoObject = new PersonalInfoDTO();

			JSONObject fullResponse = getJMApplication(jmsObject);

			JSONObject PersonalInfoObject = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").getJSONObject(applicantType).getJSONObject("PersonalInfo");


			if(PersonalInfoObject.has("MobileNumber")) {
				dtoObject.setMobileNumber(PersonalInfoObject.getString("MobileNumber"));
			}
			if(PersonalInfoObject.has("Email")) {
				dtoObject.setEmail(PersonalInfoObject.getString("Email"));
			}
			if(PersonalInfoObject.has("FirstName")) {
				dtoObject.setFirstName(PersonalInfoObject.getString("FirstName"));
			}
			if(PersonalInfoObject.has("DoB")) {
				dtoObject.setDateOfBirth(PersonalInfoObject.getString("DoB"));
			}
			if(PersonalInfoObject.has("LastName")) {
				dtoObject.setLastName(PersonalInfoObject.getString("LastName"));
			}
			if(PersonalInfoObject.has("CountryCode")) {
				dtoObject.setMobileCountryCode(PersonalInfoObject.getString("CountryCode"));
			}

			return dtoObject;
		}

		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : getPersonalInfo : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75103);
			throw onBoardingException;
		}
 
	}

	/**
	 * Applies the DTO to the named applicant's subtree only and marks PersonalInfo with the given
	 * progress status. It then writes PartyID, CIF, BranchReference and the application's
	 * ReferenceId before sending the full form back.
	 */
	@Override
	public JSONObject updatePersonalInfo(PersonalInfoDTO personalInfo, JMSessionDTO jmsObject, String applicantType, String PartyId, String cif, String lastEditedSectionProgressStatus) throws OnBoardingException {
		try {

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");

			JSONObject applicantJson = fullJson.getJSONObject("Application").getJSONObject(applicantType);

			updateSectionData( applicantJson, personalInfo);

			applicantJson = updateProgressStatus(applicantJson, "PersonalInfo", lastEditedSectionProgressStatus);

			// PartyID and CIF are written only when given, so a null argument keeps whatever value
			// is stored.
			if(PartyId != null)
				applicantJson.put("PartyID", PartyId);
			
			if(cif != null)
				applicantJson.put("CIF", cif);
			
			// BranchReference is always written. org.json's put with a null value removes the key,
			// so a DTO without a branch reference clears the stored one.
			applicantJson.put("BranchReference", personalInfo.getBranchReference());

			fullJson.getJSONObject("Application").put(applicantType, applicantJson);

			// ReferenceId comes from the session's save challenge answer on every personal-info
			// save, not from the DTO.
			fullJson.getJSONObject("Application").put("ReferenceId", jmsObject.getSaveChallengeAnswer());
		
			// The edited form root is wrapped again under its original key, because
			// updateJMApplication expects the same top-level shape that getJMApplication returns
			// inside its response.
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();

			JSONObject response = updateJMApplication(jmsObject, updatePayload);
			return response;

		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updatePersonalInfo : " + exception.toString();
			logger.error(errorMsg); 
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}

	}

	/**
	 * Mirrors getPersonalInfo for the IdentityInfo section: each present key is copied as a
	 * string, and a missing applicant or section object fails with ERR_75103.
	 */
	@Override
	public IdentityInfoDTO getIdentityInfo(JMSessionDTO jmsObject, String applicantType) throws OnBoardingException {
		
		try {
			IdentityInfoDTO dtoObject = new IdentityInfoDTO();

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject IdentityInfoObject = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").getJSONObject(applicantType).getJSONObject("IdentityInfo");
 

			if(IdentityInfoObject.has("IssuedDate")) {
				dtoObject.setIssuedDate(IdentityInfoObject.getString("IssuedDate"));
			}

			if(IdentityInfoObject.has("ExpirationDate")) {
				dtoObject.setExpirationDate(IdentityInfoObject.getString("ExpirationDate"));
			}

			if(IdentityInfoObject.has("IssuedCountry")) {
				dtoObject.setIssuedCountry(IdentityInfoObject.getString("IssuedCountry"));
			}

			if(IdentityInfoObject.has("TaxIdNum")) {
				dtoObject.setTaxIdNum(IdentityInfoObject.getString("TaxIdNum"));
			}


			if(IdentityInfoObject.has("IdNum")) {
				dtoObject.setIdNum(IdentityInfoObject.getString("IdNum"));
			}

			if(IdentityInfoObject.has("IssuedState")) {
				dtoObject.setIssuedState(IdentityInfoObject.getString("IssuedState"));
			}
			if(IdentityInfoObject.has("IdType")) {
				dtoObject.setIdType(IdentityInfoObject.getString("IdType"));
			}

			return dtoObject;

		}

		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : getIdentityInfo : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75103);
			throw onBoardingException;
		}

	}

	/**
	 * Same read-modify-write as updatePersonalInfo, without the party, branch and reference
	 * fields. The DTO's mapped properties (IdType, IdNum, TaxIdNum, the Issued values and
	 * ExpirationDate) replace same-named leaves anywhere in the applicant subtree, and then
	 * IdentityInfo gets its progress status.
	 */
	@Override
	public JSONObject updateIdentityInfo(IdentityInfoDTO identityInfo, JMSessionDTO jmsObject, String applicantType, String lastEditedSectionProgressStatus) throws OnBoardingException {
		try {

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
 			JSONObject applicantJson = fullJson.getJSONObject("Application").getJSONObject(applicantType);

			updateSectionData(applicantJson, identityInfo);
			applicantJson = updateProgressStatus(applicantJson, "IdentityInfo", lastEditedSectionProgressStatus);
			fullJson.getJSONObject("Application").put(applicantType, applicantJson);

			
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();

			JSONObject response = updateJMApplication(jmsObject, updatePayload);
			return response;

		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateIdentityInfo : " + exception.toString();
			logger.error(errorMsg); 
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}

	}

	/**
	 * Mirrors getPersonalInfo for the AddressInfo section. Absent keys are skipped, and a missing
	 * applicant or section object fails with ERR_75103.
	 */
	@Override
	public AddressInfoDTO getAddressInfo(JMSessionDTO jmsObject, String applicantType) throws OnBoardingException {
		
		try {
			AddressInfoDTO dtoObject = new AddressInfoDTO();

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject addressInfoObject = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").getJSONObject(applicantType).getJSONObject("AddressInfo"); 

			if(addressInfoObject.has("AddressLine1")) {
				dtoObject.setAddressLine1(addressInfoObject.getString("AddressLine1"));
			}
			if(addressInfoObject.has("AddressLine2")) {
				dtoObject.setAddressLine2(addressInfoObject.getString("AddressLine2"));
			}

			if(addressInfoObject.has("State")) {
				dtoObject.setState(addressInfoObject.getString("State"));
			}
			if(addressInfoObject.has("ZipCode")) {
				dtoObject.setZipCode(addressInfoObject.getString("ZipCode"));
			}

			if(addressInfoObject.has("Country")) {
				dtoObject.setCountry(addressInfoObject.getString("Country"));
			}

			if(addressInfoObject.has("City")) {
				dtoObject.setCity(addressInfoObject.getString("City"));
			}

			return dtoObject;

		}

		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : getAddressInfo : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75103);
			throw onBoardingException;
		}


	}

	/**
	 * Applies the address DTO to one applicant subtree, marks AddressInfo with its progress status
	 * and sends the full form back, with failures outside the coded ones becoming ERR_75104.
	 */
	@Override
	public JSONObject updateAddressInfo(AddressInfoDTO addressInfoDTO, JMSessionDTO jmsObject, String applicantType, String lastEditedSectionProgressStatus) throws OnBoardingException {
		try {

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
 			JSONObject applicantJson = fullJson.getJSONObject("Application").getJSONObject(applicantType);

			updateSectionData(applicantJson, addressInfoDTO);
			applicantJson = updateProgressStatus(applicantJson, "AddressInfo", lastEditedSectionProgressStatus);

			fullJson.getJSONObject("Application").put(applicantType, applicantJson);

			
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();

			JSONObject response = updateJMApplication(jmsObject, updatePayload);
			
			return response;

		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateAddressInfo : " + exception.toString();
			logger.error(errorMsg); 
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}

	}

	/**
	 * Writes application-level DTO values across the whole form root rather than one applicant,
	 * after setting Application.ReferenceId from the session. Because updateData matches leaf
	 * names at any depth, a mapped name such as Status or ID is replaced in every branch of the
	 * form where that leaf appears.
	 */
	@Override
	public JSONObject updateApplicationInfoWithSaveChallengeAnswer(ApplicationDTO application,
			JMSessionDTO jmsObject) throws OnBoardingException {
		try {

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
			// Writing through fullResponse reaches fullJson, since both getJSONObject calls return
			// the same stored form root object.
			fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").put("ReferenceId", jmsObject.getSaveChallengeAnswer());

			
			updateSectionData(fullJson, application);
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();

			JSONObject response = updateJMApplication(jmsObject, updatePayload);
			
			
			return response;

		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateApplicationInfo : " + exception.toString();
			logger.error(errorMsg); 
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}


	}

	/**
	 * Same as updateApplicationInfoWithSaveChallengeAnswer but leaves ReferenceId as stored.
	 * Application.Applicant must still be an object, otherwise the lookup below throws and the
	 * call ends with ERR_75104.
	 */
	@Override
	public JSONObject updateApplicationInfo(ApplicationDTO application, JMSessionDTO jmsObject) throws OnBoardingException {
		try {

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
 			fullJson.getJSONObject("Application").getJSONObject("Applicant");
			
			updateSectionData(fullJson, application);
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();

			JSONObject response = updateJMApplication(jmsObject, updatePayload);

			return response;

		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateApplicationInfo : " + exception.toString();
			logger.error(errorMsg); 
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}


	}
	
	/**
	 * Seeds ReferenceId and application data like updateApplicationInfoWithSaveChallengeAnswer. It
	 * then replaces ProductSelection with a single product built from the DTO's ProductRef and
	 * ProductGroupRef.
	 */
	public JSONObject updateApplicationAndProductInfo(ApplicationDTO application, JMSessionDTO jmsObject) throws OnBoardingException {
		try {

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
			fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").put("ReferenceId", jmsObject.getSaveChallengeAnswer());

			  
			updateSectionData(fullJson, application);
 
			
  
			// Product is a single object here, not an array; readers pass the Product value
			// through CommonUtils.covertJsonObjectToJsonArray before iterating. A null
			// ProductGroupRef is simply left out, because put drops null values.
			JSONObject productObject = new JSONObject()
											.put("ProductRef", application.getProductRef())
											.put("ProductGroupRef", application.getProductGroupRef());
			 
			
			// ProgressStatus starts as a single space, which resumeJMApplication reports verbatim
			// in SectionStatus until a product-selection update replaces it.
			JSONObject newProductSelection = new JSONObject()
												.put("ProgressStatus", " ")
												.put("Products", new JSONObject().put("Product", productObject));

											 

			// Any earlier ProductSelection, including extra keys such as NoOfProducts, is dropped
			// rather than merged.
			fullJson.getJSONObject("Application").remove("ProductSelection");
			fullJson.getJSONObject("Application").put("ProductSelection",newProductSelection);
			
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();

			JSONObject response = updateJMApplication(jmsObject, updatePayload);
			return response;

		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateApplicationAndProductInfo : " + exception.toString();
			logger.error(errorMsg); 
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}


	}

	/**
	 * Unlike the section getters, every field read here is required. Both Applicant.PartyID and
	 * CoApplicant.PartyID, plus ID, Status, ApplicationType, EligibilityCriteria, TnCFlag and
	 * CoApplicantCount, must be strings, and any missing one fails the whole call with ERR_75103.
	 * Values are copied as text, so CoApplicantCount stays a string.
	 */
	@Override
	public ApplicationDTO getApplicationInfo(JMSessionDTO jmsObject) throws OnBoardingException {
		
		try {

			JSONObject fullResponse = getJMApplication(jmsObject);

			ApplicationDTO application = new ApplicationDTO();
			
			JSONObject applicationObject = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application");
			
			application.setPartyId(applicationObject.getJSONObject("Applicant").getString("PartyID"));
			application.setCoAppPartyId(applicationObject.getJSONObject("CoApplicant").getString("PartyID"));

			
			application.setId(applicationObject.getString("ID"));
			application.setStatus(applicationObject.getString("Status"));
			application.setApplicationType(applicationObject.getString("ApplicationType"));
			application.setEligibilityCriteria(applicationObject.getString("EligibilityCriteria"));
			application.setTncFlag(applicationObject.getString("TnCFlag"));
			application.setCoapplicantCount(applicationObject.getString("CoApplicantCount"));


			return application;

		}

		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : getApplicationInfo : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75103);
			throw onBoardingException;
		}

	}


	/**
	 * Writes IDV fields into one applicant and marks IDVInfo with its progress status. Only
	 * Decision, VendorID and Field1 to Field11 have mapping entries, so an IDV property with any
	 * other name is ignored.
	 */
	@Override
	public JSONObject updateIDVInfo(IDVDTO IDVInfo, JMSessionDTO jmsObject, String applicantType,
			String lastEditedSectionProgressStatus) throws OnBoardingException {

		try {

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
 			JSONObject applicantJson = fullJson.getJSONObject("Application").getJSONObject(applicantType);

			updateSectionData(applicantJson, IDVInfo);
			applicantJson = updateProgressStatus(applicantJson, "IDVInfo", lastEditedSectionProgressStatus);

			fullJson.getJSONObject("Application").put(applicantType, applicantJson);

			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();

			JSONObject response = updateJMApplication(jmsObject, updatePayload);

			return response;

		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateIDVInfo : " + exception.toString();
			logger.error(errorMsg); 
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}


	}

	/**
	 * Copies each present IDVInfo key, from Decision and VendorID through Field11, into a new DTO
	 * and logs the DTO's toString, whose content depends on IDVDTO.
	 */
	@Override
	public IDVDTO getIDVInfo(JMSessionDTO jmsObject, String applicantType) throws OnBoardingException {
		
		try {
			IDVDTO dtoObject = new IDVDTO();

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject IDVInfoObject = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").getJSONObject(applicantType).getJSONObject("IDVInfo"); 


			if(IDVInfoObject.has("Decision")) {
				dtoObject.setDecision(IDVInfoObject.getString("Decision"));
			}
			
			if(IDVInfoObject.has("VendorID")) {
				dtoObject.setVendorId(IDVInfoObject.getString("VendorID"));
			}

			if(IDVInfoObject.has("Field1")) {
				dtoObject.setField1(IDVInfoObject.getString("Field1"));
			}
			if(IDVInfoObject.has("Field2")) {
				dtoObject.setField2(IDVInfoObject.getString("Field2"));
			}

			if(IDVInfoObject.has("Field3")) {
				dtoObject.setField3(IDVInfoObject.getString("Field3"));
			}

			if(IDVInfoObject.has("Field4")) {
				dtoObject.setField4(IDVInfoObject.getString("Field4"));
			}
			
			if(IDVInfoObject.has("Field5")) {
				dtoObject.setField5(IDVInfoObject.getString("Field5"));
			}

			if(IDVInfoObject.has("Field6")) {
				dtoObject.setField6(IDVInfoObject.getString("Field6"));
			}

			if(IDVInfoObject.has("Field7")) {
				dtoObject.setField7(IDVInfoObject.getString("Field7"));
			}

			if(IDVInfoObject.has("Field8")) {
				dtoObject.setField8(IDVInfoObject.getString("Field8"));
			}
			
			if(IDVInfoObject.has("Field9")) {
				dtoObject.setField9(IDVInfoObject.getString("Field9"));
			}

			if(IDVInfoObject.has("Field10")) {
				dtoObject.setField10(IDVInfoObject.getString("Field10"));
			}

			if(IDVInfoObject.has("Field11")) {
				dtoObject.setField11(IDVInfoObject.getString("Field11"));
			}
			logger.info("Get IDV DTO " + dtoObject.toString());

			return dtoObject;

		}

		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : getIDVInfo : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75103);
			throw onBoardingException;
		}

	}


	/**
	 * A session counts as valid when the transaction lookup for the id succeeds.
	 * getTransactionDetails already throws when dataExtracts is absent, so every failure,
	 * including a service error, yields false and is only logged.
	 */
	@Override
	public boolean verifyJMSession(String application_id) {
		try {
			return getTransactionDetails(application_id).has("dataExtracts");
		} catch (Exception exception) {
			logger.error("Error in JMBusinessDelegate : verifyJMSession : " + exception.toString());
			return false;
		}
	}


	/**
	 * Collects IDV decisions into ApplicantStatus, an array of zero to two objects in the order
	 * Applicant then CoApplicant, each with Decision and ApplicantType. Both applicants need an
	 * IDVInfo object, otherwise the call ends with ERR_75104. Example: if only the applicant has
	 * Decision Pass, the result is ApplicantStatus [{Decision: Pass, ApplicantType: Applicant}].
	 */
	@Override
	public JSONObject getIDVDecision(JMSessionDTO jmsObject) throws OnBoardingException {

		try {

			JSONObject IDVDecisions = new JSONObject();

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject IDVInfoObjectApplicant = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").getJSONObject("Applicant").getJSONObject("IDVInfo"); 
			JSONObject IDVInfoObjectCoApplicant = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").getJSONObject("CoApplicant").getJSONObject("IDVInfo"); 

			JSONArray applicantDecArray = new JSONArray();
			
			if(IDVInfoObjectApplicant.has("Decision")) {
				applicantDecArray.put(new JSONObject()
										.put("Decision", IDVInfoObjectApplicant.getString("Decision"))
										.put("ApplicantType", "Applicant"));
			}
			if(IDVInfoObjectCoApplicant.has("Decision")) {
				applicantDecArray.put(new JSONObject()
										.put("Decision", IDVInfoObjectCoApplicant.getString("Decision"))
										.put("ApplicantType", "CoApplicant"));
			}
			
			IDVDecisions.put("ApplicantStatus", applicantDecArray);

			return IDVDecisions;

		}

		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : getIDVDecision : " + exception.toString();
			logger.error(errorMsg); 
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}
	}

	/**
	 * Submits the current form through the backend's submit call instead of updateJMApplication.
	 * Insights is therefore stripped here, and the response is returned without the emptiness
	 * check.
	 */
	@Override
	public JSONObject submitApplication(JMSessionDTO jmsObject) throws OnBoardingException {

		try {

			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
			
			// The SFMData.SystemProfile path must exist; a missing object throws and the submit
			// fails with ERR_75103.
			fullJson.getJSONObject("SFMData").getJSONObject("SystemProfile").remove("Insights");
			
			
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();



			JMBackendDelegate jmBackendDelegate = DBPAPIAbstractFactoryImpl
                    .getBackendDelegate(JMBackendDelegate.class);
			JSONObject response = jmBackendDelegate.submitApplication(jmsObject.getFormCode(), jmsObject.getTrackingId(), updatePayload,jmsObject.getRequestKey(),jmsObject.getJSESSIONID() );


			return response;
		}

		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : submitApplication : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75103);
			throw onBoardingException;
		}
 
	}

	/**
	 * Sets the application Status to formStatus and TnCFlag to Yes, and records the last edited
	 * section under LastEditedSection.ResponsiveWeb when one is given. It returns the backend
	 * response as text.
	 */
	@Override
	public String updateIDVDecisions(String formStatus, String lastUpdatedSection,JMSessionDTO jmsObject) throws Exception {
		try {			
						
				JSONObject fullResponse = getJMApplication(jmsObject);
				JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
				// Status must be a string; a missing Status throws here and ends as ERR_75103, not
				// ERR_71010.
				String applicationStatus = fullJson.getJSONObject("Application").getString("Status");
 			  
				// The section is written into the fetched copy before the status check. If the
				// check fails nothing is sent, so the section change is dropped along with the
				// rest.
				if(lastUpdatedSection != null) {
					JSONObject applicationJson = fullJson.getJSONObject("Application");
					JSONObject lastEditedSectionJson = new JSONObject();
					lastEditedSectionJson.put("ResponsiveWeb", lastUpdatedSection);
					applicationJson.put("LastEditedSection", lastEditedSectionJson );
				}
				
				//only an application that is still in progress may be updated
				if(!applicationStatus.equalsIgnoreCase("inprogress")){
					throw new OnBoardingException(ErrorCodeEnum.ERR_71010);
				}
				
	
				fullJson.getJSONObject("Application").put("Status", formStatus);

				fullJson.getJSONObject("Application").put("TnCFlag", "Yes");



				String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();

				JSONObject response = updateJMApplication(jmsObject, updatePayload);


				// Uncoded failures end as ERR_75103 in this method, whereas most other writers in
				// this class use ERR_75104.
				return response.toString();


		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateIDVDecisions : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_75103);
			throw onBoardingException;
		}
	}
	
	/**
	 * Builds the data a client needs to continue an application: the application-level fields
	 * without the applicant subtrees, both party ids, per-section progress statuses, fresh session
	 * credentials, the applicant's phone number and any Insights.
	 */
	@Override
	public JSONObject resumeJMApplication(JMSessionDTO jmsObject) throws OnBoardingException {

		try {

			JSONObject fullResponse = getJMApplication(jmsObject);
 			// requestKey and JSESSIONID are read from the top level of the fetch response and are
 			// required; if either is absent the resume fails with ERR_73400.
 			String requestKey = fullResponse.getString("requestKey");
 			String JSESSIONID = fullResponse.getString("JSESSIONID");
			JSONObject applicationJson = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application");
			JSONObject applicantJson = applicationJson.getJSONObject("Applicant"); 
			String applicantParty_id = applicantJson.getString("PartyID");
  
			// An empty PartyID falls back to CIF, but a missing PartyID key throws instead of
			// falling back. Example: PartyID "" with CIF C1 puts C1 under Party_ids.Applicant.
			if(applicantParty_id.isEmpty()) {
				applicantParty_id = applicantJson.getString("CIF");
			}
			
			// CoApplicant must be an object too, and it follows the same PartyID-then-CIF rule.
			JSONObject coapplicantJson = applicationJson.getJSONObject("CoApplicant");
			String coapplicantParty_id = coapplicantJson.getString("PartyID");
 
			if(coapplicantParty_id.isEmpty()) {
				coapplicantParty_id = coapplicantJson.getString("CIF");
			}
			
			JSONObject productSelectionJson = applicationJson.getJSONObject("ProductSelection");

			JSONObject partyIdsJson = new JSONObject();

			partyIdsJson.put("Applicant", applicantParty_id);
			partyIdsJson.put("CoApplicant", coapplicantParty_id);

			// Section statuses are read before Applicant and CoApplicant are removed. The local
			// references stay usable after the removal, which the PhoneNumber line below relies
			// on.
			JSONObject sectionStatusJson = constructSectionStatusJson(applicantJson, coapplicantJson, productSelectionJson);
			
			// Removing the applicant subtrees and LastSection leaves only application-level fields
			// in the returned Application; ProductSelection stays in it.
			applicationJson.remove("Applicant");
			applicationJson.remove("CoApplicant");

			if(applicationJson.has("LastSection"))
				applicationJson.remove("LastSection");
			
			JSONObject response = new JSONObject();
			response.put("Application", applicationJson);
			response.put("Party_ids", partyIdsJson);
			response.put("SectionStatus", sectionStatusJson);
			response.put("JSESSIONID", JSESSIONID);
			response.put("requestKey", requestKey);
			// Country code and number are joined without a separator: CountryCode 44 and
			// MobileNumber 123456 give 44123456. Both must be strings in Applicant.PersonalInfo.
			response.put("PhoneNumber", applicantJson.getJSONObject("PersonalInfo").getString("CountryCode") + applicantJson.getJSONObject("PersonalInfo").getString("MobileNumber") );

			if(fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("SFMData").getJSONObject("SystemProfile").has("Insights")) {
				response.put("Insights", fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("SFMData").getJSONObject("SystemProfile").getJSONObject("Insights"));
			}


			// session credentials are kept out of the log
			JSONObject loggedResponse = new JSONObject(response.toString());
			// The copy was re-parsed from text, so removing keys from it leaves the credentials in
			// the returned response.
			loggedResponse.remove("JSESSIONID");
			loggedResponse.remove("requestKey");
			logger.info("### Response of JMBusinessDelegateImpl : resumeJMApplication : " +  loggedResponse.toString());
			return response;

		}
		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegateImpl : resumeJMApplication : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_73400);
			throw onBoardingException;
		}

	}

	/**
	 * Produces {ProductSelection: {ProgressStatus}, Applicant: {...}, CoApplicant: {...}}, where
	 * each applicant entry maps PersonalInfo, IdentityInfo, AddressInfo and IDVInfo to their
	 * ProgressStatus strings. Every one of these statuses is required, and a single missing one
	 * fails the resume with ERR_71000.
	 */
	private JSONObject constructSectionStatusJson(JSONObject applicantJson, JSONObject coapplicantJson, JSONObject productSelectionJson) throws OnBoardingException{

		try {
			// construct section Status for each section
			JSONObject sectionStatusJson = new JSONObject();
			JSONObject applicantSectionStatusJson = getSectionStatusJsonForAnApplicant(applicantJson);
			JSONObject coapplicantSectionStatusJson = getSectionStatusJsonForAnApplicant(coapplicantJson);
			JSONObject productSelectionProgressStatus = new JSONObject();

			productSelectionProgressStatus.put("ProgressStatus", productSelectionJson.getString("ProgressStatus"));

			sectionStatusJson.put("ProductSelection", productSelectionProgressStatus);
			sectionStatusJson.put("Applicant", applicantSectionStatusJson);
			sectionStatusJson.put("CoApplicant", coapplicantSectionStatusJson);

			return sectionStatusJson;
		}
		catch (Exception exception)
		{
			String errorMsg = "Error in JMBusinessDelegateImpl : constructSectionStatusJson : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_71000);
			throw onBoardingException;

		}
	}

	/**
	 * Reads the four section statuses of one applicant. Its log text names
	 * constructSectionStatusJson, so failures in either helper log under the same label.
	 */
	private JSONObject getSectionStatusJsonForAnApplicant(JSONObject applicantJson) throws OnBoardingException
	{
		try {
			JSONObject applicantSectionStatusJson=new JSONObject();
			applicantSectionStatusJson.put("PersonalInfo",applicantJson.getJSONObject("PersonalInfo").getString("ProgressStatus"));
			applicantSectionStatusJson.put("IdentityInfo",applicantJson.getJSONObject("IdentityInfo").getString("ProgressStatus"));
			applicantSectionStatusJson.put("AddressInfo",applicantJson.getJSONObject("AddressInfo").getString("ProgressStatus"));
			applicantSectionStatusJson.put("IDVInfo",applicantJson.getJSONObject("IDVInfo").getString("ProgressStatus"));


			return applicantSectionStatusJson;
		}
		catch (Exception exception)
		{
			String errorMsg = "Error in JMBusinessDelegateImpl : constructSectionStatusJson : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_71000);
			throw onBoardingException;
		}

	}
	
	/**
	 * Replaces ProductSelection with products given as three parallel lists matched by position,
	 * and marks the selection Done.
	 */
	@Override
	public JSONObject updateProductSelection(ProductSelectionDTO productSelection, JMSessionDTO jmsObject) throws OnBoardingException {
		
		try {
			
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
			JSONObject newProductSelectionJson = new JSONObject();
			JSONArray productArray = new JSONArray();

			List<String> ids = productSelection.getProductIds();
	    	List<String> names = productSelection.getProductNames();
	    	List<String> currencies = productSelection.getProductCurrencies();
			
	    	// The size of ids sets the product count. names and currencies need at least as many
	    	// entries, else get throws and the call ends with ERR_75104; extra entries are
	    	// ignored. Example: ids [A,B], names [Sav,Chk] and currencies [USD,EUR] give two
	    	// products, A/Sav/USD and B/Chk/EUR.
	    	for(int i=0;i<ids.size();i++) {
	    		productArray.put(i, new JSONObject().put("ProductId", ids.get(i))
	    				.put("ProductName", names.get(i))
	    				.put("ProductCurrency", currencies.get(i)));
	    	}
	    	
	    	// Product is always an array here, even for zero or one product.
	    	newProductSelectionJson.put("Products", new JSONObject().put("Product", productArray));
	    	newProductSelectionJson.put("ProgressStatus", "Done");
			
			fullJson.getJSONObject("Application").remove("ProductSelection");
			fullJson.getJSONObject("Application").put("ProductSelection", newProductSelectionJson);
			
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();
			JSONObject response = updateJMApplication(jmsObject, updatePayload);
			
			return response;
		}
		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateProductSelction : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}
		
	}

	/**
	 * Reads the selected products back into three parallel lists, keeping stored order. Each
	 * Product entry must be an object with string ProductId, ProductName and ProductCurrency, and
	 * a missing one fails the call with ERR_75103.
	 */
	@Override
	public ProductSelectionDTO getProductSelection(JMSessionDTO jmsObject) throws OnBoardingException {

		try {
			JSONObject fullResponse = getJMApplication(jmsObject);

			ProductSelectionDTO dtoObject = new ProductSelectionDTO();

			JSONObject productSelectionObject = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").getJSONObject("ProductSelection");

			// The raw Product value is passed through CommonUtils.covertJsonObjectToJsonArray, and
			// each element of the result is cast to JSONObject below.
			JSONArray productsSelected = CommonUtils.covertJsonObjectToJsonArray(productSelectionObject.getJSONObject("Products").get("Product"));

			List<String> productIds = new ArrayList<String>();
			List<String> productNames = new ArrayList<String>();
			List<String> productCurrencies = new ArrayList<String>();

			productsSelected.forEach(item -> {
				JSONObject product = (JSONObject)item;
				productIds.add(product.getString("ProductId"));
				productNames.add(product.getString("ProductName"));
				productCurrencies.add(product.getString("ProductCurrency"));
			});

			dtoObject.setProductCurrencies(productCurrencies);
			dtoObject.setProductNames(productNames);
			dtoObject.setProductIds(productIds);

			return dtoObject;
		}
		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : getProductSelection : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75103);
			throw onBoardingException;
		}

	}

	/**
	 * Stores the DTO's product array and NoOfProducts as a new ProductSelection, dropping every
	 * other key the old one had.
	 */
	@Override
	public JSONObject updateProductSelectionHierarchy(ProductSelectionDTO productSelection, JMSessionDTO jmsObject, String lastEditedSectionProgressStatus) throws OnBoardingException {
		try {
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");

            JSONObject newProductSelectionJson = new JSONObject();

			newProductSelectionJson.put("Products", new JSONObject().put("Product", productSelection.getProductArray()));
			newProductSelectionJson.put("NoOfProducts", productSelection.getNoOfProducts());

			// A non-blank status argument takes precedence over the DTO's own status. Done is
			// stored as given, while null or spaces fall back to
			// productSelection.getProgressStatus(), and a null there leaves ProgressStatus out,
			// since put drops null values.
			if(lastEditedSectionProgressStatus != null && !lastEditedSectionProgressStatus.trim().isEmpty()) {
				newProductSelectionJson.put("ProgressStatus", lastEditedSectionProgressStatus);
			}
			else {
				newProductSelectionJson.put("ProgressStatus", productSelection.getProgressStatus());
			}

            fullJson.getJSONObject("Application").remove("ProductSelection");
			fullJson.getJSONObject("Application").put("ProductSelection", newProductSelectionJson);

			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();
			JSONObject response = updateJMApplication(jmsObject, updatePayload);

			return response;
		}
		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateProductSelctionHierarchy : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}
	}

	/**
	 * Reads the product array and ProgressStatus back into a DTO. ProgressStatus must be a string,
	 * or the call fails with ERR_75103.
	 */
	@Override
	public ProductSelectionDTO getProductSelectionHierarchy(JMSessionDTO jmsObject) throws OnBoardingException {

		try {
			JSONObject fullResponse = getJMApplication(jmsObject);

			ProductSelectionDTO dtoObject = new ProductSelectionDTO();

			JSONObject productSelectionObject = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").getJSONObject("ProductSelection");

			dtoObject.setProductArray(CommonUtils.covertJsonObjectToJsonArray(productSelectionObject.getJSONObject("Products").get("Product")));
			
			dtoObject.setProgressStatus(productSelectionObject.getString("ProgressStatus"));

			return dtoObject;
		}
		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : getProductSelectionHierarchy : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_75103);
			throw onBoardingException;
		}

	}

	/**
	 * Returns the raw fetch response without getJMApplication's shape checks, so an empty or error
	 * response reaches the caller as is. The session must carry a tracking id and a save challenge
	 * answer; if either is null the call gives ERR_73015 before any backend call.
	 */
	@Override
	public JSONObject getJMApplicationData(JMSessionDTO jmsObject) throws OnBoardingException {

		try {
			if(jmsObject.getTrackingId() == null || jmsObject.getSaveChallengeAnswer() == null) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_73015);
			}

			 JMBackendDelegate jmBackendDelegate = DBPAPIAbstractFactoryImpl
                    .getBackendDelegate(JMBackendDelegate.class);
            JSONObject response = jmBackendDelegate.getApplication(jmsObject.getFormCode(), jmsObject.getTrackingId(), jmsObject.getSaveChallengeAnswer(),jmsObject.getRequestKey(),jmsObject.getJSESSIONID());

			return response;
		}
		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : getJMApplicationData : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_71000);
			throw onBoardingException;
		}

	}

	/**
	 * Returns Application without its Applicant and CoApplicant subtrees. The removal acts on the
	 * freshly fetched tree, and nothing is written back.
	 */
	@Override
	public JSONObject getApplicationMeta(JMSessionDTO jmsObject) throws OnBoardingException {

		try {

			JSONObject fullResponse = getJMApplication(jmsObject);

			JSONObject applicationJson = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application");
			
			applicationJson.remove("Applicant");
			applicationJson.remove("CoApplicant");


			return applicationJson;

		}
		catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : getApplicationMeta : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException= new OnBoardingException(ErrorCodeEnum.ERR_71000);
			throw onBoardingException;
		}

	}
	/**
	 * Creates a new form for the session's form code and fills its FundingApplication branch from
	 * the DTO. It returns the create response's tracking code, request key, JSESSIONID and any
	 * Insights.
	 */
	@Override
	public JSONObject createFundingApplication(JMSessionDTO jmsObject, FundingDTO fundingObject) throws OnBoardingException {
		JSONObject response = new JSONObject();
		try {
			JMBackendDelegate jmBackendDelegate = DBPAPIAbstractFactoryImpl.getBackendDelegate(JMBackendDelegate.class);

			JSONObject fullResponse = jmBackendDelegate.createApplication(jmsObject.getFormCode());

			if (!fullResponse.has("trackingCode")) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_75102);
			} else {
				// Unlike createApplicationInJM, the new session is given no save challenge answer
				// before the funding update fetches the application with it.
				JMSessionDTO jmObjectNew = new JMSessionDTO();

				String trackingCode = fullResponse.getString("trackingCode");
				String requestKey = fullResponse.getString("requestKey");
				String JSESSIONID = fullResponse.getString("JSESSIONID");

				jmObjectNew.setFormCode(jmsObject.getFormCode());
				jmObjectNew.setTrackingId(trackingCode);
				jmObjectNew.setRequestKey(requestKey);
				jmObjectNew.setJSESSIONID(JSESSIONID);

				response.put("trackingCode", trackingCode);
				response.put("requestKey", requestKey);
				response.put("JSESSIONID", JSESSIONID);

				if (fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("SFMData").getJSONObject("SystemProfile").has("Insights")) {
					response.put("Insights", fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("SFMData").getJSONObject("SystemProfile").getJSONObject("Insights"));
				}

				// The funding update's response is discarded, but its failures still surface with
				// their own codes.
				updateFundingApplication(jmObjectNew, fundingObject);

			}

			return response;
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception e) {
			logger.error("Error in JMBusinessDelegate : createFundingApplication : " + e.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75102);
		}
	}

	/**
	 * Writes application metadata and party details into the FundingApplication object, which must
	 * already be present in the fetched form.
	 */
	public JSONObject updateFundingApplication(JMSessionDTO jmsObject, FundingDTO fundingOject) throws OnBoardingException {

		try {
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJSON = fullResponse.getJSONObject("AvokaSmartForm");

			JSONObject fundingApplicationJSON = fullJSON.getJSONObject("FundingApplication");

			fundingApplicationJSON.put("ApplicationId", fundingOject.getApplicationId());
			// put followed by putOpt sets a default, because putOpt writes only non-null values. A
			// DTO without a status keeps InProgress, while InReview would replace it;
			// FundingStatus uses the same pattern with Initiated.
			fundingApplicationJSON.put("ApplicationStatus", "InProgress");
			fundingApplicationJSON.putOpt("ApplicationStatus", fundingOject.getApplicationStatus());
			// ApplicationId and StartDate use plain put, so a null value removes any stored one.
			fundingApplicationJSON.put("StartDate", fundingOject.getStartDate());
			fundingApplicationJSON.put("FundingStatus", "Initiated");
			fundingApplicationJSON.putOpt("FundingStatus", fundingOject.getFundingStatus());

			JSONObject applicantJSON = new JSONObject();
			// The applicant party is required: a null one throws and ends as ERR_75104. Each party
			// object is built from scratch, so any other keys a stored Applicant had are dropped.
			PartyDTO applicantParty = fundingOject.getApplicantParty();
			applicantJSON.put("CIF", applicantParty.getCif());
			applicantJSON.put("PartyId", applicantParty.getPartyId());
			applicantJSON.put("PersonalInfo", new JSONObject().put("Email", applicantParty.getEmail())
					.put("FirstName", applicantParty.getFirstName())
					.put("LastName", applicantParty.getLastName()));

			fundingApplicationJSON.put("Applicant", applicantJSON);


			JSONObject coApplicantJSON = new JSONObject();
			PartyDTO coApplicantParty = fundingOject.getCoApplicantParty();

			// Without a co-applicant party, any CoApplicant already stored in FundingApplication
			// is left as it was.
			if (coApplicantParty != null) {
				coApplicantJSON.put("CIF", coApplicantParty.getCif());
				coApplicantJSON.put("PartyId", coApplicantParty.getPartyId());
				coApplicantJSON.put("PersonalInfo", new JSONObject().put("Email", coApplicantParty.getEmail())
						.put("FirstName", coApplicantParty.getFirstName())
						.put("LastName", coApplicantParty.getLastName()));
				fundingApplicationJSON.put("CoApplicant", coApplicantJSON);
			}

			fullJSON.put("FundingApplication", fundingApplicationJSON);
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJSON).toString();
			JSONObject response = updateJMApplication(jmsObject, updatePayload);
			return response;
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in JMBusinessDelegate : updateFundingApplication : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75104);
		}
	}

	/**
	 * Puts the Funding.FundingProducts object into the DTO without converting it. Both objects
	 * must exist, or the call fails with ERR_75103.
	 */
	@Override
	public FundingDTO getFundingProducts(JMSessionDTO jmsObject) throws OnBoardingException{
		try {
			FundingDTO fundingDTO = new FundingDTO();
			
			JSONObject fullResponse = getJMApplication(jmsObject);
			
			JSONObject fundingProducts = fullResponse.getJSONObject("AvokaSmartForm")
											.getJSONObject("Funding")
											.getJSONObject("FundingProducts");
			
			fundingDTO.setFundingProducts(fundingProducts);
			
			return fundingDTO;
		}
		catch(OnBoardingException onBoardingException) {
			throw onBoardingException;
		}
		catch(Exception exception) {
			logger.error("Error in JMBusinessDelegate : getFundingProducts : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75103);
		}
	}
	/**
	 * Sets Funding.FundingType and sends the form back. A null type removes the key, because
	 * org.json put drops null values.
	 */
	@Override
	public JSONObject updateFundingType(FundingDTO fundingObject, JMSessionDTO jmsObject) throws OnBoardingException {
		
		try {
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");

			fullJson.getJSONObject("Funding").put("FundingType", fundingObject.getFundingType());
			
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();
			JSONObject response = updateJMApplication(jmsObject, updatePayload);

			return response;
		}
		catch(OnBoardingException onBoardingException){
			throw onBoardingException;
		}
		catch(Exception exception) {
			logger.error("Error in JMBusinessDelegate : updateFundingType : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75104);
		}

	}
	/**
	 * FundingType must be a string; a missing Funding object or key gives ERR_75103.
	 */
	@Override
	public FundingDTO getFundingType(JMSessionDTO jmsObject) throws OnBoardingException {
		
		try {
			
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fundingApplication = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Funding");
			FundingDTO fundingObject = new FundingDTO();
			fundingObject.setFundingType(fundingApplication.getString("FundingType"));

			return fundingObject;
			
		}
		catch(OnBoardingException onBoardingException) {
			throw onBoardingException;
		}
		catch(Exception exception) {
			logger.error("Error in JMBusinessDelegate : getFundingType : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75103);
		}
	}
	/**
	 * Projects the stored products into a client shape: ProductRef becomes ProductId and
	 * ProductGroupRef becomes ProductGroup. CD plans, when present, are copied field by field into
	 * CdPlans.
	 */
	@Override
	public JSONObject getProductsSelected(JMSessionDTO jmsObject) throws OnBoardingException {

    	try {
			JSONObject fullResponse =  getJMApplication(jmsObject);
			JSONObject productSelection = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").getJSONObject("ProductSelection");

			// A ProductSelection without Products fails with ERR_75103 straight away. Inside the
			// loop get throws on any absent key, so every listed field must exist on each product
			// and plan.
			if (!productSelection.has("Products")) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_75103);
			}

			JSONObject product = new JSONObject();
			JSONArray products = new JSONArray();
			JSONArray productArray = CommonUtils.covertJsonObjectToJsonArray(productSelection.getJSONObject("Products").get("Product"));

			productArray.forEach(prod -> {
				JSONObject productObj = (JSONObject) prod;
				JSONObject dataObj = new JSONObject();
				dataObj.put("ProductId", productObj.get("ProductRef"));
				dataObj.put("ProductName", productObj.get("ProductName"));
				dataObj.put("ProductGroup", productObj.get("ProductGroupRef"));



				 if (productObj.has("CDSelection")) {
			        	// CDSelection must hold CDPlans.CDPlan, which goes through
			        	// CommonUtils.covertJsonObjectToJsonArray like Product. Values are copied
			        	// with their stored types, so numbers stay numbers.
			        	JSONArray cdPlanArray = CommonUtils.covertJsonObjectToJsonArray(productObj.getJSONObject("CDSelection").getJSONObject("CDPlans").get("CDPlan"));
			        	JSONArray cdPlans = new JSONArray();
			        	cdPlanArray.forEach(cdp -> {
							JSONObject cdpObj = (JSONObject) cdp;
							JSONObject cdpDataObj = new JSONObject();
							cdpDataObj.put("CDPlanId", cdpObj.get("CDPlanId"));
							cdpDataObj.put("MinDepositAmount", cdpObj.get("MinDepositAmount"));
							cdpDataObj.put("MaxDepositAmount", cdpObj.get("MaxDepositAmount"));
							cdpDataObj.put("Term", cdpObj.get("Term"));
							cdpDataObj.put("DepositAmount", cdpObj.get("DepositAmount"));
							cdpDataObj.put("InterestRate", cdpObj.get("InterestRate"));
							cdpDataObj.put("APY", cdpObj.get("APY"));
			        		cdPlans.put(cdpDataObj);
			        	});
			        	dataObj.put("CdPlans", cdPlans);
		        }
				 products.put(dataObj);
			});
			product.put("Products", products);

			return product;
    	} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in JMBusinessDelegate : getProductsSelected : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75103);
		}
	}

	/**
	 * Overwrites Funding.FundingStatus and sends the form back; a null status removes the key.
	 */
	@Override
	public JSONObject updateFundingStatus(FundingDTO fundingObject, JMSessionDTO jmsObject)
			throws OnBoardingException {

		try {
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");

			fullJson.getJSONObject("Funding").put("FundingStatus", fundingObject.getFundingStatus());
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();
			JSONObject response = updateJMApplication(jmsObject, updatePayload);

			return response;
		}
		catch(OnBoardingException onBoardingException) {
			throw onBoardingException;
		}catch (Exception exception) {
			logger.error("Error in JMBusinessDelegate : updateFundingStatus : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75104);
		}

	}
	/**
	 * Copies the same six debit fields onto every funding product, so all products share one debit
	 * account. A null DTO field removes that key from each product.
	 */
	@Override
	public JSONObject updatePaymentDetails(FundingDTO fundingDTO, JMSessionDTO jmsObject)
			throws OnBoardingException {
		try {
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");

			JSONObject fundingJSON = fullJson.getJSONObject("Funding");
			JSONObject fundingProductsJSON = fundingJSON.getJSONObject("FundingProducts");

			JSONArray fundingProductArray = CommonUtils.covertJsonObjectToJsonArray(fundingProductsJSON.get("FundingProduct"));

			int size = fundingProductArray.length();

			for (int i = 0; i < size; i++) {

				fundingProductArray.getJSONObject(i).put("DebitAccount", fundingDTO.getDebitAccount());
				fundingProductArray.getJSONObject(i).put("DebitCurrency", fundingDTO.getDebitCurrency());
				fundingProductArray.getJSONObject(i).put("DebitIBAN", fundingDTO.getDebitIBAN());
				fundingProductArray.getJSONObject(i).put("DebitRoutingNumber", fundingDTO.getDebitRoutingNumber());
				fundingProductArray.getJSONObject(i).put("DebitAccountType", fundingDTO.getDebitAccountType());
				fundingProductArray.getJSONObject(i).put("BankName", fundingDTO.getBankName());

			}

			// FundingProduct is written back as the JSONArray built above, whatever shape it had
			// before.
			fundingJSON.put("FundingProducts", new JSONObject().put("FundingProduct", fundingProductArray));
			fullJson.put("Funding", fundingJSON);

			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();
			JSONObject response = updateJMApplication(jmsObject, updatePayload);

			return response;

		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updatePaymentDetails : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}
	}

	/**
	 * Replaces FundingProducts with an object holding only the DTO's FundingProduct value. Debit
	 * fields stored on the old products survive only if the DTO's value includes them.
	 */
	@Override
	public JSONObject updateFundingAllocation(FundingDTO fundingDTO, JMSessionDTO jmsObject)
			throws OnBoardingException {
		try {
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");

			JSONObject fundingJSON = fullJson.getJSONObject("Funding");

			fundingJSON.put("FundingProducts", new JSONObject().put("FundingProduct", fundingDTO.getFundingProduct()));
			fullJson.put("Funding", fundingJSON);

			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();
			JSONObject response = updateJMApplication(jmsObject, updatePayload);

			return response;

		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			String errorMsg = "Error in JMBusinessDelegate : updateFundingAllocation : " + exception.toString();
			logger.error(errorMsg);
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}
	}

	/**
	 * Records the section under Application.LastEditedSection.ResponsiveWeb, replacing the whole
	 * LastEditedSection object. Any coded failure, including ERR_77215 from the fetch, becomes
	 * ERR_75104. Other exceptions, such as a JSONException from a missing Application, are not
	 * caught here and reach the caller unchanged.
	 */
	@Override
	public JSONObject updateLasteEditedSection(JMSessionDTO jmsObject, String lastEditedSection) throws OnBoardingException {
		JSONObject response = null;
		try {
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
			JSONObject applicationJson = fullJson.getJSONObject("Application");
			JSONObject lastEditedSectionJson = new JSONObject();
			lastEditedSectionJson.put("ResponsiveWeb", lastEditedSection);
			applicationJson.put("LastEditedSection", lastEditedSectionJson );
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();
			response = updateJMApplication(jmsObject, updatePayload.toString());
			return response;
		} catch (OnBoardingException e) {
			OnBoardingException onBoardingException = new OnBoardingException(ErrorCodeEnum.ERR_75104);
			throw onBoardingException;
		}
	}

	/**
	 * Looks up the transaction by tracking code through the GETTRANSACTION service and returns the
	 * Status of the first data extract. A response without dataExtracts gives ERR_75304. An empty
	 * array or a missing Status throws a JSONException that is not wrapped.
	 */
	@Override
	public String getApplicationStatus(String applicationId) throws OnBoardingException, Exception {
		Map<String, Object> requestParameters = new HashMap<>();
		requestParameters.put("trackingCode", applicationId);

		JSONObject response = OnboardingServices.GETTRANSACTION.invokeServiceAndGetJSON(null, requestParameters);
		if (response.has("dataExtracts")) {
			return response.getJSONArray("dataExtracts").getJSONObject(0).getString("Status");
		}
		throw new OnBoardingException(ErrorCodeEnum.ERR_75304);
	}

	/**
	 * Same lookup as getApplicationStatus but returns the whole response; verifyJMSession relies
	 * on the ERR_75304 thrown here when dataExtracts is absent.
	 */
	@Override
	public JSONObject getTransactionDetails(String applicationId) throws OnBoardingException, Exception {
		Map<String, Object> requestParameters = new HashMap<>();
		requestParameters.put("trackingCode", applicationId);

		JSONObject response = OnboardingServices.GETTRANSACTION.invokeServiceAndGetJSON(null, requestParameters);
		if (response.has("dataExtracts")) {
			return response;
		}
		throw new OnBoardingException(ErrorCodeEnum.ERR_75304);
	}

	/**
	 * Stores an account number on the product whose ProductRef equals productId. Without a CD plan
	 * the number goes straight into AccountNumber. With one, AccountNumber holds JSON text keyed
	 * by CD plan id.
	 */
	@Override
	public void updateAccountNumber(JMSessionDTO jmsObject, String productId, String cdPlanId, String accountNumber) throws OnBoardingException {

    	try {
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
			JSONObject productSelectionObj = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Application").getJSONObject("ProductSelection");
			JSONArray products = CommonUtils.covertJsonObjectToJsonArray(productSelectionObj.getJSONObject("Products").get("Product"));
			// The loop stops at the first match. If no product matches, no account number is
			// written, but the form is still sent back.
			for (int index = 0; index < products.length(); index++) {
				if (products.getJSONObject(index).getString("ProductRef").equals(productId)) {
					if (StringUtils.isEmpty(cdPlanId)) {
						products.getJSONObject(index).put("AccountNumber", accountNumber);
					} else {
						JSONObject accNumberJSON;
						String exAccountNumber = products.getJSONObject(index).optString("AccountNumber");
						// Example: with AccountNumber empty, cdPlanId P1 and number 111, the
						// stored text becomes {"P1":"111"}; a later call with P2 and 222 parses it
						// and stores text holding both entries. A stored plain number that is not
						// JSON text makes the parse throw, and the call ends with ERR_75104.
						if (StringUtils.isBlank(exAccountNumber)) {
							accNumberJSON = new JSONObject();
							accNumberJSON.put(cdPlanId, accountNumber);
						} else {
							accNumberJSON = new JSONObject(exAccountNumber);
							accNumberJSON.put(cdPlanId, accountNumber);
						}
						products.getJSONObject(index).put("AccountNumber", accNumberJSON.toString());
					}
					break;
				} else {
					productSelectionObj.getJSONObject("Products").put("Product", products);
				}
			}
			fullJson.getJSONObject("Application").put("ProductSelection", productSelectionObj);
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();
			updateJMApplication(jmsObject, updatePayload.toString());
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in JMBusinessDelegate : udpateAccountNumber : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75104);
		}
	}

	/**
	 * Marks Funding.FundingStatus with a timeout: an empty status becomes WorkflowTimeOut, and a
	 * set one gets -WorkflowTimeOut appended, so Initiated turns into Initiated-WorkflowTimeOut.
	 * Each call appends again. FundingStatus must already exist as a string, or the call ends with
	 * ERR_75104.
	 */
	@Override
	public void updateWorkflowTimeOut(JMSessionDTO jmsObject) throws OnBoardingException {
    	try {
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");

			if (StringUtils.isEmpty(fullJson.getJSONObject("Funding").getString("FundingStatus"))) {
				fullJson.getJSONObject("Funding").put("FundingStatus", "WorkflowTimeOut");
			} else {
				String fundingStatus = fullJson.getJSONObject("Funding").getString("FundingStatus");
				fullJson.getJSONObject("Funding").put("FundingStatus", fundingStatus + "-WorkflowTimeOut");
			}

			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();
			updateJMApplication(jmsObject, updatePayload);
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in JMBusinessDelegate : updateWorkflowTimeOut : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75104);
		}
	}

	/**
	 * Sets PaymentReference on the first funding product whose FundingProductId equals productId.
	 * With no match nothing is set, but the form is still written back.
	 */
	@Override
	public void updatePaymentReference(FundingDTO fundingDTO, String productId, JMSessionDTO jmsObject) throws OnBoardingException {
		try {
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
			JSONObject fundingObj = fullResponse.getJSONObject("AvokaSmartForm").getJSONObject("Funding");
			JSONArray fundingProductsArray = CommonUtils.covertJsonObjectToJsonArray(fundingObj.getJSONObject("FundingProducts").get("FundingProduct"));
			for (int index = 0; index < fundingProductsArray.length(); index++) {
				if (fundingProductsArray.getJSONObject(index).getString("FundingProductId").equals(productId)) {
					fundingProductsArray.getJSONObject(index).put("PaymentReference", fundingDTO.getPaymentReference());
					break;
				} else {
					fundingObj.getJSONObject("FundingProducts").put("FundingProduct", fundingProductsArray);
				}
			}
			fullJson.put("Funding", fundingObj);
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();
			updateJMApplication(jmsObject, updatePayload.toString());
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in JMBusinessDelegate : updatePaymentReference : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75104);
		}
	}

	/**
	 * Sends the DTO, turned into JSON through its getters, to the backend's workspace task call. A
	 * non-zero opstatus counts as failure, and a missing one reads as 0 through optInt. Every
	 * failure, including the one thrown here, is logged and reported as ERR_75104.
	 */
	@Override
	public JSONObject createWorkspaceTask(WorkspaceDTO worksapceDTO) throws OnBoardingException {
		try {
			JMBackendDelegate jmBackendDelegate = DBPAPIAbstractFactoryImpl.getBackendDelegate(JMBackendDelegate.class);
			JSONObject response = jmBackendDelegate.createWorkspaceTask(new JSONObject(worksapceDTO));
			if (response.optInt("opstatus") != 0)
				throw new OnBoardingException(ErrorCodeEnum.ERR_75104);
			return response;
		} catch (Exception e) {
			logger.error("Error in JMBusinessDelegate : createWorkspaceTask : " + e.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75104);
		}
	}

	/**
	 * Sets Application.Status and sends the form back. Before the write it updates the caller's
	 * session object in place with the request key and JSESSIONID from the fetch, so both the
	 * update and the caller use those values. optString yields an empty string when either is
	 * absent, and the same session object is returned.
	 */
	@Override
	public JMSessionDTO updateApplicationStatus(JMSessionDTO jmsObject, String status) throws OnBoardingException {
		try {
			JSONObject fullResponse = getJMApplication(jmsObject);
			JSONObject fullJson = fullResponse.getJSONObject("AvokaSmartForm");
			fullJson.getJSONObject("Application").put("Status", status);
			String updatePayload = new JSONObject().put("AvokaSmartForm", fullJson).toString();
			jmsObject.setRequestKey(fullResponse.optString("requestKey"));
			jmsObject.setJSESSIONID(fullResponse.optString("JSESSIONID"));
			updateJMApplication(jmsObject, updatePayload);
			return jmsObject;
		} catch (OnBoardingException onBoardingException) {
			throw onBoardingException;
		} catch (Exception exception) {
			logger.error("Error in JMBusinessDelegate : updateApplicationStatus : " + exception.toString());
			throw new OnBoardingException(ErrorCodeEnum.ERR_75104);
		}
	}
}
