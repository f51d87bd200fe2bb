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

/**
 * Same shape as CreatePreRequirementsOperation, differing only in the resource method called.
 */
public class CreateUserActionsOperation implements JavaService2 {
	private static final Logger logger = LogManager.getLogger(CreateUserActionsOperation.class);

	/**
	 * The invoke method of this class is the entry point of this operation.
	 * Therefore, it is mandatory to implement the invoke method
	 * 
	 * @return Set JavaService2 return type as object. This object can have either
	 *         success or failure results and to construct these results we can use
	 *         the ActionStatus, Records, Record, Param and Dataset classes.
	 */

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		// The lookup sits inside the try, so a failure to obtain the resource is reported the same
		// way as a failure inside the resource.
		try {
			UserActionsResource userActionsResource = (UserActionsResource) (DBPAPIAbstractFactoryImpl.getInstance())
					.getFactoryInstance(ResourceFactory.class).getResource(UserActionsResource.class);

			return userActionsResource.createUserActionsData(methodID, inputArray, request, response);
		} catch (Exception exception) {
			// All failures become ERR_73100 and pass through CommonUtils.withErrorParams. The log
			// records the message and the first two stack frames.
			result = ErrorCodeEnum.ERR_73100.updateResultObject(result);
			logger.error("Error in CreateUserActionsOperation, Error : " + exception.toString() + "..."
					+ exception.getStackTrace()[0].toString() + "..." + exception.getStackTrace()[1].toString());
			return CommonUtils.withErrorParams(result);
		}
	}

}
