/*
 * Wraps the onboarding CacheManager, class-path property files and
 * EnvironmentConfigurationsHandler for the auth classes. insertDataIntoCache stores a map as JSON
 * text, and buildObjectFromJSONString turns such text back into a map. The property and
 * environment helpers are static and independent of the cache methods.
 */
package com.telsalor.dbx.jwt.auth.utils;

import com.fendenor.onboarding.utilities.CacheManager;
import com.fendenor.onboarding.utils.EnvironmentConfigurationsHandler;
import com.konylabs.middleware.controller.DataControllerRequest;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Cache, property-file and server-property helpers for the auth classes.
 */
public class FendenorUtilsOnboarding {

	private static final FendenorUtilsOnboarding INSTANCE = new FendenorUtilsOnboarding();

	private FendenorUtilsOnboarding() {
	}

	public static FendenorUtilsOnboarding getInstance() {
		return INSTANCE;
	}

	/**
	 * The cached JSON text, or "" when nothing is cached under the key.
	 */
	public Object getDataFromCache(DataControllerRequest request, String key) {
		return CacheManager.retreiveFromCache(request, key);
	}

	public void insertDataIntoCache(DataControllerRequest request, Map<String, String> data, String key,
			int ttlSeconds) {
		// The map is stored as JSON text with its time-to-live in seconds passed on. Example:
		// {a=1} is cached as {"a":"1"}.
		CacheManager.insertToCache(request, key, new JSONObject(data).toString(), ttlSeconds);
	}

	public Object buildObjectFromJSONString(String json) {
		// Nested objects and arrays become nested maps and lists. Text that is not a JSON object
		// throws JSONException.
		return new JSONObject(json).toMap();
	}

	/**
	 * Reads key "part1.part2.key" from the properties file on the class path.
	 */
	public static String getProperty(String fileName, String part1, String part2, String key) throws Exception {
		Properties properties = new Properties();
		// The file is read again on every call. If it is not on the class path the stream is null,
		// and Properties.load then throws NullPointerException.
		try (InputStream input = FendenorUtilsOnboarding.class.getClassLoader().getResourceAsStream(fileName)) {
			properties.load(input);
		}
		// Example: part1 "auth", part2 "dev" and key "url" read auth.dev.url; an absent key gives
		// null.
		return properties.getProperty(part1 + "." + part2 + "." + key);
	}

	public static String getServerEnvironmentProperty(String key, DataControllerRequest request) {
		// The request plays no part in the lookup, since EnvironmentConfigurationsHandler reads by
		// key alone.
		return EnvironmentConfigurationsHandler.getValue(key, request);
	}
}
