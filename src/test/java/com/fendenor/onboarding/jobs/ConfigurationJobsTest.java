/*
 * Drives configuration and language operations through a Runner, one JSON line per call. Each test
 * builds a line from an operation name (or an array of names run as a chain), its parameters and
 * optional pre- and post-processor class names, then checks the JSON answer. The tests cover file
 * uploads and downloads, label lookups by locale, bundle settings, the service key header and the
 * maps search, each with the error codes bad input is expected to give. Tests that need a system
 * property go through withSetting, which sets the earlier value back in a finally block after the
 * call.
 */
package com.fendenor.onboarding.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.Runner;

/** Configuration and languages, driven through the runner. */
class ConfigurationJobsTest {
    /**
     * Package prefixes joined to a simple class name to form a full operation or processor name,
     * for example JS + "Get18NfromGenericConfigs".
     */
    private static final String JS = "com.fendenor.onboarding.javaservice.";
    private static final String PRE = "com.fendenor.onboarding.preprocessor.";
    private static final String POST = "com.fendenor.onboarding.postprocessor.";
    /**
     * JUnit's default lifecycle makes a new test instance for each test method, so each test gets
     * its own runner.
     */
    private final Runner runner = new Runner();

    /**
     * putOpt leaves a key out when its value is null, so a null pre or post means the line has no
     * processor list at all, while a given name becomes a one-element array.
     */
    private JSONObject run(Object op, JSONObject params, String pre, String post) {
        JSONObject line = new JSONObject().put("op", op).put("params", params);
        return runner.run(line.putOpt("pre", pre == null ? null : new JSONArray().put(pre))
                .putOpt("post", post == null ? null : new JSONArray().put(post)));
    }

    /**
     * The property is set only for the length of one run, with no post-processor. The finally
     * block sets the earlier value back even when the run throws.
     */
    private JSONObject withSetting(String name, String value, Object op, JSONObject params, String pre) {
        String old = System.getProperty(name);
        System.setProperty(name, value);
        try {
            return run(op, params, pre, null);
        } finally {
            System.setProperty(name, old);
        }
    }

    /**
     * Reads alternating name and value arguments, so params("a", "1", "b", "2") gives
     * {"a":"1","b":"2"}. An odd count fails on pairs[i + 1] with an index error.
     */
    private static JSONObject params(String... pairs) {
        JSONObject params = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /**
     * Flattens records to "key=value;" in array order, so two records hello/Hallo and bye/Tschuess
     * give "hello=Hallo;bye=Tschuess;". Each record must hold string key and value fields, or
     * getString throws.
     */
    private static String values(JSONArray records) {
        StringBuilder text = new StringBuilder();
        records.forEach(r -> text.append(((JSONObject) r).getString("key")).append('=')
                .append(((JSONObject) r).getString("value")).append(';'));
        return text.toString();
    }

    @Test
    void uploadedCsvIsStreamedBackAsAttachment() {
        String csv = "key,en,de\nhello,Hello,Hallo\nbye,Bye,Tschuess\n";
        // The file parameter is the CSV encoded as UTF-8 Base64, and the download must give back
        // exactly the original text.
        JSONObject upload = run(JS + "Uploadi18nConfigurationsOperation", params("configGroup", "T1", "configName",
                "labels.csv", "file", Base64.getEncoder().encodeToString(csv.getBytes(StandardCharsets.UTF_8))), null, null);
        assertEquals(0, upload.getInt("opstatus"));
        // An array op runs the fetch and then the download as one chain on the same parameters.
        JSONObject download = run(new JSONArray().put(JS + "Fetchi18nConfigurationsOperation")
                .put(JS + "Downloadi18nConfigurationsOperation"), params("configGroup", "T1", "configName", "labels.csv"), null, null);
        assertEquals(csv, download.getString("attachment"));
        assertEquals("text/csv", download.getJSONObject("headers").getString("Content-Type"));
        // The file name must be the fixed stem followed by eight digits, an underscore and six
        // digits, with a .csv extension.
        assertTrue(download.getJSONObject("headers").getString("Content-Disposition").matches("attachment; filename=\"GenricConfig\\d{8}_\\d{6}\\.csv\""));
    }

    @Test
    void i18nConfigMistakesAnswerTheirOwnErrors() {
        // No configName is given here, and the file value is a short Base64 string, so this upload
        // is expected to fail with the message shown.
        assertEquals("Failed to upload the selected File", run(JS + "Uploadi18nConfigurationsOperation",
                params("configGroup", "T1", "file", "a2V5"), null, null).getString("errmsg"));
        assertEquals("79301", run(JS + "Fetchi18nConfigurationsOperation", params("configGroup", "T1", "configName", "none.csv"),
                null, null).getString("dbpErrCode"));
        assertEquals("80102", run(JS + "Downloadi18nConfigurationsOperation", params(), null, null).getString("dbpErrCode"));
    }

    /**
     * The German records take the German text where it exists; onboarding.back has no German entry
     * and keeps its English value, and the records come back in the order shown.
     */
    @Test
    void labelsOfABundleInTheLocaleWithEnglishFallback() {
        JSONObject labels = run(JS + "Get18NfromGenericConfigs", params("bundleName", "RetailOnboarding", "currentLocale", "de"), null, null);
        assertEquals("onboarding.back=Back;onboarding.submit=Antrag senden;onboarding.welcome=Willkommen;",
                values(labels.getJSONArray("records")));
        // Without a bundleName, the lookup answers error code 79301.
        assertEquals("79301", run(JS + "Get18NfromGenericConfigs", params("currentLocale", "de"), null, null).getString("dbpErrCode"));
    }

    @Test
    void configurationValueOfABundle() {
        JSONObject value = run(JS + "FetchSpotlightConfiguration",
                params("bundle_name", "Retail Origination_Infinity", "config_key", "MAX_CO_APPLICANTS"), null, null);
        assertEquals(2, value.getInt("value"));
        assertEquals(0, value.getInt("opstatus"));
        // An empty bundle name is expected to give any nonzero opstatus, not one particular code.
        assertTrue(run(JS + "FetchSpotlightConfiguration", params("bundle_name", "", "config_key", "MAX_CO_APPLICANTS"),
                null, null).getInt("opstatus") != 0);
        // The second operation is expected to answer the same value for the same bundle and key.
        assertEquals(2, run(JS + "GetSpotlightConfigOperation", params("bundle_name", "Retail Origination_Infinity",
                "config_key", "MAX_CO_APPLICANTS"), null, null).getInt("value"));
    }

    @Test
    void configDataIsEncodedOnUploadAndDecodedOnDownload() {
        String labels = "{\"loan.title\":{\"en\":\"Your loan\",\"fr\":\"Votre pr\u00eat\"}}";
        // The encode pre-processor stores the data Base64-encoded, so the stored configData is
        // decoded here as UTF-8 to compare it with the input.
        JSONObject stored = run("GenericConfigServices/Uploadi18nConfigurations", params("configGroup", "T2", "configName",
                "labels", "id", "labels", "data", labels), PRE + "ConfigAuthAndEncodePreProcessor", null);
        assertEquals(labels, new String(Base64.getDecoder().decode(stored.getJSONObject("configData").getString("data")),
                StandardCharsets.UTF_8));
        JSONObject read = run("GenericConfigServices/Downloadi18nConfigurations", params("configGroup", "T2", "configName",
                "labels"), PRE + "i18nConfigAuthAndEncodePreProcessor", POST + "ConfigurationDecodePostProcessor");
        assertEquals(labels, read.getJSONObject("configData").getString("data"));
        // The uploaded labels then serve the label lookup for bundle T2, and the French locale
        // picks the French value.
        assertEquals("loan.title=Votre pr\u00eat;", values(run(JS + "Get18NfromGenericConfigs",
                params("bundleName", "T2", "currentLocale", "fr"), null, null).getJSONArray("records")));

        // This upload goes through the Java operation with no encoding pre-processor, so the
        // stored text is not Base64. Decoding it on download then answers error code 79303.
        run(JS + "Uploadi18nConfigurationsOperation", params("configGroup", "T2", "configName", "plain", "file", "a;b!"), null, null);
        assertEquals("79303", run("GenericConfigServices/Downloadi18nConfigurations", params("configGroup", "T2",
                "configName", "plain"), null, POST + "ConfigurationDecodePostProcessor").getString("dbpErrCode"));
    }

    @Test
    void configServiceKeyHeaderFollowsTheDeploymentPlatform() {
        JSONObject read = params("configGroup", "RetailOnboarding", "configName", "i18n");
        String op = "GenericConfigServices/Downloadi18nConfigurations";
        // The lowercase platform values each pass with their own pre-processor. The uppercase
        // value on the next line is expected to be refused with HTTP 401, so the platform value is
        // matched case-sensitively.
        assertEquals(0, withSetting("CONFIGMS_DEPLOYMENT_PLATFORM", "azure", op, read, PRE + "ConfigAuthAndEncodePreProcessor").getInt("opstatus"));
        assertEquals(0, withSetting("CONFIGMS_DEPLOYMENT_PLATFORM", "aws", op, read, PRE + "i18nConfigAuthAndEncodePreProcessor").getInt("opstatus"));
        assertEquals(401, withSetting("CONFIGMS_DEPLOYMENT_PLATFORM", "AWS", op, read, PRE + "i18nConfigAuthAndEncodePreProcessor").getInt("httpStatusCode"));
    }

    @Test
    void i18nObjectAnswersTheLocaleWithEnglishFallback() {
        // The object line has no query, so its answer uses the default locale.
        JSONObject line = new JSONObject().put("object", "GenericConfigServices/i18n/get")
                .put("pre", new JSONArray().put(PRE + "I18nPreProcessor")).put("post", new JSONArray().put(POST + "I18nPostProcessor"));
        // A copy of the line takes the $filter query, so line itself stays without a query for the
        // default-language check below.
        JSONArray german = runner.run(new JSONObject(line.toString()).put("query", params("$filter", "language_code eq de"))).getJSONArray("payload");
        // Three records are expected: the German ones plus onboarding.back, which keeps its
        // English text.
        assertEquals(3, german.length());
        assertTrue(values(german).contains("onboarding.welcome=Willkommen;") && values(german).contains("onboarding.back=Back;"));
        assertTrue(values(runner.run(line).getJSONArray("payload")).contains("onboarding.welcome=Welcome;"));
    }

    @Test
    void mapsKeyAndRadiusAreAddedFromTheSettings() {
        JSONObject search = params("query", "branch", "currLatitude", "52.370", "currLongitude", "4.895");
        // With only the key pre-processor the search gives three results; the radius pre-processor
        // narrows the same search to two.
        assertEquals(3, run("GoogleMapsAPIs/searchPlaces", search, PRE + "GetGoogleMapsAPIKeyPreprocessor", null).getJSONArray("results").length());
        assertEquals(2, run("GoogleMapsAPIs/searchPlaces", search, PRE + "GetGoogleMapsRadiusPreprocessor", null).getJSONArray("results").length());
        // With the key setting empty, the radius pre-processor run still answers error code 76301,
        // so that path needs the key as well.
        assertEquals("76301", withSetting("GOOGLE_MAPS_API_KEY", "", "GoogleMapsAPIs/searchPlaces", search,
                PRE + "GetGoogleMapsRadiusPreprocessor").getString("dbpErrCode"));
    }
}
