/*
 * Holds four String fields behind Jackson annotations that ignore unknown JSON keys and omit
 * nulls. Its only behavior beyond the accessors is a hashCode override.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class JMDTO implements DBPDTO {

    private static final long serialVersionUID = 5035451677588972439L;
    private String id;
    private String party_id;
    private String applicantFirstName;
    private String coapplicantFirstName;

    
    public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getApplicantFirstName() {
		return applicantFirstName;
	}
	public void setApplicantFirstName(String applicantFirstName) {
		this.applicantFirstName = applicantFirstName;
	}
    public String getParty_id() {
		return party_id;
	}
	public void setParty_id(String party_id) {
		this.party_id = party_id;
	}
	public String getCoapplicantFirstName() {
		return coapplicantFirstName;
	}
	public void setCoapplicantFirstName(String coapplicantFirstName) {
		this.coapplicantFirstName = coapplicantFirstName;
	}
	
	/**
	 * The hash depends on applicantFirstName alone. A null name gives 31 * 1 + 0 = 31, and
	 * instances that differ only in id, party_id or coapplicantFirstName hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((applicantFirstName == null) ? 0 : applicantFirstName.hashCode());
		return result;
	}
}
