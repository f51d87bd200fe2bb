/*
 * Holds only the product conditions; the getter returns the very list that was set, which is null
 * when the JSON carried none.
 */
package com.fendenor.onboarding.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Marketing-catalogue product definition, bound from JSON with unknown properties ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductDetails {
	private List<ProductCondition> productConditions;

	public List<ProductCondition> getProductConditions() {
		return productConditions;
	}

	public void setProductConditions(List<ProductCondition> productConditions) {
		this.productConditions = productConditions;
	}

}
