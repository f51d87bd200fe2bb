/*
 * Mutable holder for an identity verification outcome: the decision, the vendor's id, question and
 * response payloads as text, and eleven generic fields, all strings. Unknown JSON keys are skipped
 * on input and null fields are dropped on output.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Identity verification decision and vendor data. Serialised under the plain bean names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class IDVDTO implements DBPDTO {

	private static final long serialVersionUID = 1992447047517313214L;
	/**
	 * The decision is free text; nothing here limits it to a fixed set of values, and any
	 * comparison against expected values is left to callers.
	 */
	private String decision;
	private String vendorId;
	/**
	 * Questions and responses are single strings, so a list of items must be encoded into text,
	 * for example as JSON, before it is stored here.
	 */
	private String questions;
	private String responses;
	/**
	 * The eleven numbered fields carry no fixed meaning in this class; each one maps to the JSON
	 * key of the same name, field1 through field11.
	 */
	private String field1;
	private String field2;
	private String field3;
	private String field4;
	private String field5;
	private String field6;
	private String field7;
	private String field8;
	private String field9;
	private String field10;
	private String field11;

	public String getDecision() {
		return decision;
	}

	public void setDecision(String decision) {
		this.decision = decision;
	}

	public String getVendorId() {
		return vendorId;
	}

	public void setVendorId(String vendorId) {
		this.vendorId = vendorId;
	}

	public String getQuestions() {
		return questions;
	}

	public void setQuestions(String questions) {
		this.questions = questions;
	}

	public String getResponses() {
		return responses;
	}

	public void setResponses(String responses) {
		this.responses = responses;
	}

	public String getField1() {
		return field1;
	}

	public void setField1(String field1) {
		this.field1 = field1;
	}

	public String getField2() {
		return field2;
	}

	public void setField2(String field2) {
		this.field2 = field2;
	}

	public String getField3() {
		return field3;
	}

	public void setField3(String field3) {
		this.field3 = field3;
	}

	public String getField4() {
		return field4;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}

	public String getField5() {
		return field5;
	}

	public void setField5(String field5) {
		this.field5 = field5;
	}

	public String getField6() {
		return field6;
	}

	public void setField6(String field6) {
		this.field6 = field6;
	}

	public String getField7() {
		return field7;
	}

	public void setField7(String field7) {
		this.field7 = field7;
	}

	public String getField8() {
		return field8;
	}

	public void setField8(String field8) {
		this.field8 = field8;
	}

	public String getField9() {
		return field9;
	}

	public void setField9(String field9) {
		this.field9 = field9;
	}

	public String getField10() {
		return field10;
	}

	public void setField10(String field10) {
		this.field10 = field10;
	}

	public String getField11() {
		return field11;
	}

	public void setField11(String field11) {
		this.field11 = field11;
	}

	@Override
	public String toString() {
		// Prints every field, including the questions and responses, so logging an instance writes
		// the whole verification payload.
		return "IDVDTO [decision=" + decision + ", vendorId=" + vendorId + ", questions=" + questions
				+ ", responses=" + responses + ", field1=" + field1 + ", field2=" + field2 + ", field3=" + field3
				+ ", field4=" + field4 + ", field5=" + field5 + ", field6=" + field6 + ", field7=" + field7
				+ ", field8=" + field8 + ", field9=" + field9 + ", field10=" + field10 + ", field11=" + field11 + "]";
	}
}
