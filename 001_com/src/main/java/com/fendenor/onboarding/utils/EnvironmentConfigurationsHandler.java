package com.fendenor.onboarding.utils;

import com.konylabs.middleware.api.events.EventData;
import com.konylabs.middleware.controller.DataControllerRequest;

/**
 * Reads a server environment property by name: a JVM system property of that name, else an
 * environment variable of that name (the source EnvironmentConfiguration reads). Null when absent.
 */
public class EnvironmentConfigurationsHandler {

	public static String getValue(String key, DataControllerRequest request) {
		return getValue(key);
	}

	public static String getValue(String key, EventData eventData) {
		return getValue(key);
	}

	private static String getValue(String key) {
		String value = System.getProperty(key);
		return value != null ? value : System.getenv(key);
	}
}
