package com.fendenor.onboarding.dto;

import com.dbp.core.api.DBPDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fendenor.onboarding.utils.CommonUtils;

import java.util.Properties;

/**
 * Unknown JSON properties are dropped on read. Null fields are left out on write, so
 * contactEmailAddress and transRefNumber appear only once set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkspaceDTO implements DBPDTO {

	private static final long serialVersionUID = 4464797174991254293L;

	private String formCode;
	private String contactEmailAddress;
	private String portalName;
	private String taskMessage;
	private String taskSubject;
	private String transRefNumber;
	
	/**
	 * Jackson uses this no-arg constructor on read, so defaults come from Workspace.properties and
	 * are then overwritten by any matching JSON fields. The file is loaded on every construction.
	 */
	public WorkspaceDTO() {

		Properties wsProperties = CommonUtils.loadProps("Workspace.properties");

		// A key missing from the file leaves its field null, which the NON_NULL rule then omits
		// from output.
		formCode = wsProperties.getProperty("FORM.CODE");
		portalName = wsProperties.getProperty("PORTAL.NAME");
		taskMessage = wsProperties.getProperty("TASK.MESSAGE");
		taskSubject = wsProperties.getProperty("TASK.SUBJECT");

	}

	/**
	 * @return the formCode
	 */
	public String getFormCode() {
		return formCode;
	}

	/**
	 * @param formCode the formCode to set
	 */
	public void setFormCode(String formCode) {
		this.formCode = formCode;
	}

	/**
	 * @return the contactEmailAddress
	 */
	public String getContactEmailAddress() {
		return contactEmailAddress;
	}

	/**
	 * @param contactEmailAddress the contactEmailAddress to set
	 */
	public void setContactEmailAddress(String contactEmailAddress) {
		this.contactEmailAddress = contactEmailAddress;
	}

	/**
	 * @return the portalName
	 */
	public String getPortalName() {
		return portalName;
	}

	/**
	 * @param portalName the portalName to set
	 */
	public void setPortalName(String portalName) {
		this.portalName = portalName;
	}

	/**
	 * @return the taskMessage
	 */
	public String getTaskMessage() {
		return taskMessage;
	}

	/**
	 * @param taskMessage the taskMessage to set
	 */
	public void setTaskMessage(String taskMessage) {
		this.taskMessage = taskMessage;
	}

	/**
	 * @return the taskSubject
	 */
	public String getTaskSubject() {
		return taskSubject;
	}

	/**
	 * @param taskSubject the taskSubject to set
	 */
	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	/**
	 * @return the transRefNumber
	 */
	public String getTransRefNumber() {
		return transRefNumber;
	}

	/**
	 * @param transRefNumber the transRefNumber to set
	 */
	public void setTransRefNumber(String transRefNumber) {
		this.transRefNumber = transRefNumber;
	}

	@Override
	public String toString() {
		return "WorkspaceDTO [formCode=" + formCode + ", contactEmailAddress=" + contactEmailAddress + ", portalName="
				+ portalName + ", taskMessage=" + taskMessage + ", taskSubject=" + taskSubject + ", transRefNumber="
				+ transRefNumber + "]";
	}
	

}
