/*
 * Fetches external account details by passing the DTO's public token and account id to a backend
 * delegate from the DBP factory, and returns that delegate's JSON unchanged.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.fendenor.onboarding.businessdelegate.api.IdentityVerificationBusinessDelegate;
import com.fendenor.onboarding.dto.IAVDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.utils.CommonUtils;
import com.fendenor.plaid.backenddelegate.api.IdentityVerificationbackenddelegate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class IdentityVerificationBusinessDelegateImpl implements IdentityVerificationBusinessDelegate {
	private static final Logger logger = LogManager.getLogger(IdentityVerificationBusinessDelegateImpl.class);
	
	/**
	 * Only DBPApplicationException is translated. It becomes an OnBoardingException with
	 * ERR_75610's code and the message that CommonUtils extracts from the exception, so callers
	 * see the backend's own message. Any other runtime exception, such as one from a null DTO,
	 * passes through as is.
	 */
	@Override
	public JSONObject getExternalAccountDetails(IAVDTO instantAccountVerificationDTO) throws OnBoardingException {
		OnBoardingException onBoardingException;
		try {
			String publicToken = instantAccountVerificationDTO.getPublicToken();
			String accountId = instantAccountVerificationDTO.getAccountId();
			IdentityVerificationbackenddelegate plaidBackendDelegate = (IdentityVerificationbackenddelegate) DBPAPIAbstractFactoryImpl
					.getBackendDelegate(IdentityVerificationbackenddelegate.class);
			JSONObject plaidResponse = plaidBackendDelegate.getAccountDetails(publicToken, accountId);	
		
			return plaidResponse;
		} catch (DBPApplicationException e) {
			String errorMsg = new StringBuilder()
					.append("Error in InstantAccountVerificationBusinessDelegateImpl : getExternalAccountDetails : ")
					.append(e.toString()).toString();
			logger.error(errorMsg, e);
			String errorCode = ErrorCodeEnum.ERR_75610.getErrorCodeAsString();
			String dbpErrMsgValue = CommonUtils.getDBPApplicationException(e);
			onBoardingException = new OnBoardingException(errorCode, dbpErrMsgValue);
			throw onBoardingException;


		}
	}
	

}
