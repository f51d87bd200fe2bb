/*
 * Mutable bean holding five strings, each set and read only through its own setter and getter;
 * nothing validates or defaults them, so unset fields stay null.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;

public class JMSessionDTO implements DBPDTO {

	/**
	 * Declared explicitly so the runtime does not derive the version from the class layout;
	 * changing it stops older serialized instances from deserializing.
	 */
	private static final long serialVersionUID = -7443847331544930263L;

	private String trackingId;
	private String saveChallengeAnswer;
	private String requestKey;
	private String JSESSIONID;
	private String formCode;

	public String getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getSaveChallengeAnswer() {
		return saveChallengeAnswer;
	}

	public void setSaveChallengeAnswer(String saveChallengeAnswer) {
		this.saveChallengeAnswer = saveChallengeAnswer;
	}

	public String getRequestKey() {
		return requestKey;
	}

	public void setRequestKey(String requestKey) {
		this.requestKey = requestKey;
	}

	public String getJSESSIONID() {
		return JSESSIONID;
	}

	/**
	 * The parameter differs from the field only in the case of its first letter, so the plain
	 * assignment reaches the field without this.
	 */
	public void setJSESSIONID(String jSESSIONID) {
		JSESSIONID = jSESSIONID;
	}

	public String getFormCode() {
		return formCode;
	}

	public void setFormCode(String formCode) {
		this.formCode = formCode;
	}

	@Override
	public String toString() {
		return "JMSessionDTO [trackingId=" + trackingId + ", saveChallengeAnswer=" + saveChallengeAnswer
				+ ", requestKey=" + requestKey + ", JSESSIONID=" + JSESSIONID + ", FormCode=" + formCode + "]";
	}

}
