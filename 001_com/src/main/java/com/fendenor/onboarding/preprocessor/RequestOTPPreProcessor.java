/*
 * Works out where a one-time password should be sent and adds the phone, email and user id both as
 * request parameters and into the input map. Profile attributes come from the identity store.
 * Retail customers always use those stored values. Other customers use the contact JSON kept in
 * the session when it exists, and the identity values otherwise. Phone and email are logged only
 * in masked form.
 */
package com.fendenor.onboarding.preprocessor;

import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.utilities.IdentityUtilities;
import com.fendenor.onboarding.utilities.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RequestOTPPreProcessor implements DataPreProcessor2 {
	private static final Logger log = LogManager.getLogger(RequestOTPPreProcessor.class);

	@Override
	public boolean execute(HashMap inputParams, DataControllerRequest request, DataControllerResponse response,
			Result result) throws Exception {

		List<String> attributes = new ArrayList<String>();
		attributes.add("CustomerType_id");
		attributes.add("Phone");
		attributes.add("phoneCountryCode");
		attributes.add("email");
		attributes.add("user_id");

		// The result must hold CustomerType_id, because equalsIgnoreCase is called on it directly
		// below.
		Map<String, String> identityValues = IdentityUtilities.getUserDetailsFromIdentity(request, attributes);

		String customerType = identityValues.get("CustomerType_id");
		String phoneCounryCode = identityValues.get("phoneCountryCode");
		String phone = identityValues.get("Phone");
		String email = identityValues.get("email");
		String userId = identityValues.get("user_id");

		String otpPhone;
		String otpEmail;

		if (customerType.equalsIgnoreCase("TYPE_ID_RETAIL")) {
			// With a country code, the two parts are simply joined, e.g. "44" and "7700" give
			// "447700". Without one, the phone is expected in a hyphenated form, e.g. "12-345"
			// gives "12345", and any part after a second hyphen is dropped.
			if (StringUtils.isNotEmpty(phoneCounryCode)) {
				otpPhone = phoneCounryCode + phone;
			} else {
				String[] phoneArr = phone.split("-");
				otpPhone = phoneArr[0] + phoneArr[1];
			}
			otpEmail = email;
		} else {
			String contact = SessionManager.CONTACT_DETAILS.retreiveFromSession(request);
			if (contact != null) {
				JSONObject contactJSON = new JSONObject(contact);
				// The session contact JSON must contain both "Phone" and "Email"; org.json's
				// getString throws when either is missing.
				otpPhone = contactJSON.getString("Phone");
				otpEmail = contactJSON.getString("Email");
			} else {
				if (StringUtils.isNotEmpty(phoneCounryCode)) {
					otpPhone = phoneCounryCode + phone;
				} else {
					String[] phoneArr = phone.split("-");
					otpPhone = phoneArr[0] + phoneArr[1];
				}
				otpEmail = email;
			}
		}
		request.addRequestParam_("Phone", otpPhone);
		inputParams.put("Phone", otpPhone);
		log.info("[RequestOTPPreProcessor] Otp to be sent to Phone:"
				+ otpPhone.replaceAll("\\d(?=(?:\\D*\\d){4})", "*"));
		request.addRequestParam_("Email", otpEmail);
		inputParams.put("Email", otpEmail);
		log.info("[RequestOTPPreProcessor] Otp to be sent to Email:"
				+ otpEmail.replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*"));
		request.addRequestParam_("userId", userId);
		inputParams.put("userId", userId);
		return true;
	}
}
