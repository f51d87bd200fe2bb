package com.fendenor.onboarding.utils;

import com.konylabs.middleware.controller.DataControllerRequest;

/**
 * URLs of the onboarding services, read from OnboardingServiceURLCollection.properties under the
 * constant's name. Null when the key is absent.
 */
public enum OnboardingServiceURLEnum {

	APP_URL;

	public String getServiceURL(DataControllerRequest request) {
		return CommonUtils.loadProps(Constants.ONBOARDING_URL_PROPS).getProperty(name());
	}

	public static String getBaseURL(DataControllerRequest request) {
		return CommonUtils.getBaseURL();
	}
}
