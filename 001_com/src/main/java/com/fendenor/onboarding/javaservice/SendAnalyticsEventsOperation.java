/*
 * Service entry point that sends analytics events by running a new HandleAnalytics against the
 * incoming request; the method ID, input array and response are not passed on. On success an empty
 * Result is returned. An Exception is logged and reported as ERR_71000.
 */
package com.fendenor.onboarding.javaservice;

import com.fendenor.onboarding.analytics.HandleAnalytics;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends the analytics events named by eventType (Metadata or Milestone) through HandleAnalytics, after
 * SendAnalyticsEventsPreprocessor has put the analytics access token in the session.
 */
public class SendAnalyticsEventsOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(SendAnalyticsEventsOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			// A fresh HandleAnalytics per call, so this class carries no state between requests.
			new HandleAnalytics().execute(request);
		} catch (Exception exception) {
			logger.error("Error in SendAnalyticsEventsOperation : " + exception.toString());
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}
}
