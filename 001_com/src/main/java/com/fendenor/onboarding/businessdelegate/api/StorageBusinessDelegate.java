/*
 * Declares the storage operations the onboarding flow uses to create, read and update the parts of
 * an application: its metadata, named or typed sections, lead data, entity items, documents and
 * user actions. Most operations take an authorization value and an application id, and they
 * exchange org.json objects, so callers build and read JSON rather than typed objects. Almost
 * every operation declares both DBPApplicationException and the broad checked Exception, so
 * callers must handle both. The exceptions are createLead and updateSalesForceEventLeadMSData,
 * which declare no checked exceptions.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.dbp.core.error.DBPApplicationException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Business delegate interface for Storage object
 *
 */
public interface StorageBusinessDelegate extends BusinessDelegate{

	/**
     * Creates the metadata of an application.
     */
    JSONObject createMetaData(String authorization, String applicationId, String applicantIdentifierId, String ownerId, String ownerSystemId)
        throws DBPApplicationException, Exception;
    
    /**
     * The section-creating operations here take the section content as a JSONObject payload plus a
     * sectionType string, so one operation can serve several kinds of the same section; the values
     * accepted are left to the implementation.
     */
    JSONObject createAddressInfo(String authorization, String applicationId, JSONObject payload, String sectionType)
            throws DBPApplicationException, Exception;
    
    JSONObject createKYCInfo(String authorization, String applicationId, JSONObject payload, String sectionType)
            throws DBPApplicationException, Exception;
    
    /**
     * Unlike createAddressInfo and createKYCInfo, this operation takes no sectionType argument.
     */
    JSONObject createSelfieScoreData(String authorization, String applicationId, JSONObject payload)
            throws DBPApplicationException, Exception;
    
    /**
     * Updates keep the same (authorization, applicationId, payload, sectionType) order as the
     * create operations and return a JSONObject for the caller to inspect.
     */
    JSONObject updateMetaData(String authorization, String applicationId, JSONObject payload, String sectionType)
            throws DBPApplicationException, Exception;
    
    JSONObject updateLeadData(String authorization, String applicationId, JSONObject payload, String sectionType) 
            throws DBPApplicationException, Exception;

    JSONObject updateAddressInfoLeadData(String authorization, String applicationId, JSONObject payload, String sectionType)
    throws DBPApplicationException, Exception;
    
    JSONObject createIdentityInfo(String authorization, String applicationId, JSONObject payload, String sectionType)
            throws DBPApplicationException, Exception;

    JSONObject createProductSelectionInfo(String authorization, String applicationId, JSONObject payload, String sectionType)
            throws DBPApplicationException, Exception;
    
    /**
     * getSection looks a section up by name only, while getSectionByType narrows the lookup with a
     * sectionType as well; getSectionByName further down has the same parameter list as
     * getSection.
     */
    JSONObject getSection(String authorization, String applicationId, String sectionName)
            throws DBPApplicationException, Exception;

    JSONObject getSectionByType(String authorization, String applicationId, String sectionName, String sectionType)
            throws DBPApplicationException, Exception;

    JSONObject createPersonalInfo(String authorization, String applicationId, JSONObject payload)
            throws DBPApplicationException, Exception;
    JSONObject createFundingData(String authorization, String applicationId, JSONObject payload)
            throws DBPApplicationException, Exception;
    /**
     * resumeApplication returns one JSONObject, whereas getApplication returns a JSONArray, so
     * callers of getApplication must handle zero or several entries.
     */
    JSONObject resumeApplication(String authorization, String applicationId)
            throws DBPApplicationException, Exception;
    JSONArray getApplication(String authorization, String applicationId)
            throws DBPApplicationException, Exception;
    
    JSONObject getIDVDecision(String authorization, String applicationId, String sectionType)
            throws DBPApplicationException, Exception;
    
    JSONObject getSelfieDecision(String authorization, String applicationId, String sectionType)
    		throws DBPApplicationException, Exception;
    
    JSONObject getIDVData(String authorization, String applicationId, String sectionType)
            throws DBPApplicationException, Exception;
    
    JSONObject updateLastEditedSection(String authorization,String applicationId, JSONObject payload)
            throws DBPApplicationException, Exception;

    JSONObject createProductSelection(String authorization, String applicationId, JSONObject payload, String sectionType)
            throws DBPApplicationException, Exception;

    /**
     * This operation breaks the usual parameter order: the payload comes first and the
     * authorization second. It also takes sRnum as a boxed Long, which can be null, and an
     * ownerSystemId.
     */
    JSONObject updateProcessIdentifier(JSONObject processIdentifyPayload,String authorization, 
            String applicationId, Long sRnum, String ownerSystemId, String sectionType)
            throws DBPApplicationException, Exception;
    /**
     * No applicationId is taken here; the item is identified only by category, name, owner system
     * and type.
     */
    JSONObject getEntityItemByKeyNameVersionType(String authorization, 
            String entityCategory, String entityName, String ownerSystemId, String type)
            throws DBPApplicationException, Exception;
    JSONObject updateAccountNumber(String authorization,String applicationId, JSONObject payload)
            throws DBPApplicationException, Exception;
    JSONObject updateTransactionStatus(String authorization,String applicationId, JSONObject payload)
            throws DBPApplicationException, Exception;
    JSONObject updatePaymentReference(String authorization,String applicationId, JSONObject payload)
            throws DBPApplicationException, Exception;
    
    JSONObject createTermsAndConditions(String authorization, String applicationId, JSONObject payload)
            throws DBPApplicationException, Exception;
    
    JSONObject updateUserAction(String authorization, String applicationId, JSONObject payload)
            throws DBPApplicationException, Exception;
    /**
     * The documents arrive as a separate JSONArray alongside the payload rather than inside it.
     */
    JSONObject createUserActionsData(String authorization, String applicationId, JSONObject payload, JSONArray documents) 
            throws DBPApplicationException, Exception;

    JSONObject updateSelfieScoreName(String authorization, String applicationId)
            throws DBPApplicationException, Exception;
    /**
     * Returns a JSONArray, so callers must handle none or several matching applications.
     */
    JSONArray findApplicationsForPartyId(String authorization, String applicationId)
            throws DBPApplicationException, Exception;
    

    /**
     * Returns void, so a failure can surface only as an exception; here the authorization is the
     * fourth argument, not the first.
     */
    void updatePartyIdentifier(String partyId, String updatedCID,
            String applicationId,String authorization, String partyType)
            throws DBPApplicationException, Exception;
    
    JSONObject createIncomeEmploymentInfo(String authorization, String applicationId, JSONObject payload, String sectionType)
            throws DBPApplicationException, Exception;   
    
    JSONObject createApplicantMetaData(String authorization, String applicationId, JSONObject payload)
            throws DBPApplicationException, Exception;
    
    JSONObject createApplicantMetaDataSME(String authorization, String applicationId, JSONObject payload)
            throws DBPApplicationException, Exception;

    JSONObject createDocument(String authorization, String applicationId, JSONObject payload, String sectionType)
            throws DBPApplicationException, Exception;
    
    /**
     * Both this operation and createMultipleEntityItems work from an entity definition code rather
     * than an application id, and getEntityDefinitionByCode takes no authorization argument at
     * all.
     */
    JSONObject getEntityDefinitionByCode(String entityDefinition)
            throws DBPApplicationException, Exception;
    
    JSONObject createMultipleEntityItems(String authorization, String entityDefinitionCode, JSONArray items)
            throws DBPApplicationException, Exception;
    
    /**
     * Method to create a new lead
     */
	String createLead(String authToken, JSONObject json);
	
	/**
	 * Method to delete a prospect from a lead
	 */
	JSONObject deleteProspectInLead(String authToken, String leadId, String prospectId, String sectionType)
	        throws DBPApplicationException, Exception;

	JSONObject getSectionByName(String authorization, String applicationId, String sectionName)
			throws DBPApplicationException, Exception;

    JSONObject createCompanyAddress(String authorization, String applicationId, JSONObject payload,
			String sectionType) throws DBPApplicationException, Exception;

    JSONObject createCompanyProfile(String authorization, String applicationId, JSONObject payload,
			String sectionType) throws DBPApplicationException, Exception;
    
    /**
     * The document ids come as an ArrayList, and sRnum is a String here, unlike the Long taken by
     * updateProcessIdentifier.
     */
    JSONObject updateUserActionResponse(String authorization, String applicationId, ArrayList<String> docIds,String sRnum)
            throws DBPApplicationException, Exception;	
    
    JSONArray getLeadEntityItems(String authorization, String applicationId)
            throws DBPApplicationException, Exception;
    
    /**
     * This operation and its SME variant return void and take the applicant identifier as a
     * JSONObject, together with an applicantToUpdate string.
     */
    void updateApplicantMetaData(String authorization, String applicationId, JSONObject applicantIdentifierId, String applicantToUpdate)
            throws DBPApplicationException, Exception;
    
    void updateApplicantMetaDataSME(String authorization, String applicationId, JSONObject applicantIdentifierId, String applicantToUpdate)
            throws DBPApplicationException, Exception;
 
    /**
     * Takes both an authorization and a separate accessToken, and passes its payload and its
     * result as plain strings rather than JSON objects.
     */
    public String updateSalesForceEventLeadMSData(String authorization, String accessToken, String payload);
    
    /**
     * Neither this operation nor updateCoApplicantInMetaData takes an applicationId, and
     * deleteCoApplicantEntityItems takes no authorization either, so whatever they need must
     * travel inside the JSONObject payload.
     */
    JSONObject deleteCoApplicantEntityItems(JSONObject payload)
            throws DBPApplicationException, Exception;
    
    JSONObject updateCoApplicantInMetaData(String authorization, JSONObject payload)
            throws DBPApplicationException, Exception;

}
