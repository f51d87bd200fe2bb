/*
 * Holds a party id and three lists of the matching element types; each getter returns the stored
 * list itself, not a copy, so edits made through it change the party. Every list reads null until
 * set, so callers must check before iterating.
 */
package com.fendenor.onboarding.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Party (customer) master-data event payload, bound from JSON with unknown properties ignored.
 * Absent lists stay null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Party {
	private String partyId;
	private List<PartyAlternateIdenties> alternateIdentities;
	private List<PartyEmployments> employments;
	private List<PartyOccupations> occupations;

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public List<PartyAlternateIdenties> getAlternateIdentities() {
		return alternateIdentities;
	}

	public void setAlternateIdentities(List<PartyAlternateIdenties> alternateIdentities) {
		this.alternateIdentities = alternateIdentities;
	}

	public List<PartyEmployments> getEmployments() {
		return employments;
	}

	public void setEmployments(List<PartyEmployments> employments) {
		this.employments = employments;
	}

	public List<PartyOccupations> getOccupations() {
		return occupations;
	}

	public void setOccupations(List<PartyOccupations> occupations) {
		this.occupations = occupations;
	}

}
