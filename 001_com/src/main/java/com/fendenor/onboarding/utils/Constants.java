/*
 * Holds shared string constants for the onboarding code: header and query names, service and
 * operation names, entity and field keys, status values, date patterns and file names. The class
 * has no methods, and other code reads its public static fields, as JWTTokenUtils does with the
 * authorization header name and the onboarding identity name. Most fields are final. Several
 * different constants hold the same string, so a comparison against either one matches the same
 * value, but changing one leaves its twin unchanged.
 */
package com.fendenor.onboarding.utils;

/**A utility class which holds all the constants used in the objects of this configuration*/
public class Constants {

	public static String TRACKING_CODE = "trackingCode";

	
	// AUTHORIZATION constants
	public static final String DBP_KONY_AUTHORIZATION_TOKEN_QUERY_PARAM = "authToken";
	/**
	 * JWTTokenUtils.isLoggedInUser reads the request token from the header with this name and
	 * treats a missing or empty header as not logged in.
	 */
	public static final String X_KONY_AUTHORIZATION_HEADER = "X-Kony-Authorization";

	// DATE FORMAT constants
	public static final String YYYYMMDD = "yyyy-MM-dd";
	/**
	 * In Java date pattern letters, uppercase MM is the month and lowercase dd is the day of
	 * month, so this pattern puts the month first, unlike YYYYMMDD above; lowercase mm would mean
	 * minutes instead.
	 */
	public static final String MMDDYYYY = "MM-dd-yyyy";
	
	// SERVICE NAME constants
	public static final String PERSONAL_INFO = "PersonalInfo";
	public static final String IDENTITY_INFO = "IdentityInfo";
	public static final String ADDRESS_INFO = "AddressInfo";
	public static final String IDV_INFO = "IDVInfo";
	public static final String CUSTOMER360_CUSTOM_LOGIN_API = "C360CustomLoginAPI";
	public static final String CUSTOMER360_CUSTOM_API = "CustomAPI";
	public static final String CUSTOMER360_INTEGRATION_SERVICE = "OnboardingC360Services";
	public static final String CUSTOMER360_PING  = "Ping";
	public static final String WORKSPACE_CUSTOM_LOGIN_API = "WorkspaceCustomLoginAPI";
	/**
	 * The value is CustomLoginAPI, not the CustomAPI held by CUSTOMER360_CUSTOM_API, so the two
	 * custom API constants name different strings.
	 */
	public static final String WORKSPACE_CUSTOM_API = "CustomLoginAPI";
	/**
	 * This holds the same string as CUSTOMER360_INTEGRATION_SERVICE, so both constants name one
	 * service; WORKSPACE_PING likewise equals CUSTOMER360_PING, and editing either one does not
	 * change its twin.
	 */
	public static final String WORKSPACE_INTEGRATION_SERVICE = "OnboardingC360Services";
	public static final String WORKSPACE_PING = "Ping";
	public static final String COAPP_PERSONAL_INFO = "CoAppPersonalInfo";
	public static final String COAPP_IDENTITY_INFO = "CoAppIdentityInfo";
	
	public static final String ENCRYPTIONKEY = "ENCRYPTION_KEY";
	public static final String GOOGLEMAPSRADIUS = "GOOGLE_MAPS_RADIUS";
	public static final String GOOGLEMAPSAPIKEY = "GOOGLE_MAPS_API_KEY";

	// ERROR constants
	public static final String ERRCODE = "dbpErrCode";
	/**
	 * ERRCODE and ERRMSG are the case-sensitive key names dbpErrCode and dbpErrMsg, so any lookup
	 * of error details must use these exact spellings.
	 */
	public static final String ERRMSG = "dbpErrMsg";

	//BACKEND_CONSTANTS
	public static final String DBX_LOCAL_LOGIN_API = "DBPLocalLoginService";
	public static final String DBX_USER_LOGIN = "DBPIdentityService";
	
	public static final String ONBOARDINGDBX_INTEGRATION_SERVICE = "OnboardingDBXServices";
	public static final String ONBOARDINGDBX_OPERATION = "getAccountBalance";
	
	//Applicant Identification constants
	public static final String APPLICATION_ID = "Application_id";
	public static final String APPLICATION = "Application";
	public static final String APPLICANTTYPE = "ApplicantType";
	public static final String DATE_OF_BIRTH = "DateOfBirth";
	public static final String PARTY_ID = "Party_id";
	public static final String DIGITAL_PROFILE_ID = "DigitalProfileId";
	public static final String LEAD_ID = "LeadId";
	public static final String COAPP_PARTY_ID = "CoAppParty_id";
	public static final String CHALLENGE_ANSWER = "challengeAnswer";
	
	//For Personal Info
	public static final String FIRSTNAME = "FirstName";
	public static final String LASTNAME = "LastName";
	public static final String EMAIL = "Email";
	public static final String DOB = "DoB";
	public static final String IS_EXISTENT_MEMBER = "IsExistentMember";
	public static final String MOBILE_COUNTRY_CODE = "MobileCountryCode";
	public static final String MOBILE_NUMBER = "MobileNumber";
	public static final String BRANCH_REF = "BranchRef";
	
	//For Address Info
	public static final String ADDRESS_LINE1 = "AddressLine1";
	public static final String ADDRESS_LINE2 = "AddressLine2";
	public static final String CITY = "City";
	public static final String STATE = "State";
	public static final String ZIPCODE = "Zipcode";
	
	//For IDV Info
	public static final String TAX_ID_NUM = "TaxIdNum";
	
	//SERVER TIME Format
	public static final String SERVER_TIME_FORMAT = "yyyy-MM-dd";
	/**
	 * This adds a time part to the plain date pattern: HH is the 24-hour hour, mm minutes, ss
	 * seconds and SSS milliseconds, so the text is a date, a space, then a time with three
	 * fractional digits. SERVER_TIME_FORMAT above holds the same yyyy-MM-dd pattern as YYYYMMDD.
	 */
	public static final String PARTY_SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	public static final String APPLICANT = "Applicant";
	public static final String PRODUCT_SELECTION = "ProductSelection";
	public static final String COAPPLICANT = "CoApplicant";
	
	//Metamodel Mapping
	public static final String BACKEND_TYPE = "backendType";
	public static final String PARTY = "PARTY";
	public static final String CORE = "CORE";
	public static final String APPLICANT_ID = "Applicant_id";
	public static final String ID  = "id";
	public static final String USER_ID = "User_id";
	//Customer Identification constants
	public static final String CIF = "CIF";
	/**
	 * PROSPECT_TYPE_ID and PROSPECT_STATUS below both hold PROSPECT, while TYPE_ID_PROSPECT holds
	 * a different string, TYPE_ID_PROSPECT itself.
	 */
	public static final String PROSPECT_TYPE_ID = "PROSPECT";
	public static final String RETAIL_TYPE_ID = "RETAIL";
	//Product Constants
	public static final String PRODUCT_ID = "Product_id";
	public static final String APPLICATION_STATUS = "ApplicationStatus";
	public static final String APPLICANT_STATUS = "ApplicantStatus";
	public static final String SELFIE_STATUS = "SelfieStatus";
	public static final String VERIFICATION_REQUIRED_FLAG = "isVerificationRequired";

	//Contact Constants
	public static final String PHONE_NUMBER = "PhoneNumber";
	//GMaps Constants
	public static final String RADIUS = "radius";
	/**
	 * The field names differ from their values: LATITUDE is the key currLatitude and LONGITUDE is
	 * currLongitude, so search by value when tracing where these keys are used.
	 */
	public static final String LATITUDE = "currLatitude";
	public static final String LONGITUDE = "currLongitude";
	/**
	 * This holds API_KEY, a different string from GOOGLEMAPSAPIKEY above, which holds
	 * GOOGLE_MAPS_API_KEY.
	 */
	public static final String MAPS_API_KEY = "API_KEY";
	
	//JMS Session
	public static final String JM_SESSION = "jmsSessionObj";
	
	
	public static final String CUSTOMERLOGIN = "DBX_LOGIN_LINK";
	public static final String CUSTOMERENROLL = "DBX_ENROLL_LINK";
	public static final String IS_CSR = "isCsr";

	//IDV Start Constants
	public static final String TYPE_ID_PROSPECT = "TYPE_ID_PROSPECT";
	public static final String NEW_CUSTOMER_STATUS = "SID_CUS_NEW";
	/**
	 * Some field names here differ from their values: Index keeps its capital letter, Retail holds
	 * Retail, and Business holds SME, the same string as SME_ROLE further down.
	 */
	public static final String Index = "Index";
	public static final String SALESFORCE  = "SalesForce";
	public static final String INFINITY = "Infinity";
	public static final String Retail = "Retail";
	public static final String Business = "SME";
	public static final String STATUS = "Status";
	public static final String PROGRESS_STATUS = "ProgressStatus";
	public static final String SECTION_STATUS = "SectionStatus";
	public static final String STATUS_SUBMITTED = "Submitted";
	public static final String DONE_PROGRESS_STATUS = "Done";
	public static final String UNDER_REVIEW_STATUS = "UnderReview";
	public static final String APPROVED_STATUS = "Approved";
	public static final String DENIED_STATUS = "Denied";
	
	//OPERATION STATUS
	public static final String HTTP_STATUS_CODE = "httpStatusCode";
	/**
	 * opstatus and httpStatusCode are lower camel case, and because string matching is
	 * case-sensitive, a capitalized form would not match.
	 */
	public static final String OP_STATUS = "opstatus";

	//DBXStatus Constants
	public static final String ACTIVE_STATUS = "ACTIVE";
	public static final String PROSPECT_STATUS = "PROSPECT";
	//DBXUser Constants
	public static final String CUSTOMER_ID = "Customer_id";
	public static final String CUSTOMER_TYPE = "CustomerType";
	
	//Application Status Constants
	public static final String AUTO_APPROVED_STATUS = "AutoApproved";
	public static final String ABANDONED_STATUS = "Abandoned";
	public static final String AUTO_DENIED_STATUS = "AutoDenied";
	/**
	 * IN_PROGRESS_STATUS is all lowercase inprogress while APPLICATION_PROGRESS_STATUS is
	 * InProgress; String.equals is case-sensitive, so the two never match each other and code must
	 * use the one its data holds.
	 */
	public static final String IN_PROGRESS_STATUS = "inprogress";
	public static final String APPLICATION_PROGRESS_STATUS = "InProgress";

	//IDV Status Constants
	public static String IDV_QUESTIONS_UNATTEMPTED_FLAG = "unattempted";
	/**
	 * DEFAULT_IDV_DECISION is Under Review with a space, a different string from
	 * UNDER_REVIEW_STATUS (UnderReview), so the two cannot replace each other in comparisons.
	 */
	public static final String DEFAULT_IDV_DECISION = "Under Review";
	public static final String AWAITING_COMPLETION = "Awaiting Completion";
	/**
	 * This holds the same Completed as TASK_STATUS_COMPLETED below.
	 */
	public static final String COMPLETED = "Completed";
	
	//Identity Constants
	public static final String ONBOARDING_EVENT = "ONBOARDING_APP";
	/**
	 * JWTTokenUtils.isLoggedInUser returns true only when the token's _idp claim equals this exact
	 * string.
	 */
	public static final String ONBOARDING_IDENTITY_NAME = "InfinityOnboardingLoginService";
	
	//EntityName Constants
	public static final String PROSPECT_ID = "Prospect_id";
	/**
	 * Unlike most keys here, this value contains spaces, and any code that matches it must keep
	 * them.
	 */
	public static final String SOCIAL_SECURITY_NUMBER = "Social Security Number";
	
	public static final String PRODUCTS ="Products";
	public static final String PRODUCT = "Product";
	public static final String PRODUCTIDS = "ProductIDs";
	public static final String PRODUCT_CURRENCY = "ProductCurrency";
	
	//Auth Constants
	public static final String ANONYMOUS = "anonymous";
	
	public static final String REQUEST_SUFFIX = "_request";
	/**
	 * These are suffixes: appending REQUEST_SUFFIX to Lead gives Lead_request, and appending
	 * RESPONSE_SUFFIX gives Lead_response.
	 */
	public static final String RESPONSE_SUFFIX = "_response";
	
	public static final String COUNTRY = "country";
	/**
	 * COUNTRYS and COUNTRYSUBDIVISONS are the plural forms of COUNTRY and COUNTRYSUBDIVISON,
	 * spelled exactly as their values show.
	 */
	public static final String COUNTRYS = "countrys";
	public static final String COUNTRYNAME ="countryName";
	public static final String COUNTRYSUBDIVISON ="countrySubdivision";
	public static final String COUNTRYSUBDIVISONS ="countrySubdivisions";
	public static final String REGIONCODE ="regionCode";
	
	public static final String SID_EVENT_SUCCESS = "SID_EVENT_SUCCESS";
	public static final String SID_EVENT_FAILURE = "SID_EVENT_FAILURE";
	public static final String PARTYID = "PartyId";
	public static final String COREID = "CoreId";
	public static final String CUSTOMERID = "CustomerId";
	public static final String ENDTIME = "EndTime";
	public static final String STARTTIME = "StartTime";
	
	//OTP VERIFY & REQUEST
	public static final String NOTIFICATION_EVENT = "NOTIFICATION_EVENT";
	public static final String NOTIFY_APPROVED_APPLICATION = "NOTIFY_APPROVED_APPLICATION";
	public static final String NOTIFY_UNDER_REVIEW_APPLICATION = "NOTIFY_UNDER_REVIEW_APPLICATION";
	public static final String NOTIFY_DENIED_APPLICATION = "NOTIFY_DENIED_APPLICATION";
	public static final String NOTIFY_RESUME_APPLICATION = "NOTIFY_RESUME_APPLICATION";
	public static final String OTP_RESEND_COUNT = "OTP_RESEND_COUNT";
	public static final String MAX_OTP_VERIFY_ATTEMPT = "MAX_OTP_VERIFY_ATTEMPT";
	public static final String REQUEST_OTP = "REQUEST_OTP";
	public static final String VERIFY_OTP_SUCCESS = "VERIFY_SUCCESS";
	public static final String VERIFY_OTP_ERROR = "VERIFY_ERROR";
	/**
	 * The message has two spaces after Maximum, and an exact comparison with it must keep both.
	 */
	public static final String VERIFY_OTP_MAX_ATTEMPTS_ERROR = "Maximum  attempts reached";
	/**
	 * APPLICATIONID and FUNDING_APPLICATION_ID both hold ApplicationId, and AUDIT_PARTY_ID is the
	 * all-lowercase form of PARTYID above, so the two are different strings under equals.
	 */
	public static final String APPLICATIONID = "ApplicationId";
	public static final String AUDIT_CORE_CUSTOMER_ID = "corecustomerid";
	public static final String AUDIT_PARTY_ID = "partyid";
	public static final String USERNAME_PARAM = "UserName";
	public static final String DBX_USER_ID_PARAM = "dbxUserId";
	public static final String AUTHORIZATION = "Authorization";
	
	public static final String IS_DVF_ENABLED   = "IS_DVF_ENABLED";
	public static final String T24_RECORD_NOT_CHANGED_ERR = "E-137085";
	
	//Funding Constants
	public static final String FUNDING_APPLICATION_ID = "ApplicationId";
	public static final String FUNDING_START_DATE = "StartDate";
	public static final String FUNDING_STATUS = "FundingStatus";
	public static final String FUNDING_TYPE = "FundingType";
	public static final String DEBIT_ACCOUNT = "DebitAccount";
	public static final String DEBIT_CURRENCY = "DebitCurrency";
	public static final String DEBIT_IBAN = "DebitIBAN";
	public static final String DEBIT_ROUTING_NUMBER = "DebitRoutingNumber";
	public static final String DEBIT_ACCOUNT_TYPE = "DebitAccountType";
	public static final String BANK_NAME = "BankName";
	public static final String FUNDING_PRODUCT = "FundingProduct";
	public static final String FUNDING_PRODUCTS = "FundingProducts";
	public static final String FUNDING_PRODUCT_ID = "FundingProductId";
	public static final String FUNDING_CURRENCY = "fundingCurrency";
	public static final String FUNDING_AMOUNT = "fundingAmount";
	public static final String WORKFLOW_TIMEOUT = "WorkflowTimeOut";
	public static final String CREDIT_ACCOUNT = "creditAccount";
	public static final String PUBLIC_TOKEN = "public_token";
	public static final String ACCOUNT_ID = "accountId";
	public static final String INCOME_TAX = "Income Tax";
	/**
	 * The EXECUTE_ keys repeat the debit and bank names above in lower camel case: DEBIT_ACCOUNT
	 * is DebitAccount but EXECUTE_DEBIT_ACCOUNT is debitAccount, so choose the set whose casing
	 * the receiving side expects.
	 */
	public static final String EXECUTE_DEBIT_ACCOUNT = "debitAccount";
	public static final String EXECUTE_DEBIT_CURRENCY = "debitCurrency";
	public static final String EXECUTE_DEBIT_IBAN = "debitIBAN";
	public static final String EXECUTE_DEBIT_ROUTING_NUMBER = "debitRoutingNumber";
	public static final String EXECUTE_DEBIT_ACCOUNT_TYPE = "debitAccountType";
	public static final String EXECUTE_BANK_NAME = "bankName";
	public static final String FUNDING_STATUS_INITIATED = "Initiated";
	
	//DBX Mapping Constants
	public static final String EMAIL_EXTENSION = "Personal";
	/**
	 * ISPRIMARY, ISENABLED and TYPEID below hold text, not int or boolean values, so a check such
	 * as ISPRIMARY.equals(x) matches only the exact characters 1, not a number.
	 */
	public static final String ISPRIMARY = "1";
	public static final String ADDRESS_TYPE = "ADR_TYPE_CURRENT";
	/**
	 * This holds Personal, the same string as EMAIL_EXTENSION.
	 */
	public static final String PHONENUMBER_EXTENSION = "Personal";
	public static final String TYPE_HOME = "Home";
	/**
	 * These two are file names with a .json extension; ONBOARDING_URL_PROPS and WORKSPACE_PROPS
	 * below name .properties files.
	 */
	public static final String EMPLOYMENT_STATUS_MAPPING_FILENAME = "EmploymentStatusMapping.json";
	public static final String EMPLOYMENT_OCCUPATION_MAPPING_FILENAME = "EmploymentOccupationTypeMapping.json";
	public static final String TYPE_OFFICE = "Office";
	public static final String UNEMPLOYED = "Unemployed";
	public static final String COMMUNICATION_NATURE = "Physical";
	public static final String COMMUNICATION_TYPE = "MailingAddress";
	public static final String PASSWORD = "Password";
	public static final String CUSTOMERTYPE_ID = "CustomerType_id";
	public static final String STATUS_ID = "Status_id";
	public static final String ONBOARDING_URL_PROPS = "OnboardingServiceURLCollection.properties";
	public static final String WORKSPACE_PROPS = "Workspace.properties";
	public static final String ISENABLED = "true";
	public static final String TYPEID="2";
	public static final String OWNERTYPE = "Owner";
	
	
	
	public static final String USER_ACTION = "UserAction";
	public static final String FORM_CODE = "FormCode";
	public static final String USER_ACTIONS = "UserActions";
	public static final String METADATA = "MetaData";
	public static final String ADDRESS = "Address";
	public static final String LEAD = "Lead";
	public static final String ROLE = "Role";
	
	public static final String ALTERNATE_IDENTITY = "AlternateIdentity";
	public static final String ALTERNATE_IDENTITY_INFINITY = "AlternateIdentity_Infinity";
	public static final String ALTERNATE_IDENTITY_SALESFORCE = "AlternateIdentity_SalesForce";
	
	/**
	 * Four of these entity constants equal earlier ones: PERSONAL_INFO, ADDRESS_INFO,
	 * IDENTITY_INFO and PRODUCT_SELECTION hold the same strings, while IncomeEmployment and
	 * ApplicantMetaData appear only here.
	 */
	public static final String PERSONAL_INFO_ENTITY = "PersonalInfo";
	public static final String ADDRESS_INFO_ENTITY = "AddressInfo";
	public static final String IDENTITY_INFO_ENTITY = "IdentityInfo";
	public static final String INCOME_EMPLOYMENT_INFO_ENTITY = "IncomeEmployment";
	public static final String APPLICANT_METADATA_ENTITY = "ApplicantMetaData";
	public static final String PRODUCT_SELECTION_ENTITY = "ProductSelection";
	
	public static final String CARD_PROTECTION = "CARD.PROTECTION";
	public static final String CARD_LIMIT = "CARD.LIMIT";
	public static final String CREDIT_CARD_ID = "CREDIT.CARDS";
	
	//BankReference Constant
	public static final String SFDC_BANK_REFERENCE = "SFDC";
	
	public static final String CREATE_PROSPECT_SFDC_OBJECT_NAME = "InfinityProspect";
	
	//FendenorTask Status Constants
	public static final String TASK_STATUS_ACTIVATED = "Not started";
	public static final String TASK_STATUS_CLAIMED = "Claimed";
	public static final String TASK_STATUS_STARTED = "Started";
	public static final String TASK_STATUS_COMPLETED = "Completed";
	public static final String TASK_STATUS_SKIPPED = "Obsolete";
	
	//Fendenor Infinity Corporate Loan constants
	public static final String APPLICATION_ID_KEY_CORPORATE = "externalReferenceId";
	public static final String REQUEST_ID_KEY_CORPORATE = "requestId";
	public static final String REQUEST_OVERVIEW_KEY_CORPORATE = "requestOverView";

	//ODATA Constants
	public static final String $SELECT = "$select";
	public static final String $FILTER = "$filter";
	
	//Key Query Param
	public static final String KEY = "key";
	public static final String VALUE = "value";
	
	//Language Code
	public static final String LOCALE_EN = "en";
	public static final String LANGUAGE_CODE = "language_code";
	public static final String CURRENT_LOCALE = "currentLocale";
	public static final String AZURE = "azure";
	public static final String AWS = "aws";
	
	/**
	 * RETAIL_ROLE and SME_ROLE hold the same strings as Retail and Business above.
	 */
	public static final String RETAIL_ROLE = "Retail";
	public static final String SME_ROLE = "SME";
	/**
	 * This holds lowercase lead, while LEAD holds Lead, and the two are different strings under
	 * equals.
	 */
	public static final String LEAD_ENTITY_DEFENITION_CODE = "lead";
	public static final String JSON_TYPE = "JSON";
	
	public static final String LENDING = "Lending";
	
	public static final String ONBOARDING = "Onboarding";
	
	public static final String SMEONBOARDING = "SMEOnboarding";
	
	
}
