/*
 * Assembles a MetadataPayload describing the organization, space, form, form version and form
 * transaction for one request. Names, codes and the version number come from
 * AnalyticsOnboarding.properties via FendenorUtilsOnboarding.getProperty. Every id is fixed at 1
 * except the transaction id, which comes from the session. One Date taken at the start stamps each
 * last_updated and the open time, so they match exactly.
 */
package com.fendenor.onboarding.analytics;

import com.telsalor.dbx.jwt.auth.utils.FendenorUtilsOnboarding;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.fendenor.onboarding.utilities.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BuildMetadataPayload {
	  public MetadataPayload buildPayload(DataControllerRequest request) throws Exception {

	        MetadataPayload payload = new MetadataPayload();

	        MetadataPayload.Organization organization = new MetadataPayload.Organization();
	        Date date = new Date();
	        organization.last_updated = date;
	        organization.id = 1L;
	        organization.name = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties", "Onboarding", "Analytics", "OrgName");
	        organization.code = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties", "Onboarding", "Analytics", "OrgCode");

	        // Fixed id lists kept as given; Arrays.asList returns fixed-size lists, so later code
	        // cannot add to or remove from them.
	        Long[] spaceIds = {6L, 7L, 4L};
	        organization.space_ids = Arrays.asList(spaceIds);

	        payload.organization = organization;

	        MetadataPayload.Space space =  new MetadataPayload.Space();

	        space.last_updated = date;
	        space.id = 1L;
	        space.name = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties", "Onboarding", "Analytics", "SpaceName");

	        Long[] orgIds = {1L, 2L, 3L};
	        space.org_ids = Arrays.asList(orgIds);

	        payload.space = space;

	        MetadataPayload.Form payloadForm = new MetadataPayload.Form();

	        payloadForm.last_updated = date;
	        payloadForm.id = 1L;
	        payloadForm.org_id = 1L;
	        payloadForm.name = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties", "Onboarding", "Analytics", "FormName");
	        payloadForm.code = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties", "Onboarding", "Analytics", "FormCode");

	        payload.form = payloadForm;

	        MetadataPayload.FormVersion formVersion = new MetadataPayload.FormVersion();

	        formVersion.last_updated = date;
	        formVersion.id = 1L;
	        formVersion.form_id = 1L;
	        formVersion.version_number = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties", "Onboarding", "Analytics", "FormVersionId");

	        payload.formVersion = formVersion;

	        MetadataPayload.FormTransaction ft = new MetadataPayload.FormTransaction();

	        ft.last_updated = date;
	        // Long.parseLong throws NumberFormatException when the session value is absent or not
	        // numeric, and buildPayload passes that to its caller.
	        String formTransactionId = SessionManager.FORM_TRANSACTION_ID.retreiveFromSession(request);
	        ft.id = Long.parseLong(formTransactionId);
	        ft.org_id = 1L;
	        ft.space_id = 1L;
	        ft.form_id = 1L;
	        ft.form_version_id = 1L;
	        ft.time_opened = date;
	        ft.authenticated_flag = false;

	        // An empty but modifiable list, unlike the fixed-size id lists above, so categories
	        // can still be added.
	        List<String> categories = new ArrayList<String>();
	        ft.form_categories = categories;

	        ft.tracking_code = request.getParameter("ApplicationId");

	        payload.formTransaction = ft;
	        return payload;
	    }

}
