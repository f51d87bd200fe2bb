package com.fendenor.onboarding.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.resource.api.JMCallbackResource;

public class CreateProductOperation implements JavaService2 {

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
		JMCallbackResource jmCallbackResource = (JMCallbackResource) (DBPAPIAbstractFactoryImpl.getInstance())
				.getFactoryInstance(ResourceFactory.class).getResource(JMCallbackResource.class);
		Result result = new Result();
		// Whatever createProduct returns is wrapped as one param named "Response", so callers read
		// it there and not from top-level fields. A refused product answers the delegate's error;
		// other exceptions reach the framework.
		try {
			result.addParam(new Param("Response", jmCallbackResource.createProduct(methodID, inputArray, request, response)));
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		}
		return result;
	}

}
