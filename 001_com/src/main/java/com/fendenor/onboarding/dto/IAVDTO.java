/*
 * Carries the two inputs of an instant account verification, a public token and an account id, as
 * text; unknown JSON keys are skipped and null fields are omitted.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Instant account verification input.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class IAVDTO implements DBPDTO {

	private static final long serialVersionUID = 3112496685003780745L;
	/**
	 * No toString is defined, so printing an instance does not show the token.
	 */
	private String publicToken;
	private String accountId;

	public String getPublicToken() {
		return publicToken;
	}

	public void setPublicToken(String publicToken) {
		this.publicToken = publicToken;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
