package com.fendenor.onboarding.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject parsed from text that may repeat a key; the last value of a key wins, at every
 * level. Malformed text still throws JSONException.
 */
public class JSONObjectIgnoreDuplicates extends JSONObject {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public JSONObjectIgnoreDuplicates(String json) {
		super(withoutDuplicates(json));
	}

	private static String withoutDuplicates(String json) {
		try {
			return MAPPER.readTree(json).toString();
		} catch (JsonProcessingException | IllegalArgumentException e) {
			throw new JSONException("Invalid JSON text: " + e.getMessage(), e);
		}
	}
}
