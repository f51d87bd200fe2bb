/*
 * Makes sure an analytics access token is available in the session before sending analytics
 * events. An existing token is reused. Otherwise the application's "MetaData" section is loaded
 * from storage, and when it holds an "Analytics" block, its session and transaction ids are placed
 * on the request and a new token is requested and cached in the session. Errors are logged and
 * return false, while a missing Analytics block still returns true with no token.
 */
package com.fendenor.onboarding.preprocessor;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.telsalor.dbx.jwt.auth.AnalyticsOnboarding;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.StorageBusinessDelegate;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.utilities.SessionManager;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class SendAnalyticsEventsPreprocessor implements DataPreProcessor2 {

	private static final Logger log = LogManager.getLogger(SendAnalyticsEventsPreprocessor.class);

	public boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {
		try {
			String accessToken = SessionManager.JA_ACCESS_TOKEN.retreiveFromSession(request);
			String applicationId = SessionManager.APPLICATION_ID.retreiveFromSession(request);
			if (StringUtils.isBlank(applicationId)) {
				// The request parameter is used only when the session has no application id, so a
				// session value always wins.
				applicationId = request.getParameter("ApplicationId");
			}
			// The storage call and token request run only when no token is cached, so later calls
			// in the same session skip both.
			if (StringUtils.isBlank(accessToken)) {
				String entityDefintionCode = EnvironmentConfiguration.ONBOARDING_ENTITY_DEFINTION.getValue(request);
				StorageBusinessDelegate storageBusinessDelegate = DBPAPIAbstractFactoryImpl
						.getBusinessDelegate(StorageBusinessDelegate.class);
				JSONObject responseObj = storageBusinessDelegate.getSection(entityDefintionCode, applicationId,
						"MetaData");
				if (responseObj.has("Analytics")) {
					// optString returns "" for a missing key, so an Analytics block without these
					// ids still yields parameters, set to empty strings.
					String formTransactionId = responseObj.getJSONObject("Analytics").optString("TransactionId");
					String formSessionId = responseObj.getJSONObject("Analytics").optString("SessionId");
					// These parameters are added before getAuthToken, so they are already on the
					// request that call receives.
					request.addRequestParam_("formSessionId", formSessionId);
					request.addRequestParam_("formTransactionId", formTransactionId);
					AnalyticsOnboarding analytics = AnalyticsOnboarding.getInstance();
					accessToken = analytics.getAuthToken(request);
					SessionManager.JA_ACCESS_TOKEN.insertIntoSession(accessToken, request);
				}
			}
			return true;
		} catch (Exception e) {
			log.error("[SendAnalyticsEventsPreprocessor] Error occured in PreProcessor", e);
			return false;
		}
	}
}
