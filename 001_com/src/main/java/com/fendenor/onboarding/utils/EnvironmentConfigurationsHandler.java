package com.fendenor.onboarding.utils;

import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.controller.DataControllerRequest;

/**
 * Reads a server environment property by name: a JVM system property of that name, else an
 * environment variable of that name (the source EnvironmentConfiguration reads). Null when absent.
 */
public class EnvironmentConfigurationsHandler {

	public static String getValue(String key, DataControllerRequest request) {
		return EnvironmentConfiguration.getValue(key);
	}

	public static String getValue(String key, EventData eventData) {
		return EnvironmentConfiguration.getValue(key);
	}
}
