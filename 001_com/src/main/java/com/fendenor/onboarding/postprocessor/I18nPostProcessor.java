/*
 * Localizes a list of translation records to the locale given in the currentLocale query
 * parameter, filling gaps with English. Each record carries language_code, key and value. The
 * records are split into an English list and a selected-locale list, and a lookup of language plus
 * key is built. Every English key with no selected-locale entry is appended to the selected list.
 * The response payload is replaced by that list as a bare array, with language_code removed from
 * each record.
 */
package com.fendenor.onboarding.postprocessor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.konylabs.middleware.api.processor.manager.FabricRequestManager;
import com.konylabs.middleware.api.processor.manager.FabricResponseManager;
import com.konylabs.middleware.common.objectservice.ObjectServicePostProcessor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class I18nPostProcessor implements ObjectServicePostProcessor {

	private static final Logger logger = LogManager.getLogger(I18nPostProcessor.class);

	@Override
	public void execute(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager)
			throws Exception {
		
		try {
			String selectedLocale = fabricRequestManager.getQueryParamsHandler().getParameter("currentLocale");
			
			JsonElement responseElement = fabricResponseManager.getPayloadHandler().getPayloadAsJson();
			
			if (responseElement != null && !responseElement.isJsonNull() && responseElement.isJsonObject()) {
				
				JsonObject responsePayloadJson = responseElement.getAsJsonObject();
				JsonArray records =	responsePayloadJson.get("records").getAsJsonArray();
				
				Gson gson = new Gson();
				Type recordsTypeList = new TypeToken<ArrayList<JsonObject>>() {}.getType(); 
				ArrayList<JsonObject> recordsArray = gson.fromJson(records, recordsTypeList);
				
				Map<String , String> lookupMap = new HashMap<String, String>(); 
				
				List<JsonObject> recordsArrayEnglish = recordsArray.stream()
											.filter(record -> 
							record.get("language_code").getAsString().equalsIgnoreCase("en")).collect(Collectors.toList());		
				// Both lists are filtered before language_code is removed below, because that
				// removal would leave nothing to filter on. When currentLocale is absent, this
				// list starts empty.
				List<JsonObject> recordsArrayCurrentLocale = recordsArray.stream()
															.filter( record -> 
							record.get("language_code").getAsString().equalsIgnoreCase(selectedLocale)).collect(Collectors.toList());
				
				for (JsonObject record : recordsArray) {
					// Lookup keys are the lower-cased language code joined directly to the key,
					// such as "de" + "greet" giving "degreet". Removing language_code alters the
					// same objects the two lists hold, so the output records lack it.
					lookupMap.put( record.get("language_code").getAsString().toLowerCase(Locale.ROOT) + record.get("key").getAsString(), record.get("value").getAsString());
					record.remove("language_code");
				}
				
				// Fall back to English for keys missing in the selected locale
				for (JsonObject englishRecord : recordsArrayEnglish) {
					// With records en/greet, en/bye and de/greet and a locale of "de", only
					// "debye" is missing, so English bye is appended and the output is German
					// greet followed by English bye. With a locale of "en", every English key is
					// found, so nothing is duplicated.
					if ( !lookupMap.containsKey((selectedLocale == null ? null : selectedLocale.toLowerCase(Locale.ROOT)) + englishRecord.get("key").getAsString())) {
						recordsArrayCurrentLocale.add(englishRecord);
					}
				}
				
				// The list's toString joins each record's JSON text inside brackets, which gives
				// valid JSON array text to reparse.
				JsonArray jsonObject = new JsonParser().parse(recordsArrayCurrentLocale.toString()).getAsJsonArray();
				        
				fabricResponseManager.getPayloadHandler().updatePayloadAsJson(jsonObject);
		}
		} catch (Exception exception) {
			logger.error("Unkown error occured in I18nPostProcessor", exception);
		}
	}

}
