/*
 * Mutable holder for a digital banking user's identity, contact and login data, all as text.
 * Jackson skips unknown keys on input and drops null fields on output, and toString prints every
 * field except the password.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Digital banking user (digital profile) data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DBXUserDTO implements DBPDTO {

	private static final long serialVersionUID = 1568074595696813765L;
	private String id;
	private String email;
	private String phoneNumber;
	private String firstName;
	private String lastName;
	/**
	 * The bean property is dateOfbirth with a lower-case b, so JSON written as dateOfBirth does
	 * not bind here and, with unknown keys ignored, is dropped without an error.
	 */
	private String dateOfbirth;
	private String branchRef;
	private String accountId;
	/**
	 * Held as text, not a boolean, so any value a caller puts here passes through unchanged.
	 */
	private String notificationRequired;
	private String userName;
	/**
	 * Held as plain text in memory and included in Jackson output whenever it is set; only
	 * toString leaves it out.
	 */
	private String password;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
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

	public String getDateOfbirth() {
		return dateOfbirth;
	}

	public void setDateOfbirth(String dateOfbirth) {
		this.dateOfbirth = dateOfbirth;
	}

	public String getBranchRef() {
		return branchRef;
	}

	public void setBranchRef(String branchRef) {
		this.branchRef = branchRef;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getNotificationRequired() {
		return notificationRequired;
	}

	public void setNotificationRequired(String notificationRequired) {
		this.notificationRequired = notificationRequired;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		// Any field added here appears in every log line that prints this object, so keep secrets
		// such as the password out of this list.
		return "DBXUserDTO [id=" + id + ", email=" + email + ", phoneNumber=" + phoneNumber
				+ ", firstName=" + firstName + ", lastName=" + lastName + ", dateOfbirth=" + dateOfbirth
				+ ", branchRef=" + branchRef + ", accountId=" + accountId
				+ ", notificationRequired=" + notificationRequired + ", userName=" + userName + "]";
	}
}
