/*
 * Forwards the delete-lead request to WorkflowResource and returns its answer as it stands.
 */
package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.fendenor.onboarding.resource.api.WorkflowResource;

public class DeleteLeadOperation implements JavaService2 {

	@Override
	public Object invoke(String methodId, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws Exception {

		// The resource comes from the ResourceFactory instance and is cast. With no try block, a
		// failed lookup or a deleteLead exception goes straight to the framework.
		WorkflowResource workflowResource = (WorkflowResource) (DBPAPIAbstractFactoryImpl.getInstance())
				.getFactoryInstance(ResourceFactory.class).getResource(WorkflowResource.class);
		return workflowResource.deleteLead(methodId, inputArray, request, response);
	}

}
