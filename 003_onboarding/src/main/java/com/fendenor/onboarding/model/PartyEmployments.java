/*
 * A Jackson bean for one employment entry of a party: employer name, office phone parts, salary
 * and salary frequency, plus a map of extension data. Unknown JSON fields are ignored.
 */
package com.fendenor.onboarding.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PartyEmployments {
	private String type;
	private String employerName;
	private String employerOfficePhoneIdd;
	private String employerOfficePhone;
	/**
	 * The salary is kept as received text; nothing here parses or checks it as a number.
	 */
	private String salary;
	private String salaryFrequency;
	private Map<PartyEmploymentExtensionData, Object> extensionData;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEmployerName() {
		return employerName;
	}

	public void setEmployerName(String employerName) {
		this.employerName = employerName;
	}

	public String getEmployerOfficePhoneIdd() {
		return employerOfficePhoneIdd;
	}

	public void setEmployerOfficePhoneIdd(String employerOfficePhoneIdd) {
		this.employerOfficePhoneIdd = employerOfficePhoneIdd;
	}

	public String getEmployerOfficePhone() {
		return employerOfficePhone;
	}

	public void setEmployerOfficePhone(String employerOfficePhone) {
		this.employerOfficePhone = employerOfficePhone;
	}

	public String getSalary() {
		return salary;
	}

	public void setSalary(String salary) {
		this.salary = salary;
	}

	public String getSalaryFrequency() {
		return salaryFrequency;
	}

	public void setSalaryFrequency(String salaryFrequency) {
		this.salaryFrequency = salaryFrequency;
	}

	/**
	 * The getter and setter use a raw Map, so no compile-time check ensures keys are
	 * PartyEmploymentExtensionData values.
	 */
	public Map getExtensionData() {
		return extensionData;
	}

	public void setExtensionData(Map extensionData) {
		this.extensionData = extensionData;
	}

	@Override
	public String toString() {
		// Prints every field, including the salary, the phone numbers and the whole extension map.
		return "PartyEmployments [type=" + type + ", employerName=" + employerName + ", employerOfficePhoneIdd="
				+ employerOfficePhoneIdd + ", employerOfficePhone=" + employerOfficePhone + ", salary=" + salary
				+ ", salaryFrequency=" + salaryFrequency + ", extensionData=" + extensionData + "]";
	}

}
