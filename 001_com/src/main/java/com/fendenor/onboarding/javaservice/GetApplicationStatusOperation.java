/*
 * Looks up an application's status by reading the Application_id request parameter and asking the
 * JM business delegate for it. The status goes into a Result as a "Status" param, which
 * CommonUtils then marks as successful. Any exception is logged and answered with a new Result
 * that CommonUtils marks as an error and that carries no status.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.JMBusinessDelegate;
import com.fendenor.onboarding.utils.CommonUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * This service fetches the Application Status of the specific user application
 *
 */
public class GetApplicationStatusOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(GetApplicationStatusOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		String applicationId;
		JMBusinessDelegate jmBusinessDelegate;
		String status;
		try {

			// The id is read from the request parameters, not from inputArray; a missing parameter
			// is passed on to the delegate as null.
			applicationId = request.getParameter("Application_id");
			jmBusinessDelegate = (JMBusinessDelegate) DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(JMBusinessDelegate.class);
			status = jmBusinessDelegate.getApplicationStatus(applicationId);

			Result result = new Result();
			result.addParam(new Param("Status", status));

			return CommonUtils.withSuccessParams(result);
		} catch (Exception e) {
			logger.error("Error in GetApplicationStatusOperation" + e.toString());
			return CommonUtils.withErrorParams(new Result());
		}

	}
}
