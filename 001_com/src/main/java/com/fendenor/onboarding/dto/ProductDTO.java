/*
 * Mutable holder for the data needed to open one product as an account. It holds the customer ids
 * of applicant and co-applicant, the product, currency and company ids, term and amount as text, a
 * feature list and a product line.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fendenor.onboarding.transact.ProductLine;

import org.json.JSONArray;

/**
 * Product to open as an account for the applicants.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ProductDTO implements DBPDTO {

	private static final long serialVersionUID = -2393862609631907104L;
	private String applicantCif;
	/**
	 * Nothing requires a co-applicant cif; when it stays null, NON_NULL leaves it out of Jackson
	 * output.
	 */
	private String coApplicantCif;
	private String productId;
	private String currencyId;
	private String companyId;
	private String term;
	/**
	 * Term and amount are strings, so no number parsing or range check happens here.
	 */
	private String amount;
	private JSONArray features;
	/**
	 * No toString is defined, so printing an instance shows only the class name and hash code.
	 */
	private ProductLine productLine;

	public String getApplicantCif() {
		return applicantCif;
	}

	public void setApplicantCif(String applicantCif) {
		this.applicantCif = applicantCif;
	}

	public String getCoApplicantCif() {
		return coApplicantCif;
	}

	public void setCoApplicantCif(String coApplicantCif) {
		this.coApplicantCif = coApplicantCif;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(String currencyId) {
		this.currencyId = currencyId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes a caller makes to it also change
	 * this object.
	 */
	public JSONArray getFeatures() {
		return features;
	}

	public void setFeatures(JSONArray features) {
		this.features = features;
	}

	public ProductLine getProductLine() {
		return productLine;
	}

	public void setProductLine(ProductLine productLine) {
		this.productLine = productLine;
	}
}
