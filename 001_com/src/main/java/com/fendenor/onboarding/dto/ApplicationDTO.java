/*
 * Holds the fields of an application record as Strings with plain getter and setter pairs. The
 * Jackson annotations let extra JSON keys be ignored on read and leave null fields out on write.
 * toString prints a subset of the fields for logging.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * ignoreUnknown lets JSON with extra keys deserialize without error. NON_NULL omits unset fields
 * from the output instead of writing them as null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ApplicationDTO implements DBPDTO {

    private static final long serialVersionUID = -418233054737404908L;
    private String id;
    private String status;
    /**
     * Flags and counts such as tncFlag and coapplicantCount are typed as String. Callers must
     * parse them, and no allowed values or ranges are enforced here.
     */
    private String applicationType;
    private String eligibilityCriteria;
    private String tncFlag;
    private String lastSection;
    private String coapplicantCount; 
    private String lastSectionApplicantType;
    private String productID;
    
    /**
     * None of the fields declared from here down appear in toString.
     */
    private String partyId;
    private String coAppPartyId;
    private String startDate;
    private String isConsentFlag;
    private String isExistingCustomer;
    private String dateOfBirth;
    private String productGroupId;
    private String productGroupRef;
    private String productRef;    
	/**
	 * The accessors do no validation or trimming. A null or blank value is stored as given, and a
	 * null is then dropped from JSON output.
	 */
	public String getProductGroupId() {
		return productGroupId;
	}
	public void setProductGroupId(String productGroupId) {
		this.productGroupId = productGroupId;
	}
	public String getProductGroupRef() {
		return productGroupRef;
	}
	public void setProductGroupRef(String productGroupRef) {
		this.productGroupRef = productGroupRef;
	}
	public String getProductRef() {
		return productRef;
	}
	public void setProductRef(String productRef) {
		this.productRef = productRef;
	}
	public String getDateOfBirth() {
		return dateOfBirth;
	}
	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getIsConsentFlag() {
		return isConsentFlag;
	}
	public void setIsConsentFlag(String isConsentFlag) {
		this.isConsentFlag = isConsentFlag;
	}
	public String getIsExistingCustomer() {
		return isExistingCustomer;
	}
	public void setIsExistingCustomer(String isExistingCustomer) {
		this.isExistingCustomer = isExistingCustomer;
	}
	public String getPartyId() {
		return partyId;
	}
	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}
	public String getCoAppPartyId() {
		return coAppPartyId;
	}
	public void setCoAppPartyId(String coAppPartyId) {
		this.coAppPartyId = coAppPartyId;
	}
	public String getLastSectionApplicantType() {
		return lastSectionApplicantType;
	}
	public void setLastSectionApplicantType(String lastSectionApplicantType) {
		this.lastSectionApplicantType = lastSectionApplicantType;
	}
	public String getProductID() {
		return productID;
	}
	public void setProductID(String productID) {
		this.productID = productID;
	}
	/**
	 * Because id has a plain accessor pair, it is written and read like any other property, with
	 * no generation or check here.
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getApplicationType() {
		return applicationType;
	}
	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}
	public String getEligibilityCriteria() {
		return eligibilityCriteria;
	}
	public void setEligibilityCriteria(String eligibilityCiteria) {
		this.eligibilityCriteria = eligibilityCiteria;
	}
	public String getTncFlag() {
		return tncFlag;
	}
	public void setTncFlag(String tncFlag) {
		this.tncFlag = tncFlag;
	}
	public String getLastSection() {
		return lastSection;
	}
	public void setLastSection(String lastSection) {
		this.lastSection = lastSection;
	}
	public String getCoapplicantCount() {
		return coapplicantCount;
	}
	public void setCoapplicantCount(String coapplicantCount) {
		this.coapplicantCount = coapplicantCount;
	}
	/**
	 * The labels differ from the field names, several in snake_case. The output leaves out
	 * partyId, coAppPartyId, startDate, isConsentFlag, isExistingCustomer, dateOfBirth,
	 * productGroupId, productGroupRef and productRef, so log lines do not show those values.
	 */
	@Override
	public String toString() {
		return "ApplicationDTO [id=" + id + ", status=" + status + ", application_type=" + applicationType
				+ ", eligibity_criteria=" + eligibilityCriteria + ", tnc_flag=" + tncFlag + ", last_section="
				+ lastSection + ", coapplicant_count=" + coapplicantCount + ", lastSectionApplicantType="
				+ lastSectionApplicantType + ", productID=" + productID + "]";
	}
     
}
