/*
 * Mutable holder for an applicant's name, birth date, e-mail, mobile number with its country code,
 * and branch reference, all as text; unknown JSON keys are skipped and null fields are omitted.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Personal info section of an application.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class PersonalInfoDTO implements DBPDTO {

	private static final long serialVersionUID = -3211164007582166680L;
	private String firstName;
	private String lastName;
	/**
	 * The birth date is a string with no format check; its property name matches PartyDTO's
	 * dateOfBirth.
	 */
	private String dateOfBirth;
	private String email;
	private String mobileCountryCode;
	private String mobileNumber;
	/**
	 * Named branchReference here while DBXUserDTO uses branchRef, so a generic property copy
	 * between the two will not carry this value across.
	 */
	private String branchReference;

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

	public String getBranchReference() {
		return branchReference;
	}

	public void setBranchReference(String branchReference) {
		this.branchReference = branchReference;
	}

	@Override
	public String toString() {
		// Prints every field, so logging an instance writes the applicant's personal data.
		return "PersonalInfoDTO [firstName=" + firstName + ", lastName=" + lastName + ", dateOfBirth=" + dateOfBirth
				+ ", email=" + email + ", mobileCountryCode=" + mobileCountryCode + ", mobileNumber=" + mobileNumber
				+ ", branchReference=" + branchReference + "]";
	}
}
