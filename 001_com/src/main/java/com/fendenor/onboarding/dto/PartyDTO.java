/*
 * Mutable holder for a party's ids and its personal and contact data, all as text; Jackson skips
 * unknown keys when reading and leaves null fields out when writing.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Party (customer) master data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class PartyDTO implements DBPDTO {

	private static final long serialVersionUID = 2877948011003443944L;
	private String partyId;
	/**
	 * The party id and cif are independent fields; setting one never fills or checks the other.
	 */
	private String cif;
	private String firstName;
	private String lastName;
	/**
	 * Named dateOfBirth with a capital B, unlike the dateOfbirth property of DBXUserDTO, so the
	 * same JSON key does not bind to both classes.
	 */
	private String dateOfBirth;
	private String email;
	/**
	 * The country code and the mobile number are stored apart and never joined here, so a full
	 * number needs both fields.
	 */
	private String mobileCountryCode;
	private String mobileNumber;

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public String getCif() {
		return cif;
	}

	public void setCif(String cif) {
		this.cif = cif;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobileCountryCode() {
		return mobileCountryCode;
	}

	public void setMobileCountryCode(String mobileCountryCode) {
		this.mobileCountryCode = mobileCountryCode;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	@Override
	public String toString() {
		// Prints all fields, personal data included.
		return "PartyDTO [partyId=" + partyId + ", cif=" + cif + ", firstName=" + firstName
				+ ", lastName=" + lastName + ", dateOfBirth=" + dateOfBirth + ", email=" + email
				+ ", mobileCountryCode=" + mobileCountryCode + ", mobileNumber=" + mobileNumber + "]";
	}
}
