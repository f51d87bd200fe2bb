/*
 * Declares a JSON lookup of a user-action document for a process instance, and an upload that
 * describes a file by ids, name, type, extension, nickname and description and returns a
 * middleware Result. The upload declares no checked exceptions.
 */
package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.dataobject.Result;

import org.json.JSONObject;

public interface DocumentBusinessDelegate extends BusinessDelegate {
	public JSONObject getUserActionDocument(String ProcessInstanceId, String Attachment,
			JSONObject inputparamsjson) throws DBPApplicationException,Exception;

	Result uploadDocument(String id, String fileId, String fileName, String fileType, String fileExtension,
			String nickName, String description, String authToken);
}
