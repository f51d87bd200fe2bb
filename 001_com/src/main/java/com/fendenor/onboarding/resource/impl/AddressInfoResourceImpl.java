/*
 * Saves and reads the address section of an onboarding application. updateAddressInfo takes the
 * application id and form code from the session and resolves the digital profile id and lead id
 * from the payload's ApplicantType. It then writes the AddressInfo section, records it in the
 * metadata, and sends the payload to the lead when a lead id exists. getAddressInfoData reads that
 * section back by profile id, and the protected helpers turn validated request parameters into a
 * JSONObject, DTO or Result. Failures travel as OnBoardingException, which the public methods turn
 * into error details on the returned Result.
 */
package com.fendenor.onboarding.resource.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.dto.AddressInfoDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.AddressInfoResource;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.OnboardingUtilities;
import com.fendenor.onboarding.utilities.SessionManager;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.onboarding.utils.DataValidator;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class AddressInfoResourceImpl implements AddressInfoResource{
    /**
     * The only field; every other value lives in local variables or the session.
     */
    private static final Logger logger = LogManager.getLogger(AddressInfoResourceImpl.class);

    @Override
    public Result updateAddressInfo(String methodID, Object[] inputArray, DataControllerRequest request, 
            DataControllerResponse response) {
        Result result = new Result();
        try {

            // Both session values are read first and are passed to every storage call below, the
            // form code serving as the entity definition code for the application's sections.
            String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
            String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(request);
            
            DataValidator dataValidator = new DataValidator();
            // Receives the same Result that is later returned, and runs before any storage call,
            // so if it throws, nothing has been written yet.
            dataValidator.validateData(inputArray, request, result);

            // Stays empty when ApplicantType is absent or matches neither value, and that empty id
            // is then put into the payload and used for the section write.
            String digitalProfileId = "";
            JSONObject payload = OnboardingUtilities.getJSONFromRequest(request);
            
            String leadId = null;
            String leadDefinitionCode = EnvironmentConfiguration.LEAD_ENTITY_DEFINITION.getValue(request);
            StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
            
          //co-app
		    if(payload.has("ApplicantType")) {
		   		 // The match ignores case, so "applicant" or "COAPPLICANT" select the same
		   		 // branches. The primary applicant's ids come from the session, while a
		   		 // co-applicant's profile id comes from the payload and request and their lead id
		   		 // from the stored ApplicantMetaData section for that profile.
		   		 if(payload.get("ApplicantType").toString().equalsIgnoreCase("Applicant")) {
		   		digitalProfileId = IdentityUtilities.getUserIdFromSession(request);
		   		
		   		leadId = IdentityUtilities.getLeadIdFromSession(request);
		   		
		   	}else if(payload.get("ApplicantType").toString().equalsIgnoreCase("CoApplicant")){
		   		digitalProfileId = OnboardingUtilities.getDigitalProfileId(payload, request);
		   		
		   		JSONObject applicantMetaDataObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId, 
		    			"ApplicantMetaData_" + digitalProfileId);
		   		
		   		// optString yields an empty string when LeadId is missing, which makes the
		   		// isNotBlank check below skip the lead update instead of failing.
		   		leadId = applicantMetaDataObj.optString("LeadId");
		   	}
		   }
            // Overwrites any DigitalProfileId the client sent, so the stored section carries the
            // id resolved above.
            payload.put("DigitalProfileId", digitalProfileId);
            
            // Create AddressInfo Section
            JSONObject responseObj = storageBusinessDelegate.createAddressInfo(entityDefintionCode, applicationId,
                    payload, digitalProfileId);

            // Update the Metadata section with status
            storageBusinessDelegate.updateMetaData(entityDefintionCode, applicationId, payload,
                    "AddressInfo");
            
            // The section and metadata are already written at this point, so a failure in the lead
            // update leaves them in place while the call still ends in an error Result.
            if (StringUtils.isNotBlank(leadId)) {// Update only when leadId is available
            		storageBusinessDelegate.updateAddressInfoLeadData(leadDefinitionCode, leadId, payload,	"Address_Physical_Home"); 
    		}
            
            // get throws if the create response has no id; that exception lands in the generic
            // catch and turns the call into ERR_73200 even though the writes above have happened.
            result.addParam("id", responseObj.get("id").toString());
        }catch(OnBoardingException onBoardingException) {
        	// OnBoardingException is handled first so its own error code reaches the caller;
        	// anything else is logged and reported under ERR_73200.
        	result = onBoardingException.updateResultObject(result);
        }
        catch (Exception exception) {
            String errorMsg = "Error in AddressInfoResourceImpl : updateAddressInfo : " + exception.toString();
            logger.error(errorMsg);
            result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
        }
        return result;
    }

    /**
     * Reads the six address parameters, treating a missing one as an empty string, and checks them
     * in a fixed order, throwing on the first failure with the field name appended. For example,
     * with City "St. John's" and Zipcode "SW1A 1AA", the city passes the name pattern but the zip
     * fails on the space, giving the Zip Code message.
     */
    protected JSONObject populateAddressInfo(DataControllerRequest request) throws OnBoardingException {
        JSONObject addressInfoObj = new JSONObject();
        try {
        	String addressLine1 = (request.getParameter("AddressLine1")!=null)?request.getParameter("AddressLine1"):"";
            String addressLine2 = (request.getParameter("AddressLine2")!=null)?request.getParameter("AddressLine2"):"";
            String city = (request.getParameter("City")!=null)?request.getParameter("City"):"";
            String state = (request.getParameter("State")!=null)?request.getParameter("State"):"";
            String country = (request.getParameter("Country")!=null)?request.getParameter("Country"):"";
            String zipcode = (request.getParameter("Zipcode")!=null)?request.getParameter("Zipcode"):"";

            if (!isValidAddressLine(addressLine1)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :Address Line 1");
                throw onBoardingException;
            }
            
            if (!addressLine2.isEmpty()&&!isValidAddressLine(addressLine2)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :Address Line 2");
                throw onBoardingException;
            }
            
            if (!isValidName(city)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :City");
                throw onBoardingException;
            }
            // State and Country use the ASCII id pattern, so "Québec" is rejected here even though
            // the same letters would pass the City check.
            if (!isValidID(state)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :State");
                throw onBoardingException;
            }
            if (!isValidID(country)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :Country");
                throw onBoardingException;
            }    
            if (!isValidAlphaNumeric(zipcode)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :Zip Code");
                throw onBoardingException;
            }
            // The output key is ZipCode although the request parameter read above is Zipcode.
            addressInfoObj.put("AddressLine1",addressLine1 );
            addressInfoObj.put("AddressLine2", addressLine2);
            addressInfoObj.put("City",city);
            addressInfoObj.put("State",state);
            if(country == null)
            	country = "";
            addressInfoObj.put("Country", country);
            addressInfoObj.put("ZipCode", zipcode);

            return addressInfoObj;
        }catch(OnBoardingException onBoardingException) {
            throw onBoardingException;
        }catch (Exception exception) {
            OnBoardingException onBoardingException = new OnBoardingException(
                    ErrorCodeEnum.ERR_73200);
            onBoardingException.appendToErrorMessage(exception.toString());
            throw onBoardingException;
        }
    }
   
    
    /**
     * Repeats the parameter reading and validation of populateAddressInfo but fills an
     * AddressInfoDTO; the two copies of the checks are independent, so editing one does not change
     * the other.
     */
    protected AddressInfoDTO populateAddressInfoDetails(DataControllerRequest dcRequest) throws OnBoardingException {
        AddressInfoDTO addressInfoDTO = new AddressInfoDTO();
        try {
            String addressLine1 = (dcRequest.getParameter("AddressLine1")!=null)?dcRequest.getParameter("AddressLine1"):"";
            String addressLine2 = (dcRequest.getParameter("AddressLine2")!=null)?dcRequest.getParameter("AddressLine2"):"";
            String city = (dcRequest.getParameter("City")!=null)?dcRequest.getParameter("City"):"";
            String state = (dcRequest.getParameter("State")!=null)?dcRequest.getParameter("State"):"";
            String country = (dcRequest.getParameter("Country")!=null)?dcRequest.getParameter("Country"):"";
            String zipcode = (dcRequest.getParameter("Zipcode")!=null)?dcRequest.getParameter("Zipcode"):"";
            
            if (!isValidAddressLine(addressLine1)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :Address Line 1");
                throw onBoardingException;
            }
            
            if (!addressLine2.isEmpty()&&!isValidAddressLine(addressLine2)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :Address Line 2");
                throw onBoardingException;
            }
            
            if (!isValidName(city)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :City");
                throw onBoardingException;
            }
            if (!isValidID(state)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :State");
                throw onBoardingException;
            }
            if (!isValidID(country)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :Country");
                throw onBoardingException;
            }    
            if (!isValidAlphaNumeric(zipcode)) {
                OnBoardingException onBoardingException = new OnBoardingException(
                        ErrorCodeEnum.ERR_73207);
                onBoardingException.appendToErrorMessage(" for the field :Zip Code");
                throw onBoardingException;
            }
            
            addressInfoDTO.setAddressLine1(addressLine1);
            addressInfoDTO.setAddressLine2(addressLine2);
            addressInfoDTO.setCity(city);
            addressInfoDTO.setState(state);
            if(country == null)
            	country = "";
            addressInfoDTO.setCountry(country);
            addressInfoDTO.setZipCode(zipcode);
            

            return addressInfoDTO;
        }catch(OnBoardingException onBoardingException) {
            throw onBoardingException;
        }catch (Exception exception) {
            OnBoardingException onBoardingException = new OnBoardingException(
                    ErrorCodeEnum.ERR_73200);
            onBoardingException.appendToErrorMessage(exception.toString());
            throw onBoardingException;
        }
    }
    
    /**
     * Copies the DTO fields into a JSONObject, logs it at info level and converts it into a Result
     * with CommonUtils; any exception is replaced by ERR_73400 with no cause attached.
     */
    protected Result constructIdentityInfoResult(AddressInfoDTO addressInfoDTO) throws OnBoardingException {
        Result addressInfoResult = new Result();
        try {
            JSONObject addressInfoJSON = new JSONObject();

            addressInfoJSON.put("AddressLine1", addressInfoDTO.getAddressLine1());
            addressInfoJSON.put("AddressLine2", addressInfoDTO.getAddressLine2());
            addressInfoJSON.put("City", addressInfoDTO.getCity());
            addressInfoJSON.put("State", addressInfoDTO.getState());
            addressInfoJSON.put("Country", addressInfoDTO.getCountry());
            // Writes the key as Zipcode here, while populateAddressInfo writes ZipCode.
            addressInfoJSON.put("Zipcode", addressInfoDTO.getZipCode());
            addressInfoJSON.put("PersonalInfo_id", addressInfoDTO.getZipCode());

            logger.info("### constructaddressInfoJSON : addressInfoJSON: " + addressInfoJSON.toString());
            addressInfoResult = CommonUtils.getResultObjectFromJSONObject(addressInfoJSON);
            return addressInfoResult;
        } catch (Exception exception) {
            OnBoardingException onBoardingException = new OnBoardingException(
                    ErrorCodeEnum.ERR_73400);
            throw onBoardingException;
        }
    }
    
    /**
     * Resolves the profile id the same way as updateAddressInfo but does no lead lookup, and
     * returns the stored AddressInfo_ section for that id converted to a Result; the local result
     * is used only when an exception is caught.
     */
    @Override
    public Result getAddressInfoData(String methodID, Object[] inputArray, DataControllerRequest dcRequest,
    		DataControllerResponse dcResponse) {
    	Result result = new Result();
        try {
        	String digitalProfileId = "";
        	String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(dcRequest);
            String entityDefintionCode = SessionManager.FORM_CODE.retreiveFromSession(dcRequest);
        	
            JSONObject payload = OnboardingUtilities.getJSONFromRequest(dcRequest);
            if(payload.has("ApplicantType")) {
        		 if(payload.get("ApplicantType").toString().equalsIgnoreCase("Applicant")) {
        			 digitalProfileId = IdentityUtilities.getUserIdFromSession(dcRequest);
        		 }else if(payload.get("ApplicantType").toString().equalsIgnoreCase("CoApplicant")){
        			 digitalProfileId = OnboardingUtilities.getDigitalProfileId(payload,dcRequest);
        		 }
        	 }
            
            StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl.getBusinessDelegate(StorageBusinessDelegate.class);
            JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode,applicationId,"AddressInfo_" + digitalProfileId);          
            return CommonUtils.getResultObjectFromJSONObject(responseObj);

        } catch(OnBoardingException onBoardingException) {
        	result = onBoardingException.updateResultObject(result);
        } catch (Exception exception) {
            String errorMsg = "Error in AddressInfoResourceImpl : getAddressInfoData : " + exception.toString();
            logger.error(errorMsg);
            result = ErrorCodeEnum.ERR_73200.updateResultObject(result);
        }
        return result;
    }

    /**
     * Accepts ASCII letters, digits and hyphens only, so "US" or "CA-ON" pass while "New York"
     * fails on the space.
     */
    private boolean isValidID(String alphaNumeric) throws OnBoardingException {
        try {
            String regx ="^[a-zA-Z0-9-]+$";
            return validateRegex(alphaNumeric,regx);
        } catch (OnBoardingException onBoardingException) {
            throw onBoardingException;
        }  
    }
    
    /**
     * \p{L} matches letters from any script, so accented names pass; digits are not allowed, so
     * "Route 66" fails as a city.
     */
    private boolean isValidName(String name) throws OnBoardingException {
        try {
            String regx = "^[\\p{L} .',-]+$";
            return validateRegex(name,regx);
        } catch (OnBoardingException onBoardingException) {
            throw onBoardingException;
        }  
    }
    
    /**
     * Allows letters from any script, digits, spaces and the listed punctuation such as slash,
     * hash and parentheses, so "Flat 4/B, 12 Main St." passes while a value containing @ or a
     * newline fails.
     */
    private boolean isValidAddressLine(String addressLine) throws OnBoardingException {
        try {
            String regx = "^[\\p{L}0-9-, .'/;:&#()]+$";
            return validateRegex(addressLine,regx);
        } catch (OnBoardingException onBoardingException) {
            throw onBoardingException;
        }  
    }
    
    /**
     * Stricter than isValidID because hyphens are not allowed: "12345" passes but "12345-6789"
     * fails.
     */
    private boolean isValidAlphaNumeric(String alphaNumeric) throws OnBoardingException {
        try {
            String regx ="^[a-zA-Z0-9]+$";
            return validateRegex(alphaNumeric,regx);
        } catch (OnBoardingException onBoardingException) {
            throw onBoardingException;
        }  
    }
    
    /**
     * Compiles the pattern on every call and returns false for null before matching; matches()
     * requires the whole value to fit the pattern, not just a substring. Any unexpected error
     * becomes an OnBoardingException carrying ERR_73200 and the logged message.
     */
    private boolean validateRegex(String value, String regx) throws OnBoardingException{
        try {
            Pattern pat =Pattern.compile(regx);
            if(value == null)
                return false;
            return pat.matcher(value).matches();
        } catch (Exception exception) {
            String errorMsg = "Error in DataValidator : validateRegex : " + exception.toString();
            logger.error(errorMsg);
            OnBoardingException onBoardingException = new OnBoardingException(
                    ErrorCodeEnum.ERR_73200.getErrorCodeAsString(), errorMsg);
            throw onBoardingException;
        }
    }
}
