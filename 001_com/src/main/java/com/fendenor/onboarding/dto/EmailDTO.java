/*
 * Mutable holder for the values a message to an applicant needs: names, contact details, the
 * application id, a base URL and keys. Jackson skips unknown keys on input and drops null fields
 * on output.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Data for the applicant e-mails and SMS messages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class EmailDTO implements DBPDTO {

	private static final long serialVersionUID = -1103569052328797592L;
	private String firstName;
	private String lastName;
	private String applicantEmail;
	private String applicationId;
	private String userType;
	/**
	 * Dates are kept as text, with no format check here.
	 */
	private String startDate;
	private String baseUrl;
	/**
	 * Key material travels inside this object; toString leaves this field and temporaryKey out,
	 * but Jackson output includes both whenever they are set.
	 */
	private String encryptionKey;
	private String userName;
	private String temporaryKey;
	private String bankRefValue;
	private String phoneNumber;
	private String flowType;
	/**
	 * A primitive boolean defaults to false and is never null, so the NON_NULL rule never drops it
	 * and it is always written, as false when unset; a missing JSON key also leaves it false.
	 */
	private boolean applicant;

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

	public String getApplicantEmail() {
		return applicantEmail;
	}

	public void setApplicantEmail(String applicantEmail) {
		this.applicantEmail = applicantEmail;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTemporaryKey() {
		return temporaryKey;
	}

	public void setTemporaryKey(String temporaryKey) {
		this.temporaryKey = temporaryKey;
	}

	public String getBankRefValue() {
		return bankRefValue;
	}

	public void setBankRefValue(String bankRefValue) {
		this.bankRefValue = bankRefValue;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getFlowType() {
		return flowType;
	}

	public void setFlowType(String flowType) {
		this.flowType = flowType;
	}

	/**
	 * Jackson names this property applicant, taken from the is-prefixed getter.
	 */
	public boolean isApplicant() {
		return applicant;
	}

	public void setApplicant(boolean applicant) {
		this.applicant = applicant;
	}

	@Override
	public String toString() {
		// Any field added to this text appears wherever the object is logged, so leave key fields
		// out, as the current list does.
		return "EmailDTO [firstName=" + firstName + ", lastName=" + lastName + ", applicantEmail=" + applicantEmail
				+ ", applicationId=" + applicationId + ", userType=" + userType + ", startDate=" + startDate
				+ ", baseUrl=" + baseUrl + ", userName=" + userName
				+ ", bankRefValue=" + bankRefValue + ", phoneNumber=" + phoneNumber
				+ ", flowType=" + flowType + ", applicant=" + applicant + "]";
	}
}
