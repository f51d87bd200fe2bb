/*
 * Defines a fixed catalogue of numeric codes paired with message texts, grouped into numeric bands
 * by area, and writes a chosen entry into Kony Fabric responses. Each constant receives its code
 * and text once, in the constructor, and never changes them, so one instance can be shared by
 * every request. Callers get a fresh Result from constructResultObject, add to an existing Result
 * with updateResultObject (a null Result falls through to a new one), or push a JSON payload into
 * a FabricResponseManager. In every case the code goes out as a decimal string under dbpErrCode
 * and the text under dbpErrMsg, the same two keys OnBoardingException writes, so clients read both
 * sources alike.
 */
package com.fendenor.onboarding.errorhandling;

import com.google.gson.JsonObject;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;

/**
 * Not every constant is a failure: ERR_72000, ERR_74001, ERR_75001 and ERR_75006, among others,
 * carry success texts. They are still written under the same dbpErrCode and dbpErrMsg keys, so a
 * client can tell success from failure only by the code value, not by the key.
 */
public enum ErrorCodeEnum {
	/**
	 * Generic fallback: OnBoardingException substitutes this entry when it is built from a null
	 * constant, so its text has to stay meaningful for any unexpected failure.
	 */
	ERR_71000(71000, "An unknown error occurred while processing the request"),
	ERR_71001(71001, "Authentication Error - Not authorized for this request"),
	ERR_71002(71002, "Resource not found"),
	ERR_71003(71003, "Link has expired"),
	ERR_71004(71004, "CoApplicant is removed by Applicant"),
	ERR_71005(71005, "Null response recieved from backend"),
	ERR_71006(71006, "Reinvite Successful"),
	ERR_71007(71007, "No Active CoApplicant found"),
	ERR_71008(71008, "Error in SessionManager"),
	ERR_71009(71009, "Values in session are null or empty"),
	ERR_71010(71010, "Application is already submitted"),
	ERR_71011(71011, "Payload is empty"),
	ERR_71012(71012, "Error occured in Data Validator"),
	ERR_71013(71013, "Error occured while reading the resource file"),
	ERR_71014(71014, "Error occured in Data Validation : Invalid Ruleset Value in Config"),
	ERR_71015(71015, "Failed to retreive phone number for user"),
	ERR_71016(71016, "Inline invocation error"),
	ERR_71017(71017, "Error while generating JWT token"),

	/*Login Messages*/
	ERR_72000(72000, "Authentication Successful"),
	ERR_72001(72001, "Invalid Username/password"),
	ERR_72002(72002, "Missing Username/password"),
	ERR_72003(72003, "Invalid token received in request"),
	
	/*Product Based Error Codes*/
	// Product - Accounts
	ERR_73001(73001, "Attempted Operation not available for the Object"),
	ERR_73002(73002, "Property not found in LoansServiceURLCollection.properties"),
	ERR_73003(73003, "Limit Exceeded for Multiple Answers"),
	ERR_73004(73004, "records already present in db for Application"),
	ERR_73005(73005, "Error while executing RDBMS Integration service"),
	ERR_73006(73006, "Unable to get the count of records in DB"),
	ERR_73007(73007, "id field in Application can't be missing or empty"),
	ERR_73008(73008, "Application_id can't be missing or empty"),
	ERR_73009(73009, "ApplicantType can't be missing or empty"),
	ERR_73010(73010, "Incorrect date format in one or more payload values"),
	ERR_73011(73011, "An integrity constraint violation occurred while inserting data into database"),
	ERR_73012(73012, "Exception occurred while inserting data into database"),
	ERR_73013(73013, "Syntax Error in query"),
	ERR_73014(73014, "Timeout occurred while accessing Database"),
	ERR_73015(73015, "Invalid data/parameters provided"),
	ERR_73016(73016, "A record with same identifier(s) already exists"),
	ERR_73017(73017, "Error in establishing connection to database"),
	ERR_73018(73018, "Foreign key reference is missing"),
	ERR_73019(73019, "Length too long for the field"),
	ERR_73020(73020, "Invalid credentials for database"),
	ERR_73021(73021, "ApplicationId is missing or empty"),
	ERR_73022(73022, "Last Updated Section Cannot be empty"),
	ERR_73023(73023, "Last Updated Section has invalid data "),
	ERR_73024(73024, "Payload does not have the entry key"),
	ERR_73025(73025, "LeadId is missing in the event payload"),
	ERR_73026(73026, "Lead Entity Definition Code is missing in runtime params"),
	ERR_73027(73027, "Entity Definition Code is missing or empty"),
	
	// Product - Lead
	ERR_73100(73100, "Object create failed"),
	ERR_73101(73101, "Object creation failed - Missing values for mandatory param(s)"),
	ERR_73102(73102, "Object creation failed - Datatype & Value mismatch"),
	ERR_73103(73103, "Object creation failed - A record with same identifier(s) already exists."),
	ERR_73104(73104, "Object creation failed - Foreign key reference missing for one/more fields"),
	ERR_73105(73105, "Object creation failed - Value is of Invalid Length for one/more fields"),
	ERR_73106(73106, "Object creation failed - Incorrect format for one/more fields"),
	ERR_73107(73107, "Object creation failed - Value is not within limit for one/more fields"),
	ERR_73108(73108, "Party creation failed"),
	
	/**
	 * Update failures use the 732xx band, parallel to the 731xx create band above. 73200 is the
	 * unqualified failure and the numbered entries after it narrow the cause; delete (733xx), read
	 * (734xx) and submission (735xx) follow the same layout.
	 */
	ERR_73200(73200, "Object update failed"),
	ERR_73201(73201, "Object update failed - Value missing for Primary key(s)"),
	ERR_73202(73202, "Object update failed - Missing values for mandatory param(s)"),
	ERR_73203(73203, "Object update failed - Datatype & Value mismatch"),
	ERR_73204(73204, "Object update failed - A record with same identifier(s) already exists."),
	ERR_73205(73205, "Object update failed - Foreign key reference missing for one/more fields"),
	ERR_73206(73206, "Object update failed - Value is of Invalid Length for one/more fields"),
	ERR_73207(73207, "Object update failed - Incorrect format for one/more fields"),
	ERR_73208(73208, "Object update failed - Value is not within limit for one/more fields"),
	ERR_73209(73209, "Object update failed - T24 Update failed"),
	ERR_73210(73210, "Object update failed - Party Update in Callback operation failed"),
	ERR_73211(73211, "Object update failed - Missing value for ApplicationId"),
	ERR_73212(73212, "Object update failed - Missing value for Product Peference"),
	
	ERR_73300(73300, "Object delete failed"),
	ERR_73301(73301, "Object delete failed - Value missing for Primary key(s)"),
	ERR_73302(73302, "Object delete failed - Referencing Child record(s) present in one/more tables"),
	
	ERR_73400(73400, "Object read failed"),
	ERR_73401(73401, "Object read failed - Value missing for Primary key(s)"),
	ERR_73402(73402, "Object read failed - No records found matching the input query"),
	ERR_73403(73403, "Object read failed - Required Params are missing"),
	
	ERR_73500(73500, "Submittion failed"),
	ERR_73501(73501, "Submittion failed - Failed to submit application in LOS"),
	ERR_73502(73502, "Submittion failed - Application already submitted."),
	
	/*KMS Messages*/
	// Register User
	ERR_74001(74001, "User successfully registered in KMS"),
	ERR_74002(74002, "User registration failed in KMS"),
	ERR_74003(74003, "User details updated successfully"),
	ERR_74004(74004, "User registration updation failed in KMS"),
	
	// Send Email
	ERR_74100(74100, "Email request is queued at the Email server"),
	/**
	 * Entries from here on in this band are failures; ERR_74100, just above, reports a queued
	 * request rather than an error, as ERR_74200 does for SMS.
	 */
	ERR_74101(74101, "Email request failed in KMS"),
	ERR_74102(74102, "Email Template is not available"),
	ERR_74103(74103, "Improper content in the request payload"),
	ERR_74104(74104, "Invalid Email Template Key"),
	ERR_74105(74105, "Required Dynamic Keys missing for provided Email Template Key"),
	ERR_74106(74106, "Failed to send submit email"),
	ERR_74107(74107, "Error in forming resume mail content"),
	ERR_74108(74108, "Failed to decrypt link"),
	ERR_74109(74109, "Failed to send email"),
	ERR_74110(74110, "An Unknown error Occured while sending Email"),
	
	// Send SMS
	ERR_74200(74200, "SMS request is queued at the SMS server"),
	ERR_74202(74202, "SMS Template is not available"),
	ERR_74203(74203, "Improper content in the request payload"),
	ERR_74204(74204, "Invalid SMS Template Key"),
	ERR_74205(74205, "Required Dynamic Keys missing for provided SMS Template Key"),
	
	/*OTP and User Management Error Codes*/
	// OTP management
	ERR_75001(75001, "OTP generated successfully"),
	ERR_75002(75002, "OTP generation failed"),
	ERR_75003(75003, "OTP validated successfully"),
	ERR_75004(75004, "OTP validation failed"),
		
	// User Management
	ERR_75005(75005, "User Registration failed"),
	ERR_75006(75006, "User Registration Successful"),
	
	//OTP Limit Code
	ERR_75007(75007, "OTP Limit Reached"),
	
	/* Repeat Application Error Codes */

	ERR_75101(75101, "An error occured. Please try again"),
	ERR_75102(75102, "Create Application failed"),
	ERR_75103(75103, "Get Application failed"),
	ERR_75104(75104, "Update Application failed"),
	ERR_75105(75105, "Submit Application failed"),
	ERR_75106(75106, "Submit Application Failed"),
	ERR_75107(75107, "Failed to create workspace task"),
	ERR_75108(75108, "Application is already approved or denied"),
	
	/* Credit Decisioning Error Codes */
	// LOS-REST Adapter, APS Impl
	ERR_75201(75201, "Service Call failure"),
	ERR_75202(75202, "No Record found with given Job-id"),
	ERR_75203(75203, "Job already completed with given Job-id"),
	ERR_75204(75204, "Party creation failed"),
	ERR_75205(75205, "Failed to get reference data"),
	
	// Post Processor 
	ERR_75300(75300, "Create DBX prospect failed"),
	ERR_75301(75301, "Associating PartyId with UserId failed"),
	ERR_75302(75302, "CustomerApplication update failed"),
	ERR_75303(75303, "Create customer application failed"),
	ERR_75304(75304, "CustomerApplication read failed"),
	ERR_75305(75305, "Party_id is empty"),
	ERR_75306(75306, "Validation of application id failed"),
	ERR_75307(75307, "Failed to get Customer_Id"),
	ERR_75308(75308, "Failed to get Party_Id"),
	ERR_75309(75309, "Failed to update prospect details"),
	ERR_75310(75310, "Failed to get Customer_Id from backendidentifer"),
	ERR_75311(75311, "Failed to update DBX"),
	ERR_75312(75312, "Failed to get Core Id from backendidentifier"),
	ERR_75313(75313, "Failed to get Customer data"),
	ERR_75314(75314, "Failed to delete backendid from backendidentifier"),
	ERR_75315(75315, "Failed to delete communication details from CustomerCommunication"),
	ERR_75316(75316, "Failed to delete customer details from Customer"),
	ERR_75317(75317, "Failed to get username from customer"),
	
	// Rules Impl
	ERR_75401(75401, "Error invoking RedHat DMN Applicant Rules service"),
	ERR_75402(75402, "Error invoking RedHat DMN Application Rules service"),
	ERR_75403(75403, "DBX Applicant Rules service returned an error response"),
	ERR_75404(75404, "RedHat DMN Applicant Rules service returned an error response"),
	ERR_75405(75405, "RedHat DMN Application Rules service returned an error response"),
	ERR_75406(75406, "RedHat DMN Selfie Rules service returned an error response"),
	
	/* Funding Allocation Error Codes */
	ERR_75601(75601, "Create Application failed"),
	ERR_75602(75602, "Create prospect profile failed"),
	ERR_75603(75603, "Create funding application failed"),
	ERR_75604(75604, "Get Application failed"),
	ERR_75605(75605, "Get funding Application failed"),
	ERR_75606(75606, "Update funding application failed"),
	ERR_75607(75607, "Update funding allocation failed"),
	ERR_75608(75608, "Get Party failed"),
	ERR_75609(75609, "Get Accounts failed"),
	ERR_75610(75610, "Unable to fetch external Account Details"),
	ERR_75611(75611, "Get References failed"),
	ERR_75612(75612, "Get Holdings failed"),
	ERR_75613(75613, "Get Holdings Operation failed"),
	ERR_75614(75614, "Account Id Mismatch - Please Verify the Account Id Once Again"),
	ERR_75615(75615, "Get Products Selected failed"),
	ERR_75616(75616, "Intra Payment Execution failed"),
	ERR_75617(75617, "Payment Reference not found in response"),
	ERR_75618(75618, "Send Password SMS failed"),
	ERR_75620(75620, "Get Funding Position failed"),
	ERR_75621(75621, "Funding Position has a deficit - Source of funds is less than use of funds"),
	ERR_75623(75623, "Update Collateral failed"),
	ERR_75624(75624, "Get Collateral Details failed"),
	ERR_75625(75625, "Update Funding Position failed"),
	
	
	/* VIN Web Service Error Codes */
	ERR_76001(76001, "Incorrect VIN Number entered"),
	ERR_76002(76002, "Given VIN number is not supported"),
	
	/* Telesign Web Service Error Codes */
	ERR_76101(76101, "Provide a phone number."),
	ERR_76102(76102, "Provide a numeric phone number."),
	ERR_76103(76103, "Provided an invalid 2-letter country code."),
	ERR_76104(76104, "Provided an invalid Access Key."),
	ERR_76105(76105, "API Key exceeded the limit."),
	ERR_76106(76106, "Provided number is not a valid number"),
	
	/* Idology Error Codes */
	ERR_76201(76201, "Error invoking to Idology IDIQ Service"),
	ERR_76202(76202, "Error invoking to Idology IQAnswers Service"),
	ERR_76203(76203, "Idology Username not configured"),
	ERR_76204(76204, "Idology password not cofigured"),
	ERR_76205(76205, "Unknown error occurred while executing IDV at vendor delegate."),
	ERR_76206(76206, "Unknown error occurred while verifying IDV at vendor delegate."),
	
	/* qMatic Impl Error Codes*/
	ERR_76301(76301, "Maps configurable parameter(s) not found"),
	
	//DEscloud
	
	ERR_77101(77101, "AC_APP_KEY or AC_APP_SECRET is null"),
	
	ERR_77201(77201, "Provide a valid phone number"),
	ERR_77202(77202, "Unable to receive SMS for OTP."),
	ERR_77203(77203, "We're unable to send you the SMS and Email at this point of time. We will try sending it again"),
	
	//DBP Internal Service
	ERR_77204(77204, "OTP request limit is excceeded than allowed number"),

	//DBX Pre Processor
	ERR_77205(77205, " Email address you have provided is already registered"),
	ERR_77206(77206, " Verify Username returned an empty response"),
	ERR_77207(77207, " Neither the security key nor the dbp error code received from the service"),
	ERR_77208(77208,"User with email address exist."),
	ERR_77209(77209,"User entered incorrect details."),
	
	
	ERR_77210(77210, "Party identifier not present in the request."),
	 
	ERR_77211(77211, "Core identifier not present in the request."),
	ERR_77212(77212, "Failed to update customer type at core."),
	ERR_77213(77213, "Error in post processor."),
    ERR_77214(77214, "Failed to resume application."),
	ERR_77215(77215, "Phone number, save challenge answer and application do not match"),
	ERR_77216(77216, "Address create failed."),
	ERR_77217(77217, "Customer address create failed"),
	ERR_77218(77218, "Customer update failed."),
	ERR_77219(77219, "Challenge question config is missing."),
	ERR_77220(77220,"Invalid Date of Birth."),
	ERR_77221(77221,"Invalid Phone Number."),
	ERR_77222(77222,"Product create failed"),
	ERR_77223(77223,"Invalid First Name."),
	ERR_77224(77224,"Invalid Last Name."),
	ERR_77225(77225,"Invalid Email."),
	ERR_77226(77226,"Update Customer operation failed"),
	ERR_77227(77227,"Create Account operation failed"),
	ERR_77228(77228,"DBP Update Customer failed"),
	ERR_77229(77229,"User create failed"),
	ERR_77230(77230,"Create Customer operation failed"),
	
	/*T24 Error Codes*/
	ERR_78000(78000,"Invalid UserName"),
	ERR_78001(78001, "ExecuteIntraPayment operation failed"),
	
	/*Verify OTP*/
	
	ERR_78002(78002,"OTP verification failed"),
	ERR_78003(78003,"Security key or service key mismatch"),
	ERR_78004(78004,"Max verify attempts reached"),
	
	//Upgrade Digital Profile
	ERR_78005(78005, "Upgrade Digital Profile failed"),
	
	/*DBX Error Codes*/
	ERR_78006(78006, "Create Credit Card failed"),
	ERR_78007(78007, "Create DBX Credit Card failed"),
	ERR_78008(78008, "Failed to abandon application."),
	ERR_78009(78009, "Submitted application cannot be abandoned"),
	ERR_78010(78010, "Abandoned application cannot be resumed"),
	ERR_78011(78011, "Application already abandoned"),

    /* CompleteApplication Error Codes */
    ERR_78012(78012, "Failed to complete application."),
    ERR_78013(78013, "Update employee details in customer operation failed"),
    ERR_78014(78014, "Update employee details in dbx failed"),
    ERR_78015(78015, "Deleting Lead Operation is failed"),
	ERR_78016(78016, "Deleting entityitems is failed"),
	
	//Analytics Events
	ERR_79000(79000,"Error in SendingEvents to Analytics"),
	
	//Intra Payment
	ERR_79001(79001,"Account Number Updation failed"),
	ERR_79002(79002,"Payment Reference Updation failed"),
	ERR_79003(79003,"UserAction Updation failed"),
	ERR_79004(79004, "Failed to fetch UserActions"),	
	
	//Attrie service manager
	ERR_79005(79005, "Spotlight Configuration not found for User Actions metadata."),	
    ERR_79006(79006, "Spotlight Configuration not found for User Acton name."),	
    
	//Document Service
	ERR_79007(79007, "Invalid input"),	
    ERR_79008(79008, "Unable to fetch Dynamic data definition"),
    ERR_79009(79009, "Failed to upload document"),
    ERR_79010(79010, "Only files with the following extensions are allowed: .pdf, .jpeg, .png"),
    ERR_79011(79011, "Please upload file with a valid name"),
    ERR_79012(79012, "Please upload a file with size lessthan 2mb"),
    ERR_79013(79013, "Entitlement creation failed"),
    ERR_79014(79014, "Document EntityItem creation failed"),
    ERR_79015(79015, "Document upload Failed"),
    /**
     * Declaration order, not code number, sets ordinal() and the order of values(). ERR_79018 and
     * ERR_79019 are declared before ERR_79016, so any sorting or range check must compare
     * getErrorCode() rather than rely on position.
     */
    ERR_79018(79018, "Document id not found in the request"),
    ERR_79019(79019, "Failed to get document "),

    //Prerequirement Services
    ERR_79016(79016, "PreRequirement Creation failed"),
    ERR_79017(79017, "Spotlight Configuration not found"),
    
    //Resume Application Impl Error Code
    ERR_79100(79100, "Failed to fetch process status"),
	ERR_79101(79101, "No active process instance found"),	  
    
	//SFDC Methods
    ERR_79200(79200, "Creation of salesforce account failed"),
    ERR_79201(79201, "Creation of salesforce opportunity failed"),
    ERR_79202(79202, "Creation of salesforce task failed"),
    ERR_79203(79203, "Opportunity ID can't be empty"),
    ERR_79204(79204, "Failed to update opportunity"),
    ERR_79205(79205, "Failed to get Opportunity"),
    ERR_79206(79206, "Failed to update task"),
    ERR_79207(79207, "Failed to update account"),
    ERR_79208(79208, "Missing values for mandatory param(s)"),
    ERR_79209(79209, "PartyId is missing of the main applicant"),


    ERR_79210(79210, "PartyId has to be unique"),
    ERR_79211(79211, "PartyId is missing of CoApplicant"),
    ERR_79212(79212, "Error while validating Data for SFDC request"),
    ERR_79213(79213, "Personal and Address Information successfully updated , Failed to update Identity Info"),
    ERR_79214(79214, "Personal, Address and Identity Information successfully updated , Failed to update Employment Info"),
    ERR_79215(79215, "Failed to update CoApplicant in Opportunity"),
    ERR_79216(79216, "Invalid Employments JSON Array"),
    ERR_79217(79217, "Invalid CoApplicants JSON Array"),
    ERR_79218(79218, "PartyId does not exist in the database"),

	/**
	 * Declared ahead of the 793xx and 801xx entries, so values() lists 80000 and 80001 before
	 * 79300.
	 */
	ERR_80000(80000,"Invalid time period"),
	ERR_80001(80001,"Value can't be empty or null for these fields"),
    
	//I18n Configuration Impl
	ERR_79300(79300, "UnKnow error while fetchting the I18n configurations"),
	ERR_79301(79301, "Error while fetching configs from GetConfigByName service"),
	/**
	 * Same text as ERR_71017; only the code distinguishes the two in a response.
	 */
	ERR_79302(79302, "Error while generating JWT token"),
	ERR_79303(79303, "Error while decoding data"),
	ERR_79304(79304, "Invalid JSON Object"),
	ERR_79305(79305, "Get loan simulation failed."),
	ERR_79306(79306, "Failed to get deal"),
	ERR_79307(79307, "ApplicationID is missing in deal"),
	
	//Upload/Download Impl
	ERR_80101(80101, "Unknown Error while uploading I18n configs"),
	ERR_80102(80102, "Unknown Error while downloading I18n configs"),

	//Mortgage XAI
	ERR_81106(81106, "Mortgage XAI returned no results");

    /**
     * Both fields are assigned only in the constructor and have no setters, so each constant keeps
     * its declared code and text for the life of the class. The add methods below read them
     * directly.
     */
    private int errCode;
	private String errMsg;

	/**
	 * Enum constructors run once per constant during class initialisation. The code is kept as an
	 * int and turned into text only when it is written out.
	 */
	private ErrorCodeEnum(int errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	/**
	 * Returns the raw int, e.g. 73014 for ERR_73014, for numeric comparison; the Fabric output
	 * paths use the string form instead.
	 */
	public int getErrorCode() {
		return errCode;
	}
	
	public String getErrorMessage() {
		return errMsg;
	}
	
	/**
	 * String.valueOf gives the plain decimal form, so ERR_71000 yields "71000" with no padding or
	 * grouping. Both output paths write this string under dbpErrCode, so clients receive the code
	 * as text, not as a number.
	 */
	public String getErrorCodeAsString() {
		return String.valueOf(this.errCode);
	}

	/**
	 * Builds and returns a new string and leaves errMsg untouched, which matters because constants
	 * are shared by every caller. For example, ERR_73002.appendToErrorMessage("key x") returns
	 * "Property not found in LoansServiceURLCollection.properties. key x". A null argument is
	 * concatenated as the text null. Nothing is written into a Result here.
	 */
	public String appendToErrorMessage(String stringToBeAppended) {
		return errMsg + ". " + stringToBeAppended;
	}
	
	/**
	 * Method will create a new result oject and add the error code and error message attributes
	 * 	to it.
	 * 
	 * @return Fabric result object with @param errMsg and @param errCode attributes
	 */
	public Result constructResultObject() {
		// A brand-new Result, so the returned object holds exactly the two params added by the
		// helper and nothing else.
		Result result = new Result();
		// Shares the private helper with updateResultObject, so both public paths produce
		// identical params.
		return addAttributesToResultObject(result);
	}
	
	/**
	 * Method will add the error code and error message attributes to the result oject passed as an 
	 * 	input parameter to it
	 * 
	 * @param result Fabric result object to which attributes are to added
	 * @return updated Fabric result object with @param errMsg and @param errCode attributes
	 */
	public Result updateResultObject(Result result) {
		// A null result is replaced by a fresh object instead of throwing. Callers must therefore
		// use the return value rather than assume their own reference was filled in.
		if (result == null)
            return constructResultObject();
		return addAttributesToResultObject(result);
	}

	/**
	 * Overload for the response-manager API. The code and text go into the payload as JSON through
	 * the payload handler rather than as params, and the same manager is returned so calls can be
	 * chained.
	 */
	public FabricResponseManager updateResultObject(FabricResponseManager fabricResponseManager) {
		return addAttributesToResultObject(fabricResponseManager);
	}

	/**
	 * Adds the error code and error message attributes to the given result object
	 * 
	 * @param result Fabric result object to which attributes are to added
	 * @return updated Fabric result object with @param errMsg and @param errCode attributes
	 */
	private Result addAttributesToResultObject(Result result) {
		// The key names dbpErrCode and dbpErrMsg are also hard-coded in the JSON variant below and
		// in OnBoardingException. Renaming one without the others would split the response format
		// that clients read.
		result.addParam(new Param("dbpErrCode", this.getErrorCodeAsString()));
		// Writes the stored text exactly as declared, with no appended detail.
		result.addParam(new Param("dbpErrMsg", this.errMsg));
		return result;
	}

	private FabricResponseManager addAttributesToResultObject(FabricResponseManager result) {
		// A fresh JsonObject on each call, so only these two properties reach updatePayloadAsJson.
		// For example, ERR_73014 produces {"dbpErrCode":"73014","dbpErrMsg":"Timeout occurred
		// while accessing Database"}, with the code as a JSON string.
		JsonObject responseJson = new JsonObject();
		responseJson.addProperty("dbpErrCode", this.getErrorCodeAsString());
		responseJson.addProperty("dbpErrMsg", this.getErrorMessage());
		// The manager must be non-null, since its payload handler is fetched directly. How this
		// JSON combines with any payload already present is decided by updatePayloadAsJson, not
		// here.
		result.getPayloadHandler().updatePayloadAsJson(responseJson);
		return result;
	}
	
	/**
	 * Adds the error code and the error message with a custom text appended to the given result object
	 * 
	 * @param result Fabric result object to which attributes are to added
	 * @return updated Fabric result object with @param errMsg and @param errCode attributes
	 */
	private Result addAttributesToResultObject(Result result, String customErrorMessageToBeAppended) {
		result.addParam(new Param("dbpErrCode", this.getErrorCodeAsString()));
		result.addParam(new Param("dbpErrMsg", this.errMsg + ". " + customErrorMessageToBeAppended));
		return result;
	}

}
