/*
 * A Jackson bean holding only a party's occupation type. Unknown JSON fields are ignored.
 */
package com.fendenor.onboarding.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PartyOccupations {
	private String occupationType;

	public String getOccupationType() {
		return occupationType;
	}

	public void setOccupationType(String occupationType) {
		this.occupationType = occupationType;
	}

	@Override
	public String toString() {
		return "PartyOccupations [occupationType=" + occupationType + "]";
	}

}
