/*
 * Holds one string behind a getter and setter; it stays null until the setter runs.
 */
package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;

public class MetaDataDTO implements DBPDTO {

	private String lastEditedSection;

	public String getLastEditedSection() {
		return lastEditedSection;
	}

	public void setLastEditedSection(String lastEditedSection) {
		this.lastEditedSection = lastEditedSection;
	}

}
