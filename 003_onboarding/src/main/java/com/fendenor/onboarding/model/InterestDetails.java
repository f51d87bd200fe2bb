/*
 * A bean that Jackson fills with interest details: an id, a property, and separate lists of debit
 * and credit interests. Unknown JSON fields are ignored rather than failing deserialization.
 */
package com.fendenor.onboarding.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InterestDetails {

	private String interestDetailsId;
	private String property;
	/**
	 * Null, not empty, when the payload has no debitInterests; the same holds for creditInterests.
	 */
	private List<Interest> debitInterests;
	private List<Interest> creditInterests;

	public String getInterestDetailsId() {
		return interestDetailsId;
	}

	public void setInterestDetailsId(String interestDetailsId) {
		this.interestDetailsId = interestDetailsId;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public List<Interest> getDebitInterests() {
		return debitInterests;
	}

	public void setDebitInterests(List<Interest> debitInterests) {
		this.debitInterests = debitInterests;
	}

	public List<Interest> getCreditInterests() {
		return creditInterests;
	}

	public void setCreditInterests(List<Interest> creditInterests) {
		this.creditInterests = creditInterests;
	}

}
