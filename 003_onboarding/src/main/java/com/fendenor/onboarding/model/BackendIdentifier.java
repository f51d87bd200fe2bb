/*
 * A backend identifier record with chained setters. save sends all six fields to the create
 * service only when isNew() reports true. It catches DBPApplicationException and returns false,
 * and returns true in every other completed case, including when nothing was sent.
 */
package com.fendenor.onboarding.model;

import com.dbp.core.error.DBPApplicationException;
import com.fendenor.onboarding.model.api.AbstractEntity;
import com.fendenor.onboarding.services.OnboardingServices;

import java.util.HashMap;
import java.util.Map;

public class BackendIdentifier extends AbstractEntity {
	private String id;
	private String customerId;
	private String sequenceNumber;
	private String backendId;
	private String backendType;
	private String identifierName;

	public String getId() {
		return id;
	}

	/**
	 * Setters return this so calls can be chained, e.g. new
	 * BackendIdentifier().setId(a).setBackendId(b).setBackendType(c).
	 */
	public BackendIdentifier setId(String id) {
		this.id = id;
		return this;
	}

	public String getcustomerId() {
		return customerId;
	}

	public BackendIdentifier setcustomerId(String customerId) {
		this.customerId = customerId;
		return this;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public BackendIdentifier setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
		return this;
	}

	public String getBackendId() {
		return backendId;
	}

	public BackendIdentifier setBackendId(String backendId) {
		this.backendId = backendId;
		return this;
	}

	public String getBackendType() {
		return backendType;
	}

	public BackendIdentifier setBackendType(String backendType) {
		this.backendType = backendType;
		return this;
	}

	public String getidentifierName() {
		return identifierName;
	}

	public BackendIdentifier setidentifierName(String identifierName) {
		this.identifierName = identifierName;
		return this;
	}

	@Override
	public String toString() {
		return "BackendIdentifier [id=" + id + ", customerId=" + customerId + ", sequenceNumber=" + sequenceNumber
				+ ", backendId=" + backendId + ", backendType=" + backendType + ", identifierName=" + identifierName
				+ "]";
	}

	@Override
	public boolean save() {
		boolean res = false;
		try {
			Map<String, Object> requestParams = new HashMap<String, Object>();
			// These keys, with their mixed casing, are the parameter names the create service
			// receives; fields that were never set go in as null values.
			requestParams.put("id", id);
			requestParams.put("Customer_id", customerId);
			requestParams.put("sequenceNumber", sequenceNumber);
			requestParams.put("BackendId", backendId);
			requestParams.put("BackendType", backendType);
			requestParams.put("identifier_name", identifierName);
			// When the entity is not new, no call is made and res still becomes true.
			if (isNew())
				OnboardingServices.BACKENDIDENTIFIER_CREATE.invokeServiceAndGetJSON(null, requestParams);
			res = true;
		} catch (DBPApplicationException e) {
		}

		return res;
	}

	@Override
	public BackendIdentifier fetch() {
		return new BackendIdentifier();

	}

	@Override
	public boolean delete() {
		return true;
	}

}
