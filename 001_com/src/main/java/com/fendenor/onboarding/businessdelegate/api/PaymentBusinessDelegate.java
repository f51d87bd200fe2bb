package com.fendenor.onboarding.businessdelegate.api;

import com.dbp.core.api.BusinessDelegate;
import com.fendenor.onboarding.dto.FundingDTO;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

import org.json.JSONObject;

public interface PaymentBusinessDelegate extends BusinessDelegate {

	/**
	 * Declares no checked exception, unlike executeIntraPayment, and takes an authToken that it
	 * does not.
	 */
	public String ExecutePayment(FundingDTO fundingDTO,String authToken);

	public JSONObject executeIntraPayment(FundingDTO fundingDTO) throws OnBoardingException;
}
