/*
 * Forwards each Salesforce operation to the backend delegate and returns the id string the backend
 * produces. Every method fetches an SFDCBackenddelegate from DBPAPIAbstractFactoryImpl on each
 * call and keeps no state between calls. A DBPApplicationException from the lookup or the backend
 * call is turned into an OnBoardingException. All methods except updateSalesForceAccount throw a
 * fixed ErrorCodeEnum code per operation; updateSalesForceAccount passes on the backend's own code
 * and message.
 */
package com.fendenor.onboarding.businessdelegate.impl;

import com.dbp.core.api.factory.impl.DBPAPIAbstractFactoryImpl;
import com.dbp.core.error.DBPApplicationException;
import com.fendenor.onboarding.businessdelegate.api.SalesForceBusinessDelegate;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.model.Party;
import com.fendenor.onboarding.sfdc.backenddelegate.api.SFDCBackenddelegate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class SalesForceBusinessDelegateImpl implements SalesForceBusinessDelegate {
	private static final Logger logger = LogManager.getLogger(SalesForceBusinessDelegate.class);

	@Override
	public String createSalesForceAccount(JSONObject payload) throws OnBoardingException {
		// The null start value is returned only if the backend itself returns null, because a
		// caught failure throws instead of falling through to the return.
		String accountId = null;
		try {
			// The delegate is looked up on every call rather than cached in a field, so instances
			// hold nothing request-specific.
			SFDCBackenddelegate sfdcBackendDelegate = DBPAPIAbstractFactoryImpl
					.getBackendDelegate(SFDCBackenddelegate.class);
			accountId = sfdcBackendDelegate.createSalesForceAccount(payload);
		} catch (DBPApplicationException e) {
			// The caught exception's code and message are dropped, so callers see only ERR_79200
			// whatever the backend reported.
			throw new OnBoardingException(ErrorCodeEnum.ERR_79200);
		}

		return accountId;
	}

	@Override
	public String createSalesForceOpportunity(JSONObject payload) throws OnBoardingException, Exception {
		String opportunityId = null;
		try {
			SFDCBackenddelegate sfdcBackendDelegate = DBPAPIAbstractFactoryImpl
					.getBackendDelegate(SFDCBackenddelegate.class);
			opportunityId = sfdcBackendDelegate.createSalesForceOpportunity(payload);
		} catch (DBPApplicationException e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_79201);
		}

		return opportunityId;
	}

	@Override
	public String createSalesForceTask(JSONObject payload) throws OnBoardingException, Exception {
		String taskId = null;
		try {
			SFDCBackenddelegate sfdcBackendDelegate = DBPAPIAbstractFactoryImpl
					.getBackendDelegate(SFDCBackenddelegate.class);
			taskId = sfdcBackendDelegate.createSalesForceTask(payload);
		} catch (DBPApplicationException e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_79202);
		}

		return taskId;
	}

	@Override
	public String updateSalesForceOpportunity(JSONObject payload, String OpportunityId, String Entity)
			throws OnBoardingException, Exception {

		JSONObject row = new JSONObject();
		String updateEventId = null;
		try {
			SFDCBackenddelegate sfdcBackenddelegate = DBPAPIAbstractFactoryImpl
					.getBackendDelegate(SFDCBackenddelegate.class);

			// Only the three listed Entity values call the backend. Any other value falls through
			// with no call and the method returns null. A null Entity makes the String switch
			// throw NullPointerException, which is not caught here.
			switch (Entity) {
			case "Products":
				updateEventId = sfdcBackenddelegate.updateProductsInOpportunity(payload, OpportunityId);
				break;
			case "ApplicationDecision":
				updateEventId = sfdcBackenddelegate.updateOpportunityStatus(payload, OpportunityId);// ApplicationDecision
				break;
			case "ApplicationStage":
				updateEventId = sfdcBackenddelegate.updateOpportunityStage(payload, OpportunityId);// ApplicationStage
				break;

			}

		} catch (DBPApplicationException e) {
			// Every one of the three branches maps a backend failure to the same ERR_79204, so the
			// code does not show which update failed.
			throw new OnBoardingException(ErrorCodeEnum.ERR_79204);
		}

		return updateEventId;
	}

	@Override
	public String updateTask(JSONObject payload) throws OnBoardingException, Exception {
		String updateEventId = null;
		try {
			SFDCBackenddelegate sfdcBackenddelegate = DBPAPIAbstractFactoryImpl
					.getBackendDelegate(SFDCBackenddelegate.class);
			// Unlike updateSalesForceOpportunity, no opportunity id is passed, so the payload
			// alone must identify the task.
			updateEventId = sfdcBackenddelegate.updateTaskStatus(payload);
		} catch (DBPApplicationException e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_79206);
		}

		return updateEventId;
	}

	@Override
	public String updateSalesForceAccount(Party party) throws OnBoardingException {
		String updateEventId = null;
		try {
			SFDCBackenddelegate sfdcBackendDelegate = DBPAPIAbstractFactoryImpl
					.getBackendDelegate(SFDCBackenddelegate.class);
			updateEventId = sfdcBackendDelegate.updateSalesForceAccount(party);
		} catch (DBPApplicationException e) {
			// Unlike the other methods, this one keeps the backend error: its numeric code is
			// turned into a String and the backend's message is passed along with it.
			String errCode = String.valueOf(e.getDBPError().getErrorCode());
			throw new OnBoardingException(errCode, e.getDBPError().getErrorMessage());
		}

		return updateEventId;
	}

	@Override
	public String updateSalesForceAccountwithLeadAddress(JSONObject payload, String SFDCAccId)
			throws OnBoardingException {
		String updateEventId = null;
		try {
			SFDCBackenddelegate sfdcBackendDelegate = DBPAPIAbstractFactoryImpl
					.getBackendDelegate(SFDCBackenddelegate.class);
			// The account id is passed separately from the payload, so the payload need not carry
			// it.
			updateEventId = sfdcBackendDelegate.updateSFDCAccWithLeadAddress(payload, SFDCAccId);
		} catch (DBPApplicationException e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_79207);
		}

		return updateEventId;
	}

	@Override
	public String updateCoApplicantInOpportunity(String sfdcOpportunityId, String CoApplicantSFDCAccountId, String CoApplicantType)
			throws OnBoardingException {
		String coApplicantId = null;
		try {
			SFDCBackenddelegate sfdcBackendDelegate = DBPAPIAbstractFactoryImpl
					.getBackendDelegate(SFDCBackenddelegate.class);
			// All three arguments go to the backend unchanged, with no blank or null check here.
			coApplicantId = sfdcBackendDelegate.updateCoApplicantInOpportunity(sfdcOpportunityId, CoApplicantSFDCAccountId, CoApplicantType);
		} catch (DBPApplicationException e) {
			throw new OnBoardingException(ErrorCodeEnum.ERR_79215);
		}

		return coApplicantId;
	}

}
