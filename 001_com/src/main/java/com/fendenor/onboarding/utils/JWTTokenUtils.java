/*
 * Decides whether a middleware request's token names the onboarding identity provider.
 * isLoggedInUser reads the X-Kony-Authorization header, parses it as a signed JOSE object, and
 * compares the payload's _idp claim with ONBOARDING_IDENTITY_NAME. It returns false for a missing
 * or empty header, a different provider, or any parsing error, and it logs such errors instead of
 * throwing.
 */
package com.fendenor.onboarding.utils;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JWSObject;

import net.minidev.json.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JWTTokenUtils {
	private static final Logger logger = LogManager.getLogger(JWTTokenUtils.class);

	public static boolean isLoggedInUser(DataControllerRequest dcRequest) {
		boolean isLoggedInUser = false;
		String identityProvider = "";
		// The parameter already has this type, so the check fails only for a null request, which
		// is logged at info level and returns false.
		if (dcRequest instanceof DataControllerRequest) {
			try {
				if (dcRequest.getHeader(Constants.X_KONY_AUTHORIZATION_HEADER) == null) {
					return isLoggedInUser;
				}
				String currentToken = dcRequest.getHeader(Constants.X_KONY_AUTHORIZATION_HEADER);
				if (currentToken == null || currentToken.isEmpty()) {
					return isLoggedInUser;
				}
				final JOSEObject joseObject = JOSEObject.parse(currentToken);
				// convert the JOSEObject to a JWSObject, since in our case it is a
				// JSONWebSignature class.
				final JWSObject jwsObject = (JWSObject) joseObject;
				// Get the payload, and parse it to convert it to JSONObject.
				final JSONObject payload = jwsObject.getPayload().toJSONObject();
				// getAsString gives null when the claim is absent, so length() then throws and the
				// catch returns false; an empty claim also leaves the result false.
				identityProvider = payload.getAsString("_idp");
				if(identityProvider.length() != 0) {
					isLoggedInUser = identityProvider.equals(Constants.ONBOARDING_IDENTITY_NAME);
				}
			} catch (Exception exp) {
				logger.error("Exception in isLoggedInUser Util Method", exp);
			}
		} else {
			logger.info("isLoggedInUser-Parameter passed is not the instanceof DataControllerRequest");
		}

		return isLoggedInUser;
	}
}
