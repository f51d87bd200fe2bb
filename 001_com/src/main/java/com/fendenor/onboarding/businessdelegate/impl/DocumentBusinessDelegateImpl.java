/*
 * Downloads and uploads documents through the DocumentStorage object of the DocumentStorageObjects
 * service. getUserActionDocument copies identifiers from the caller's JSON payload into a download
 * request. It reduces the service result to either the document name and content or an error code.
 * uploadDocument sends a new file as version 1.0 in the userActions category and hands the raw
 * service Result back. Both calls send an empty header map and pass the authorization as a request
 * parameter instead.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.error.DBPApplicationException;
import com.dbp.core.fabric.extn.DBPServiceExecutorBuilder;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.DocumentBusinessDelegate;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * 
 * Business delegate implementation class for {@link DocumentBusinessDelegate}
 *
 */
public class DocumentBusinessDelegateImpl implements DocumentBusinessDelegate {

	private static final Logger LOG = LogManager.getLogger(DocumentBusinessDelegateImpl.class);

	
	/**
	 * OBJECT_NAME and SERVICE_NAME together select the object service that both calls below use,
	 * and the operation constants pick the action.
	 */
	public static final String OBJECT_NAME = "DocumentStorage";
	public static final String UPLOAD_OPERATION = "uploadDocument";
	public static final String DELETE_OPERATION = "deleteDocument";
	public static final String DOWNLOAD_OPERATION = "downloadDocument";
	public static final String SERVICE_NAME = "DocumentStorageObjects";
	/**
	 * Category stamped on every uploaded document.
	 */
	public static final String CATEGORY = "userActions";

	
	
	 @Override
	 public JSONObject getUserActionDocument(String entityDefintionCode, String applicationId, JSONObject payload) throws DBPApplicationException, Exception {
		 
		 Map<String, Object> requestParameters = new HashMap<String, Object>();
		 Map<String, Object> dataMap = new HashMap<String, Object>();
		 JSONObject response = new JSONObject();
			try {
				
				// payload.get throws when any of documentId, ownerSystemId, documentGroup or
				// Authorization is absent, and the outer catch turns that into ERR_71000.
				dataMap.put("documentId", payload.get("documentId"));
				dataMap.put("ownerSystemId", payload.get("ownerSystemId"));
				dataMap.put("documentGroup", payload.get("documentGroup"));
				// The token is read from the payload key Authorization, with a capital A, but sent
				// under the lowercase key authorization.
				dataMap.put("authorization",payload.get("Authorization"));
				Result result = DBPServiceExecutorBuilder.builder().withServiceId(SERVICE_NAME)
						.withObjectId(OBJECT_NAME).withOperationId(DOWNLOAD_OPERATION)
						.withRequestParameters(dataMap).withRequestHeaders(requestParameters).build().getResult();
				
		    	// An opstatus of "0" means success, and only documentName and content are copied
		    	// into the response.
		    	if (result.getOpstatusParamValue().equals("0")) {
		    		    response.put("documentName", result.getParamValueByName("documentName"));
		    	    	response.put("content", result.getParamValueByName("content"));
		          } else if (StringUtils.isNotBlank(result.getParamValueByName("errmsg"))) {
		        	  // error message is of the form "<code>:<text>"
		        	  String[] docUploadErrorArray = result.getParamValueByName("errmsg").split(":");
		        	  // Only the text before the first colon is kept, so an errmsg of "DOC404:Not
		        	  // found" yields errCode "DOC404"; a message with no colon is kept whole.
		        	  response.put("errCode", docUploadErrorArray[0]);
		          }
		    	// If the call fails with a blank errmsg, an empty object is returned, holding
		    	// neither content nor errCode.
		    	return response;
			}
	        catch (DBPApplicationException de) {
			        // A platform exception is reported as ERR_79019 with the message that
			        // CommonUtils extracts from it, while any other exception becomes ERR_71000.
			        LOG.error(de.getMessage());
				    String errorCode = ErrorCodeEnum.ERR_79019.getErrorCodeAsString();
				    String dbpErrMsgValue = CommonUtils.getDBPApplicationException(de);
				    OnBoardingException onBoardingException = new OnBoardingException(errorCode,
						    dbpErrMsgValue);
				    throw onBoardingException;
		   }
		   catch(Exception e)
		    {
			     LOG.error(e.getMessage());
			     throw new OnBoardingException(ErrorCodeEnum.ERR_71000);
		    }
			
	   }
	 
	 @Override
	 public Result uploadDocument(String referenceId,String uploadedFileName, String authToken, String fileContents,String documentGroup,String ownerSystemId,String fileExtension, String applicationId) {		
			// On any exception this method logs the error and returns null, so callers must check
			// for null as well as the Result's own status.
			Map<String, Object> requestParameters = new HashMap<String, Object>();
			Map<String, Object> dataMap = new HashMap<String, Object>();
			Result result = new Result();
			try {
			 	dataMap.put("documentName", uploadedFileName);
				dataMap.put("mimeType", fileExtension);
				dataMap.put("category", CATEGORY);
				dataMap.put("content", fileContents);
				// Every upload is stored as version 1.0, and the mimeType field carries whatever
				// fileExtension the caller passes.
				dataMap.put("version", "1.0");
				dataMap.put("ownerSystemId", ownerSystemId);
				dataMap.put("documentGroup", documentGroup);
				dataMap.put("referenceId", referenceId);
				dataMap.put("authorization", authToken);
				dataMap.put("applicationId", applicationId);
				
				result = DBPServiceExecutorBuilder.builder().withServiceId(SERVICE_NAME).withObjectId(OBJECT_NAME)
						.withOperationId(UPLOAD_OPERATION).withRequestParameters(dataMap)
						.withRequestHeaders(requestParameters).build().getResult();
				return result;
			} catch (Exception e) {
				LOG.error("Error occured while uploading documents ", e);
				return null;
			}

		}
	 
}
