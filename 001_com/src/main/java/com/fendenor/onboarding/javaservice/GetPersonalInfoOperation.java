/*
 * Returns personal information by delegating to the personal info resource obtained through the
 * platform's resource factory, passing every service argument through. Any exception, of any type,
 * is logged with its message and the response becomes ERR_71000. No opstatus or HTTP status is
 * added here, so a successful result carries only what the resource set.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.resource.api.PersonalInfoResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetPersonalInfoOperation implements JavaService2 {

private static final Logger logger = LogManager.getLogger(GetPersonalInfoOperation.class);
	
	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			PersonalInfoResource personalInfoResource = ((ResourceFactory)DBPAPIAbstractFactoryImpl.getInstance().getFactoryInstance(ResourceFactory.class)).
						getResource(PersonalInfoResource.class);
			result = personalInfoResource.getPersonalInfoData(methodID, inputArray, request, response);
		} catch (Exception exception) {
			String errorMsg = "Error in GetPersonalInfoOperation : "+exception.toString();
			logger.error(errorMsg);
			// The error code goes onto the empty Result created at the start, because the
			// assignment from the resource never completed.
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}
}
