/*
 * Turns a FundingDTO into a payment-order request and sends it through
 * OnboardingServices.CREATE_PAYMENT_ORDER. ExecutePayment adds debit-side fields to the shared
 * ones, sends them with an auth token and reduces the reply to its Payment_reference.
 * executeIntraPayment sends only the shared fields, passes no token and returns the whole reply.
 * Both methods turn a DBPApplicationException into an OnBoardingException with ERR_75616 and the
 * message that CommonUtils extracts.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.error.DBPApplicationException;
import com.fendenor.onboarding.businessdelegate.api.PaymentBusinessDelegate;
import com.fendenor.onboarding.dto.FundingDTO;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * This class has impl methods to integrate with  PaymentService
 *
 * 
 */
public class PaymentBusinessDelegateImpl implements PaymentBusinessDelegate {

	
	@Override
	public String ExecutePayment(FundingDTO fundingDTO,String authToken) throws OnBoardingException {
		try {
			// paymentOrder builds a new map on every call, so the debit keys added here never
			// reach executeIntraPayment's request.
			Map<String, Object> requestParameters = paymentOrder(fundingDTO);
			requestParameters.put("debitCurrencyId", fundingDTO.getDebitCurrency());
			requestParameters.put("debitIBAN", fundingDTO.getDebitIBAN());
			requestParameters.put("debitRoutingNumber", fundingDTO.getDebitRoutingNumber());
			requestParameters.put("debitAccountType", fundingDTO.getDebitAccountType());
			requestParameters.put("bankName", fundingDTO.getBankName());
			JSONObject paymentResponse = OnboardingServices.CREATE_PAYMENT_ORDER
					.invokeServiceWithAuthTokenAndGetJSON(null, requestParameters, authToken);
			// optString yields an empty string when the key is absent, so a missing reference and
			// an empty one both fail the check below.
			String paymentReference = paymentResponse.optString("Payment_reference");
			// This OnBoardingException is not caught by the DBPApplicationException handler, so it
			// reaches the caller carrying the reply's errmsg, or an empty message if errmsg is
			// absent.
			if (paymentReference.isEmpty())
				throw new OnBoardingException(ErrorCodeEnum.ERR_75616.getErrorCodeAsString(),
						paymentResponse.optString("errmsg"));
			return paymentReference;
		} catch (DBPApplicationException e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_75616.getErrorCodeAsString(),
					CommonUtils.getDBPApplicationException(e));
		}
	}
	 
	@Override
	public JSONObject executeIntraPayment(FundingDTO fundingDTO) throws OnBoardingException
	{
		try {
			Map<String, Object> requestParameters = paymentOrder(fundingDTO);
            // The reply is returned without checking for a payment reference, so callers must
            // inspect it themselves.
            JSONObject IntraPaymentResponse = OnboardingServices.CREATE_PAYMENT_ORDER.invokeServiceAndGetJSON(null,
					requestParameters);
			return IntraPaymentResponse;
		
		} catch (DBPApplicationException e) {
			String errorCode = ErrorCodeEnum.ERR_75616.getErrorCodeAsString();
			String dbpErrMsgValue = CommonUtils.getDBPApplicationException(e);
			OnBoardingException onBoardingException = new OnBoardingException(errorCode,dbpErrMsgValue);			
			throw onBoardingException;
		}
	}

	/** The payment order fields both payments send. */
	private Map<String, Object> paymentOrder(FundingDTO fundingDTO) {
			// Values come straight from the DTO getters; HashMap accepts nulls, so unset DTO
			// fields are sent as null values.
			Map<String, Object> requestParameters = new HashMap<>();
			
			requestParameters.put("debitAccountId", fundingDTO.getDebitAccount());
			requestParameters.put("creditAccountId", fundingDTO.getCreditAccount());
            requestParameters.put("amount", fundingDTO.getFundingAmount());
            requestParameters.put("customerId", fundingDTO.getCustomerId());			
			requestParameters.put("paymentCurrencyId", fundingDTO.getFundingCurrency());
			requestParameters.put("userName", fundingDTO.getUserName());
            requestParameters.put("coreCustomerId", fundingDTO.getCoreCustomerId());
            requestParameters.put("companyId", fundingDTO.getCompanyId());                  
		return requestParameters;
	}
}
