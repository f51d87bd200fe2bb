/*
 * Mutable holder for an applicant's tax id and one identity document: its type, number, issuing
 * country and state, and issue and expiry dates, all as text. Unknown JSON keys are skipped and
 * null fields are omitted.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Identity document section of an application.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class IdentityInfoDTO implements DBPDTO {

	private static final long serialVersionUID = -4344003976655785652L;
	/**
	 * No toString is defined, so printing an instance shows only the class name and hash code, not
	 * the tax or document numbers.
	 */
	private String taxIdNum;
	private String idType;
	private String idNum;
	private String issuedCountry;
	private String issuedState;
	/**
	 * Dates are plain strings; no format or order, such as issue before expiry, is checked here.
	 */
	private String issuedDate;
	private String expirationDate;

	public String getTaxIdNum() {
		return taxIdNum;
	}

	public void setTaxIdNum(String taxIdNum) {
		this.taxIdNum = taxIdNum;
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	public String getIdNum() {
		return idNum;
	}

	public void setIdNum(String idNum) {
		this.idNum = idNum;
	}

	public String getIssuedCountry() {
		return issuedCountry;
	}

	public void setIssuedCountry(String issuedCountry) {
		this.issuedCountry = issuedCountry;
	}

	public String getIssuedState() {
		return issuedState;
	}

	public void setIssuedState(String issuedState) {
		this.issuedState = issuedState;
	}

	public String getIssuedDate() {
		return issuedDate;
	}

	public void setIssuedDate(String issuedDate) {
		this.issuedDate = issuedDate;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}
}
