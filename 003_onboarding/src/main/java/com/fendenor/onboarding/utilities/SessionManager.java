package com.fendenor.onboarding.utilities;

import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.controller.DataControllerRequest;

/**
 * Values kept in the host session, one attribute per constant. A value never stored reads as
 * null; a value stored as another type (e.g. an Integer) reads back as its text.
 */
public enum SessionManager {

	ACCOUNT_IDS("ACCOUNT_IDS"),
	APPLICATION_ID("APPLICATION_ID"),
	// read raw as "Bundle_Name" by AnalyticsOnboarding
	BUNDLE_NAME("Bundle_Name"),
	CONTACT_DETAILS("CONTACT_DETAILS"),
	CO_PARTY_ID("CO_PARTY_ID"),
	DIGITAL_PROFILE_IDS("DIGITAL_PROFILE_IDS"),
	FORM_CODE("FORM_CODE"),
	// written raw (as Integers) by AnalyticsOnboarding
	FORM_SESSION_ID("formSessionId"),
	FORM_TRANSACTION_ID("formTransactionId"),
	JA_ACCESS_TOKEN("JA_ACCESS_TOKEN"),
	JSESSION_ID("JSESSION_ID"),
	PHONE_NUMBER("PHONE_NUMBER"),
	PRODUCT_GROUP_SELECTED("PRODUCT_GROUP_SELECTED"),
	REQUEST_KEY("REQUEST_KEY"),
	SAVE_CHALLENGE_ANSWER("SAVE_CHALLENGE_ANSWER"),
	TEMPORARY_KEY("TEMPORARY_KEY");

	private final String key;

	SessionManager(String key) {
		this.key = key;
	}

	public String retreiveFromSession(DataControllerRequest request) {
		Object value = request.getSession().getAttribute(key);
		return value != null ? String.valueOf(value) : null;
	}

	public String retreiveFromSession(FabricRequestManager requestManager) {
		Object value = requestManager.getSessionHandler().getAttribute(key);
		return value != null ? String.valueOf(value) : null;
	}

	/**
	 * A null value removes the attribute, so it reads back as null.
	 */
	public void insertIntoSession(String value, DataControllerRequest request) {
		if (value == null) {
			request.getSession().removeAttribute(key);
		} else {
			request.getSession().setAttribute(key, value);
		}
	}

}
