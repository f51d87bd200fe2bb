/*
 * Mutable bean for a product selection, holding three string lists, a JSON array and three
 * strings, each with its own getter and setter. The setters store the caller's reference rather
 * than a copy, so later changes to a passed list or array show through the getters. The fields are
 * package-private, so classes in this package can also read and write them directly.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;

import java.util.List;

import org.json.JSONArray;

public class ProductSelectionDTO implements DBPDTO {

	private static final long serialVersionUID = 3869803795152282755L;
	
	List<String> productIds;
	List<String> productNames;
	List<String> productCurrencies;
	JSONArray productArray;
	
	String progressStatus;
	/**
	 * The count is kept as a String, and nothing here parses it or checks it against the size of
	 * the lists or the array.
	 */
	String noOfProducts;
	String dbxProductIds;
	
	

	public JSONArray getProductArray() {
		return productArray;
	}

	public void setProductArray(JSONArray productsArray) {
		this.productArray = productsArray;
	}

	public String getProgressStatus() {
		return progressStatus;
	}

	public void setProgressStatus(String progressStatus) {
		this.progressStatus = progressStatus;
	}

	public String getNoOfProducts() {
		return noOfProducts;
	}

	public void setNoOfProducts(String noOfProducts) {
		this.noOfProducts = noOfProducts;
	}

	public List<String> getProductIds() {
		return productIds;
	}

	public void setProductIds(List<String> productIds) {
		this.productIds = productIds;
	}

	public List<String> getProductNames() {
		return productNames;
	}

	public void setProductNames(List<String> productNames) {
		this.productNames = productNames;
	}

	public List<String> getProductCurrencies() {
		return productCurrencies;
	}

	public void setProductCurrencies(List<String> productCurrencies) {
		this.productCurrencies = productCurrencies;
	}
	
	public String getDbxProductIds() {
		return dbxProductIds;
	}

	public void setDbxProductIds(String dbxProductIds) {
		this.dbxProductIds = dbxProductIds;
	}

	

	/**
	 * The summary leaves out dbxProductIds, so that value never appears in this text.
	 */
	@Override
	public String toString() {
		return "ProductSelectionDTO [productIds=" + productIds + ", productNames=" + productNames
				+ ", productCurrencies=" + productCurrencies + ", productsArray=" + productArray + ", progressStatus="
				+ progressStatus + ", noOfProducts=" + noOfProducts + "]";
	}

	

	
}
