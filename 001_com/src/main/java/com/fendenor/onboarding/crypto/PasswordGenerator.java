/*
 * Builds a random temporary password and hashes passwords with BCrypt. generatePassword first
 * reads per-bundle configuration that gives how many upper-case, lower-case, special and numeric
 * characters to use. It then draws that many of each from the shared SecureRandom, shuffles them,
 * stores the result in the session under TEMPORARY_KEY and returns it.
 */
package com.fendenor.onboarding.crypto;

import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.controller.DataControllerRequest;
import org.mindrot.jbcrypt.BCrypt;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;
import com.fendenor.onboarding.errorhandling.OnBoardingException;
import com.fendenor.onboarding.services.OnboardingServices;
import com.fendenor.onboarding.utilities.SessionManager;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PasswordGenerator {
	/**
	 * The helper streams and the final shuffle all draw from this one SecureRandom instance.
	 */
	Random random = new SecureRandom();
    /* Cost factor passed to BCrypt when generating the salt */
    private static final int GENSALT_NO_OF_ROUNDS = 11;
	
	/**
	 * The bundle name comes from the session. If that is blank, the fallback depends on whether
	 * the request's accountId parameter is blank. An empty Configuration object raises ERR_79005,
	 * while a service failure keeps the service's code and message.
	 */
	private JSONObject fetchPasswordType(DataControllerRequest request) throws OnBoardingException {
		try {
			Map<String, Object> requestParameters = new HashMap<>();
			String bundleName = SessionManager.BUNDLE_NAME.retreiveFromSession(request);
			if (StringUtils.isBlank(bundleName)) {
				bundleName = StringUtils.isBlank(request.getParameter("accountId")) ? 
						"Retail Origination_Infinity" : "Retail Origination_SFDC";
			}
			requestParameters.put("bundle_name", bundleName);
			requestParameters.put("config_key", "TEMPORARY_PASSWORD_CONFIG");
			JSONObject configValue = OnboardingServices.FETCH_CONFIGURATIONS.invokeServiceAndGetJSON(null,
					requestParameters);
			if (configValue.getJSONObject("Configuration").length() == 0) {
				throw new OnBoardingException(ErrorCodeEnum.ERR_79005);
			}
			// The configuration's value field holds JSON text, which is parsed into the object
			// carrying the four counts.
			JSONObject value = new JSONObject(
					configValue.getJSONObject("Configuration").optString("value"));
			return value;
		} catch (DBPApplicationException e) {
			throw new OnBoardingException(e.getDBPError().getErrorCodeAsString(), e.getDBPError().getErrorMessage());
		}
	}

	public String generatePassword(DataControllerRequest request) throws OnBoardingException {
		JSONObject passwordConfig = fetchPasswordType(request);
		// optInt gives 0 for a missing key, so an absent category adds no characters. For example,
		// Upper Case 2, Lower Case 3, Special Characters 1 and Numeric 2 yield an 8-character
		// password.
		int no_of_uppercase = passwordConfig.optInt("Upper Case");
		int no_of_lowercase = passwordConfig.optInt("Lower Case");
		int no_of_specialcharacters = passwordConfig.optInt("Special Characters");
		int no_of_numeric = passwordConfig.optInt("Numeric");

		Stream<Character> pwdStream = Stream.concat(getRandomNumbers(no_of_numeric), Stream
				.concat(getRandomSpecialChars(no_of_specialcharacters), Stream
						.concat(getRandomAlphabets(no_of_uppercase, true), getRandomAlphabets(no_of_lowercase, false))));
		List<Character> charList = pwdStream.collect(Collectors.toList());
		// The concatenation always puts digits first, then specials, upper case and lower case, so
		// the shuffle is what mixes the categories.
		Collections.shuffle(charList, random);
		String password = charList.stream().collect(StringBuilder::new, StringBuilder::append, StringBuilder::append)
				.toString();
		// The plain password is kept in the session before it is returned to the caller.
		SessionManager.TEMPORARY_KEY.insertIntoSession(password, request);
		return password;
	}

	private Stream<Character> getRandomAlphabets(int count, boolean upperCase) {
		IntStream characters = null;
		if (upperCase) {
			// ints(origin, bound) is an endless stream over the half-open range [origin, bound).
			// The filter removes two code points, and limit stops after count values survive, so
			// without limit the stream would never end.
			characters = random.ints(65, 90).filter(i -> i != 76 && i != 79).limit(count);
		} else {
			characters = random.ints(97, 122).filter(i -> i != 108 && i != 111).limit(count);
		}
		return characters.mapToObj(data -> (char) data);
	}

	private Stream<Character> getRandomNumbers(int count) {
		// This sized overload yields exactly count values in [50, 57).
		IntStream numbers = random.ints(count, 50, 57);
		return numbers.mapToObj(data -> (char) data);
	}

	private Stream<Character> getRandomSpecialChars(int count) {
		IntStream specialChars = random.ints(count, 35,45);
		return specialChars.mapToObj(data -> (char) data);
	}

	public String hashPassword(String password) {
		// BCrypt cost 11 means 2^11 key-expansion rounds. The generated salt and the cost are
		// embedded in the returned hash string, so no separate salt has to be stored.
		String salt = BCrypt.gensalt(GENSALT_NO_OF_ROUNDS);
		String hashedPassword = BCrypt.hashpw(password, salt);

		return hashedPassword;

	}
}
