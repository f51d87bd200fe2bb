/*
 * A Jackson bean grouping one product condition's id with its interest details and charge details
 * lists. Unknown JSON fields are ignored, and lists missing from the payload stay null.
 */
package com.fendenor.onboarding.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductCondition {
	private String productConditionsId;
	private List<InterestDetails> interestDetails;
	private List<ChargeDetails> chargeDetails;

	public String getProductConditionsId() {
		return productConditionsId;
	}

	/**
	 * Jackson takes the property name "productConditionsId" from the method name, not from the
	 * parameter name.
	 */
	public void setProductConditionsId(String productConditionId) {
		this.productConditionsId = productConditionId;
	}

	public List<InterestDetails> getInterestDetails() {
		return interestDetails;
	}

	public void setInterestDetails(List<InterestDetails> interestDetails) {
		this.interestDetails = interestDetails;
	}

	public List<ChargeDetails> getChargeDetails() {
		return chargeDetails;
	}

	public void setChargeDetails(List<ChargeDetails> chargeDetails) {
		this.chargeDetails = chargeDetails;
	}

}
