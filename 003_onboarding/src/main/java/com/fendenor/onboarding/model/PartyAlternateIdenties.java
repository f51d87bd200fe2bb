package com.fendenor.onboarding.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Bound from JSON with unknown properties ignored. One alternate identity of a party, e.g. type
 * "SalesForce" with the account id as number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PartyAlternateIdenties {
	private String identitySource;
	private String identityType;
	private String identityNumber;

	public String getIdentitySource() {
		return identitySource;
	}

	public void setIdentitySource(String identitySource) {
		this.identitySource = identitySource;
	}

	public String getIdentityType() {
		return identityType;
	}

	public void setIdentityType(String identityType) {
		this.identityType = identityType;
	}

	public String getIdentityNumber() {
		return identityNumber;
	}

	public void setIdentityNumber(String identityNumber) {
		this.identityNumber = identityNumber;
	}

}
