/*
 * Delegates creation of pre-requirements data to UserActionsResource and, when anything fails,
 * returns an error Result instead of throwing. The success path returns the delegate's object as
 * it stands, with no status params added. The failure path writes ERR_73100 onto a fresh Result,
 * logs a short trace and returns it through CommonUtils.withErrorParams.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.resource.api.UserActionsResource;
import com.fendenor.onboarding.utils.CommonUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.Arrays;

public class CreatePreRequirementsOperation implements JavaService2 {

	private static final Logger logger = LogManager.getLogger(CreatePreRequirementsOperation.class);

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();

		try {
			// The lookup sits inside the try, so a failure to obtain UserActionsResource is also
			// reported as ERR_73100.
			UserActionsResource userActionsResource = (UserActionsResource) (DBPAPIAbstractFactoryImpl.getInstance())
					.getFactoryInstance(ResourceFactory.class).getResource(UserActionsResource.class);

			return userActionsResource.createPreRequirementsData(methodId, inputArray, request, response);

		} catch (Exception exception) {
			// Every failure maps to ERR_73100, the same code CreateUserActionsOperation uses. The
			// log keeps the message and up to the top two stack frames.
			result = ErrorCodeEnum.ERR_73100.updateResultObject(result);
			// Math.min stops copyOf from padding the array with nulls when the trace has fewer
			// than two frames; an empty trace logs as [].
			logger.error("Error in CreatePreRequirementsOperation, Error : " + exception.toString() + "..."
					+ Arrays.toString(Arrays.copyOf(exception.getStackTrace(), Math.min(2, exception.getStackTrace().length))));
			return CommonUtils.withErrorParams(result);
		}
	}
}
