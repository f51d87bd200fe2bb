/*
 * Service entry point that fetches collateral data by passing the request to
 * CollateralResource.getCollateralData, obtained from the resource factory on each call. Failures
 * are logged and reported as ERR_71000 instead of thrown.
 */
package com.fendenor.onboarding.product.javaservice;

import com.dbp.core.api.factory.ResourceFactory;
import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.product.resource.api.CollateralResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetCollateralDetails implements JavaService2{
	private static final Logger logger = LogManager.getLogger(GetCollateralDetails.class);
	@Override
	public Object invoke(String methodID,Object[]  inputArray, DataControllerRequest dcRequest, DataControllerResponse dcResponse)
			throws Exception {
		// Empty Result used for the error response if the lookup or the resource call throws,
		// since the reassignment then never happens.
		Result result = new Result();
		try {
			CollateralResource collateralResource = ((ResourceFactory) DBPAPIAbstractFactoryImpl.getInstance()
					.getFactoryInstance(ResourceFactory.class)).getResource(CollateralResource.class);
			result = collateralResource.getCollateralData(methodID,inputArray, dcRequest, dcResponse);
		} catch (Exception exception) {
			String errorMsg = "Error : " + exception.toString() + "..." + exception.toString();
			logger.error(errorMsg);
			// ERR_71000 is shared with the other collateral services, so the code alone does not
			// tell which operation failed.
			result = ErrorCodeEnum.ERR_71000.updateResultObject(result);
		}
		return result;
	}

}
