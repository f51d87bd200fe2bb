/*
 * Service entry point that fetches a service key from MessagingResource, resolved per call through
 * the platform ResourceFactory, and forwards the original service arguments. The key comes back in
 * whatever Result the resource builds. An Exception from the lookup or the call is logged and
 * turned into an ERR_71000 result.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.resource.api.MessagingResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Delegates to MessagingResource.getServiceKey (the MFA service key an OTP is requested and verified under)
 * and turns any exception into ERR_71000.
 */
public class GetServiceKeyOperation implements JavaService2 {
	private static final Logger logger = LogManager.getLogger(GetServiceKeyOperation.class);

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();
		try {
			// No cast is written here, unlike the sibling operations, because getFactoryInstance
			// already yields the ResourceFactory type requested; the lookup behaves the same.
			MessagingResource messagingResource = DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class).getResource(MessagingResource.class);
			result = messagingResource.getServiceKey(methodID, inputArray, request, response);
		} catch (Exception exception) {
			logger.error("Error in GetServiceKeyOperation : " + exception.toString());
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}
}
