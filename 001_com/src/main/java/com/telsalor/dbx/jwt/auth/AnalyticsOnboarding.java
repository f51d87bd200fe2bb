/*
 * Produces a signed JWT for the analytics service. getAuthToken finds the tmInstanceId for the
 * retail app in a fetched configuration. It builds a form request JSON from properties file
 * values, request parameters and generated ids, and records the transaction and session ids in the
 * session. It then obtains the signing secret through AuthCertificateOnboarding.getCertMap and
 * hands both to generateToken. Any exception along the way is logged and turns into an empty
 * token, so callers must check for an empty string rather than catch.
 */
package com.telsalor.dbx.jwt.auth;

import com.telsalor.dbx.jwt.auth.utils.FendenorUtilsOnboarding;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.fendenor.onboarding.services.OnboardingServices;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsOnboarding {

	private static final Logger logger = LogManager.getLogger(AnalyticsOnboarding.class);
	/**
	 * One generator shared by the singleton, used for transaction ids when the request brings
	 * none.
	 */
	SecureRandom secureRandom = new SecureRandom();

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialization makes that creation thread-safe without locking.
	 */
	private static class Holder {
	
		 private static AnalyticsOnboarding instance = new AnalyticsOnboarding();
	}

	public static AnalyticsOnboarding getInstance() {
		
		return Holder.instance;
	}

	private AnalyticsOnboarding() {

	}

	@SuppressWarnings("unchecked")
	public String getAuthToken(DataControllerRequest request) {

		AuthCertificateOnboarding authCertificate = AuthCertificateOnboarding.getInstance();

		String token = "";
		HashMap<String, Object> jwtParamsMap = new HashMap<>();


		try {
			Map<String, Object> requestParameters = new HashMap<>();
			// The configuration lookup is scoped by the bundle name stored in the session and asks
			// for the ANALYTICS_TMINSTANCEID key.
			requestParameters.put("bundle_name", request.getSession().getAttribute("Bundle_Name"));
			requestParameters.put("config_key", "ANALYTICS_TMINSTANCEID");
			String response = OnboardingServices.FETCH_CONFIGURATIONS.invokeService(null, requestParameters);
			
			JSONObject configurations = (JSONObject) new JSONParser(1984).parse(response);

			// The expected response is a Configuration object whose value field is itself a JSON
			// array held as a string, hence the second parse.
			JSONObject configurationJSON = (JSONObject) configurations.get("Configuration");
			
			String retValue = configurationJSON.getAsString("value");
			JSONArray value = (JSONArray) new JSONParser(1984).parse(retValue);
			String tmInstanceId = null;
			// Takes the first entry whose appId equals retail, ignoring case; if none matches,
			// tmInstanceId stays null and is sent as null.
			for (Object obj : value) {
				if (((JSONObject) obj).getAsString("appId").equalsIgnoreCase("retail")) {
					tmInstanceId = ((JSONObject) obj).getAsString("tmInstanceId");

					break;
				}

			}
			
			JSONObject formRequestJSON = new JSONObject();
			// requestKey is present in every form request, explicitly as JSON null.
			formRequestJSON.put("requestKey", null);
			formRequestJSON.put("customerId", FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties",
					"Onboarding", "Analytics", "CustomerId"));
			formRequestJSON.put("tmInstanceId", tmInstanceId);
			String orgId = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties",
					"Onboarding", "Analytics", "OrgId");
			// Each property that parses as a number is sent as a JSON number, otherwise as the raw
			// string: 42 becomes the number 42, while abc stays the text abc.
			formRequestJSON.put("orgId",
					NumberUtils.isParsable(orgId) ? Integer.valueOf(Integer.parseInt(orgId)) : orgId);
			String spaceId = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties",
					"Onboarding", "Analytics", "SpaceId");
			formRequestJSON.put("spaceId", NumberUtils.isParsable(spaceId) ? Integer.valueOf(Integer.parseInt(spaceId))
					: spaceId);
			String formId = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties",
					"Onboarding", "Analytics", "FormId");
			formRequestJSON.put("formId",
					NumberUtils.isParsable(formId) ? Integer.valueOf(Integer.parseInt(formId)) : formId);
			String formVersionId = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties",
					"Onboarding", "Analytics", "FormVersionId");
			formRequestJSON.put("formVersionId", NumberUtils.isParsable(formVersionId)
					? Integer.valueOf(Integer.parseInt(formVersionId))
					: formVersionId);
			// Uses the request's formTransactionId when present, else a random int with the sign
			// bit cleared so it is never negative. For example, nextInt giving -5 is 0xFFFFFFFB,
			// and masking leaves 2147483643.
			int formTransactionId = StringUtils.isNotBlank(request.getParameter("formTransactionId"))
					? Integer.parseInt(request.getParameter("formTransactionId"))
					: secureRandom.nextInt() & Integer.MAX_VALUE;
			formRequestJSON.put("formTransactionId", formTransactionId);
			// Both generated or supplied ids are kept as session attributes, so they outlive this
			// call.
			request.getSession().setAttribute("formTransactionId", formTransactionId);
			// Without a request value the session id is drawn from 0 to 9999 by a fresh Random.
			int formSessionId = StringUtils.isNotBlank(request.getParameter("formSessionId"))
					? Integer.parseInt(request.getParameter("formSessionId"))
					: new Random().nextInt(10000);
			formRequestJSON.put("sessionId", formSessionId);
			request.getSession().setAttribute("formSessionId", formSessionId);
			String jobId = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties", "Onboarding",
					"Analytics", "JobId");
			formRequestJSON.put("jobId", NumberUtils.isParsable(jobId) ? Integer.valueOf(Integer.parseInt(jobId)) : jobId);
			String jobStepId = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties", "Onboarding",
					"Analytics", "JobStepId");
			formRequestJSON.put("jobStepId",
					NumberUtils.isParsable(jobStepId) ? Integer.valueOf(Integer.parseInt(jobStepId)) : jobStepId);
			String jobActionId = FendenorUtilsOnboarding.getProperty("AnalyticsOnboarding.properties",
					"Onboarding", "Analytics", "JobActionId");
			formRequestJSON.put("jobActionId", NumberUtils.isParsable(jobActionId)
					? Integer.valueOf(Integer.parseInt(jobActionId))
					: jobActionId);

			// The form request is stored under the same claim name that generateToken reads back
			// and copies into the JWT, so the two names must stay identical.
			jwtParamsMap.put("insights.avoka.com/FormRequest", formRequestJSON);
			// The secret comes from the JOURNEYANALYTICS certificate map cached under
			// JA_AUTH_CERT. A missing CertPrivateKey raises an exception that the catch below
			// turns into an empty token.
			Map<String, String> privateKeyMap = authCertificate.getCertMap(request, "JOURNEYANALYTICS",
                    "JA_AUTH_CERT");
            
    		
                if (privateKeyMap.get("CertPrivateKey") != null) {
                    jwtParamsMap.put("CertPrivateKey", privateKeyMap.get("CertPrivateKey").toString());
                } else {
                   throw new Exception("error in getting private key" );
                }
    			
		   
    		token = generateToken(jwtParamsMap);
            logger.error("token generated and stored in session");
    		

		} catch (Exception e) {
			logger.error("error occured while generating token ", e);

		}

		return token;

	}

	/**
	 * Builds claims with issue time now, expiry 30*60 = 1800 seconds later and the form request
	 * claim. It then sets an HS256 header with a fixed key id and JWT type, signs with the secret
	 * and serializes to the compact header.payload.signature form.
	 */
	private String generateToken(Map<String, Object> params) throws Exception{
		String jwt = "";
		JWTClaimsSet claimsSet;
		
			JWTClaimsSet.Builder JWTbulder = new JWTClaimsSet.Builder()
					.issueTime(Date.from(Instant.now())) // 1:Current time
					.expirationTime(Date.from(Instant.ofEpochSecond(Instant.now().getEpochSecond() + 30 * 60))); // 2:Expiry
			// (30
			// minutes)

			JWTbulder.claim("insights.avoka.com/FormRequest", params.get("insights.avoka.com/FormRequest")); // 3:Custom
																											// Claims

			claimsSet = JWTbulder.build();

			JOSEObjectType joseObjectType = new JOSEObjectType("JWT");
		 //4 : set header & claim into signedJWT

			SignedJWT signedJWT = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.HS256).keyID("KA01").type(joseObjectType).build(), claimsSet);

			 String privateKey = String.valueOf(params.get("CertPrivateKey"));

		    if (privateKey != null) {
		        // MACSigner uses the string's bytes as the HMAC secret and rejects secrets shorter
		        // than 256 bits with an exception, which getAuthToken catches.
		        JWSSigner signer = new MACSigner(privateKey); // 5 : set signer key
		        signedJWT.sign(signer); // 6:Sign the JWT

		        jwt = signedJWT.serialize(); // 7:Serialize to compact form
		    }
		

		return jwt;
	}

}
