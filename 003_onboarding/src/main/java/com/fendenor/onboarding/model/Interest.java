package com.fendenor.onboarding.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Bound from JSON with unknown properties ignored. The rate is kept as the text received, e.g.
 * "12.5".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Interest {
	private String fixedRate;

	public String getFixedRate() {
		return fixedRate;
	}

	public void setFixedRate(String fixedRate) {
		this.fixedRate = fixedRate;
	}

}
