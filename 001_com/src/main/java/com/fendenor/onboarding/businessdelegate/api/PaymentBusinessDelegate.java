package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.dto.FundingDTO;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONObject;

public interface PaymentBusinessDelegate extends BusinessDelegate {

	/**
	 * Sends the payment order with the caller's authToken and returns its payment reference.
	 */
	public String ExecutePayment(FundingDTO fundingDTO,String authToken) throws OnBoardingException;

	public JSONObject executeIntraPayment(FundingDTO fundingDTO) throws OnBoardingException;
}
