/*
 * Forwards the call to WorkflowResource.createAccount, looked up through the resource factory, and
 * returns that Result. The Result created first is simply replaced, and exceptions are not caught
 * here.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.resource.api.WorkflowResource;

public class CreateAccountOperation implements JavaService2 {

	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {
		Result result = new Result();

		WorkflowResource jmCallBackActionResource = (WorkflowResource) DBPAPIAbstractFactoryImpl.getInstance()
				.getFactoryInstance(ResourceFactory.class).getResource(WorkflowResource.class);
		result = jmCallBackActionResource.createAccount(methodID, inputArray, request, response);
		return result;
	}
}
