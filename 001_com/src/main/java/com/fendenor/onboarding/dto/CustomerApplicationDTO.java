/*
 * Holds nine String fields with getter and setter pairs and no validation. It carries no Jackson
 * annotations, so unknown-property and null handling fall to the defaults of whatever mapper is
 * used.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;

public class CustomerApplicationDTO implements DBPDTO{
    private static final long serialVersionUID = -418233054737404909L;
    /**
     * The fields start with a capital letter, so the setters assign them without this because each
     * parameter name differs from its field only in case.
     */
    private String ApplicationId;
    private String ProductId;
    private String ApplicationStatus;
    private String RequestKey;
    private String JSessionId;
    private String SaveChallengeAnswer;
    private String Party_id;
    private String CoreCustomer_id;
    private String Customer_id;
    
    public String getCustomer_id() {
		return Customer_id;
	}
	public void setCustomer_id(String customer_id) {
		Customer_id = customer_id;
	}
	public String getParty_id() {
		return Party_id;
	}
	public void setParty_id(String party_id) {
		Party_id = party_id;
	}
	public String getCoreCustomer_id() {
    	return CoreCustomer_id;
    }
    public void setCoreCustomer_id(String coreCustomer_id) {
    	CoreCustomer_id = coreCustomer_id;
    }
	public String getApplicationId() {
		return ApplicationId;
	}
	public void setApplicationId(String applicationId) {
		ApplicationId = applicationId;
	}
	public String getProductId() {
		return ProductId;
	}
	public void setProductId(String productId) {
		ProductId = productId;
	}
	public String getApplicationStatus() {
		return ApplicationStatus;
	}
	public void setApplicationStatus(String applicationStatus) {
		ApplicationStatus = applicationStatus;
	}
	public String getRequestKey() {
		return RequestKey;
	}
	public void setRequestKey(String requestKey) {
		RequestKey = requestKey;
	}
	/**
	 * This pair is named getjSessionId and setjSessionId, so tools that derive bean properties
	 * from accessors use that spelling rather than the JSessionId field name.
	 */
	public String getjSessionId() {
		return JSessionId;
	}
	public void setjSessionId(String jSessionId) {
		JSessionId = jSessionId;
	}
	/**
	 * No toString is overridden, so printing an instance gives Object's default form rather than
	 * the field values.
	 */
	public String getSaveChallengeAnswer() {
		return SaveChallengeAnswer;
	}
	public void setSaveChallengeAnswer(String saveChallengeAnswer) {
		SaveChallengeAnswer = saveChallengeAnswer;
	}

}
