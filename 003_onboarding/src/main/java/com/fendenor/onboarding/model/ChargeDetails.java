package com.fendenor.onboarding.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Bound from JSON with unknown properties ignored. One charge of a product condition.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChargeDetails {
	private String chargeCurrency;
	private int fixedAmount;

	public String getChargeCurrency() {
		return chargeCurrency;
	}

	public void setChargeCurrency(String chargeCurrency) {
		this.chargeCurrency = chargeCurrency;
	}

	public int getFixedAmount() {
		return fixedAmount;
	}

	public void setFixedAmount(int fixedAmount) {
		this.fixedAmount = fixedAmount;
	}

}
