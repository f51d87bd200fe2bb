/*
 * Saves the application's JM session details after the service call, when the request carries any,
 * and passes the service result through. Failures do not propagate: an OnBoardingException writes
 * its own error into the result, and any other exception writes ERR_77213, so the caller always
 * gets a result back.
 */
package com.fendenor.onboarding.postprocessor;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.businessdelegate.api.DBXUserBusinessDelegate;
import com.fendenor.onboarding.dto.JMSessionDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.utils.CommonUtils;

/**
 *
 * <p>
 * This class updates the JMS details of the application, if any are present
 * for the request.
 * </p>
 * 
 *
 */
public class JmsObjectInitialisationPostProcessor implements DataPostProcessor2 {

	@Override
	public Object execute(Result result, DataControllerRequest request, DataControllerResponse response)
			throws Exception {
		try {
			/*
			 * update JM details to JMS collection
			 */
			DBXUserBusinessDelegate dbxUserBusinessDelegate = DBPAPIAbstractFactoryImpl
					.getBusinessDelegate(DBXUserBusinessDelegate.class);
			JMSessionDTO jmsObject = CommonUtils.getApplicationJMSessionDTO(request);

			// A null DTO means there is nothing to save, and the result is returned unchanged.
			if (jmsObject != null) {
				dbxUserBusinessDelegate.updateJMSDetails(jmsObject, CommonUtils.getKonyAuthToken(request));
			}
		} catch (OnBoardingException onBoardingException) {
			result = onBoardingException.updateResultObject(result);
		} catch (Exception exception) {
			result = ErrorCodeEnum.ERR_77213.updateResultObject(result);
		}
		return result;
	}
}
