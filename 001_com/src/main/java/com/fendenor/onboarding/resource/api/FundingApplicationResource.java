/*
 * Declares the funding operations: create a funding application, update funding data, type,
 * status, allocation and payment details, read products, types, selections and holdings, and
 * execute a payment. Every method declares OnBoardingException, so callers handle onboarding
 * failures in one way for all of them.
 */
package com.fendenor.onboarding.resource.api;

import com.dbp.core.api.Resource;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.konylabs.middleware.exceptions.MiddlewareException;
import com.konylabs.middleware.registry.AppRegistryException;
import com.fendenor.onboarding.errorhandling.OnBoardingException;

public interface FundingApplicationResource extends Resource {

	/**
	 * The update methods take the same parameter list, and the request carries the data to store.
	 */
	Result updateFundingData(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException;

	Result createFundingApplication(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException;

	Result getFundingProducts(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException;

	Result updateFundingType(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException;

	Result getFundingType(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException;

	/**
	 * Reads back the selected products as a Result, kept apart from getFundingProducts, which
	 * lists the products on offer.
	 */
	Result getProductsSelected(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException;

	Result updateFundingStatus(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException;

	Result updatePaymentDetails(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException;

	Result updateFundingAllocation(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException;

	/**
	 * The only method here that returns a String instead of a Result, so callers get back a plain
	 * value rather than a Result.
	 */
	String executePayment(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException;

	/**
	 * Also declares AppRegistryException and MiddlewareException, so callers must handle registry
	 * and middleware failures as well as onboarding ones.
	 */
	Result getHoldings(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse response) throws OnBoardingException, AppRegistryException, MiddlewareException;

}
