/*
 * Carries the data for funding an application as one bean with getter and setter pairs. It holds
 * status strings, debit and credit account details, an amount and currency, two nested PartyDTO
 * parties, and product data as org.json object and array. The Jackson annotations ignore unknown
 * JSON keys on read and omit null fields on write. toString lists most fields for logging.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class FundingDTO implements DBPDTO{

	private static final long serialVersionUID = -5355174381952019358L;
	private String applicationId;
	private String applicationStatus;
	private String startDate;
	private String fundingStatus;
	private String fundingType;
	/**
	 * The two party references are stored and returned as given, and toString embeds their own
	 * toString output.
	 */
	private PartyDTO applicantParty;
	private PartyDTO coApplicantParty;
	/**
	 * fundingProducts (object) and fundingProduct (array) are separate fields, and setting one
	 * never changes the other.
	 */
	private JSONObject fundingProducts;
	private JSONArray fundingProduct;
	/**
	 * These fields start with a capital letter but are reached only through conventionally cased
	 * accessors such as getDebitAccount and setDebitAccount.
	 */
	private String DebitAccount;
	private String DebitCurrency;
	private String DebitIBAN;
	private String DebitRoutingNumber;
	private String DebitAccountType;
	private String BankName;
	private String FundingCurrency;
	/**
	 * The amount is a String with no numeric parsing or currency check, so its format is set
	 * entirely by whoever fills it.
	 */
	private String FundingAmount;
	private String CreditAccount;
	/**
	 * The timeout is kept as text, and nothing here fixes its unit or parses it.
	 */
	private String workflowTimeOut;
	private String customerId;
	private String userName;
	private String PaymentReference;
	private String coreCustomerId;
	private String companyId;
	
	public String getApplicationId() {
		return applicationId;
	}
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}
	public String getApplicationStatus() {
		return applicationStatus;
	}
	public void setApplicationStatus(String applicationStatus) {
		this.applicationStatus = applicationStatus;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getFundingStatus() {
		return fundingStatus;
	}
	public void setFundingStatus(String fundingStatus) {
		this.fundingStatus = fundingStatus;
	}
	public String getFundingType() {
		return fundingType;
	}
	public void setFundingType(String fundingType) {
		this.fundingType = fundingType;
	}
	
	public PartyDTO getApplicantParty() {
		return applicantParty;
	}
	public void setApplicantParty(PartyDTO applicantParty) {
		this.applicantParty = applicantParty;
	}
	public PartyDTO getCoApplicantParty() {
		return coApplicantParty;
	}
	public void setCoApplicantParty(PartyDTO coApplicantParty) {
		this.coApplicantParty = coApplicantParty;
	}
	/**
	 * The getter returns the stored JSONObject itself, so a caller's changes to it change this
	 * DTO's content too.
	 */
	public JSONObject getFundingProducts() {
		return fundingProducts;
	}
	/**
	 * The setter keeps the caller's reference without copying it, so later changes by the caller
	 * show up here.
	 */
	public void setFundingProducts(JSONObject fundingProducts) {
		this.fundingProducts = fundingProducts;
	}
	public String getDebitAccount() {
		return DebitAccount;
	}
	public void setDebitAccount(String debitAccount) {
		DebitAccount = debitAccount;
	}
	public String getDebitCurrency() {
		return DebitCurrency;
	}
	public void setDebitCurrency(String debitCurrency) {
		DebitCurrency = debitCurrency;
	}
	public String getDebitIBAN() {
		return DebitIBAN;
	}
	public void setDebitIBAN(String debitIBAN) {
		DebitIBAN = debitIBAN;
	}
	public String getDebitRoutingNumber() {
		return DebitRoutingNumber;
	}
	public void setDebitRoutingNumber(String debitRoutingNumber) {
		DebitRoutingNumber = debitRoutingNumber;
	}
	public String getDebitAccountType() {
		return DebitAccountType;
	}
	public void setDebitAccountType(String debitAccountType) {
		DebitAccountType = debitAccountType;
	}
	public String getBankName() {
		return BankName;
	}
	public void setBankName(String bankName) {
		BankName = bankName;
	}
	/**
	 * As with fundingProducts, the array is returned and stored by reference.
	 */
	public JSONArray getFundingProduct() {
		return fundingProduct;
	}
	public void setFundingProduct(JSONArray fundingProduct) {
		this.fundingProduct = fundingProduct;
	}
	public String getFundingCurrency() {
		return FundingCurrency;
	}
	public void setFundingCurrency(String fundingCurrency) {
		FundingCurrency = fundingCurrency;
	}
	public String getFundingAmount() {
		return FundingAmount;
	}
	public void setFundingAmount(String fundingAmount) {
		FundingAmount = fundingAmount;
	}
	public String getCreditAccount() {
		return CreditAccount;
	}
	public void setCreditAccount(String creditAccount) {
		CreditAccount = creditAccount;
	}
	public String getWorkflowTimeOut() {
		return workflowTimeOut;
	}
	public void setWorkflowTimeOut(String workflowTimeOut) {
		this.workflowTimeOut = workflowTimeOut;
	}
	public String getCustomerId() {
		return customerId;
	}
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	
	/**
	 * The payment reference is stored verbatim, with no length or format rule in this class.
	 */
	public String getPaymentReference() {
		return PaymentReference;
	}
	public void setPaymentReference(String paymentReference) {
		PaymentReference = paymentReference;
	}
	
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	/**
	 * The string includes the nested parties, the full product JSON and the debit account, IBAN
	 * and routing details. It stops at PaymentReference, so coreCustomerId and companyId never
	 * appear in it.
	 */
	@Override
	public String toString() {
		return "FundingDTO [applicationId=" + applicationId + ", applicationStatus=" + applicationStatus
				+ ", startDate=" + startDate + ", fundingStatus=" + fundingStatus + ", fundingType=" + fundingType
				+ ", applicantParty=" + applicantParty + ", coApplicantParty=" + coApplicantParty + ", fundingProducts="
				+ fundingProducts + ", fundingProduct=" + fundingProduct + ", DebitAccount=" + DebitAccount
				+ ", DebitCurrency=" + DebitCurrency + ", DebitIBAN=" + DebitIBAN + ", DebitRoutingNumber="
				+ DebitRoutingNumber + ", DebitAccountType=" + DebitAccountType + ", BankName=" + BankName
				+ ", FundingCurrency=" + FundingCurrency + ", FundingAmount=" + FundingAmount + ", CreditAccount="
				+ CreditAccount + ", workflowTimeOut=" + workflowTimeOut + ", customerId=" + customerId + ", userName="
				+ userName + ", PaymentReference=" + PaymentReference + "]";
	}
	/**
	 * Although declared after toString, these accessors form an ordinary property pair like the
	 * others.
	 */
	public String getCoreCustomerId() {
		return coreCustomerId;
	}
	public void setCoreCustomerId(String coreCustomerId) {
		this.coreCustomerId = coreCustomerId;
	}

}
