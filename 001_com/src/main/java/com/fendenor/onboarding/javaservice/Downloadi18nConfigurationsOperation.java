/*
 * Turns Base64 text sent as the file parameter into a CSV download. It sets attachment headers,
 * decodes the text, places the bytes on the response as a buffered entity, and returns a Result
 * with opstatus 0 and HTTP status 200. Any failure is logged and answered with ERR_80102.
 */
package com.fendenor.onboarding.javaservice;

import com.konylabs.middleware.common.JavaService2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Downloadi18nConfigurationsOperation implements JavaService2 {

	private static final Logger LOG = LogManager.getLogger(Downloadi18nConfigurationsOperation.class);

	@SuppressWarnings("deprecation")
	@Override
	public Object invoke(String methodID, Object[] inputArray, DataControllerRequest request,
			DataControllerResponse dcResponse) throws Exception {
		Result result = new Result();
		byte[] bytes;
		// The pattern gives day, month, four-digit year, an underscore, then hour, minute and
		// second, each zero-padded, so the suffix is fifteen characters long and changes once a
		// second.
		String filedatesufix = new SimpleDateFormat("ddMMyyyy_HHmmss").format(Calendar.getInstance().getTime());
		try {
			String data = (String) request.getParameter("file");
			dcResponse.getHeaders().putAll(getCustomHeaders("GenricConfig" + filedatesufix + ".csv", "text/csv"));
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet;
			// a missing file parameter makes decode throw, which lands in the catch.
			bytes = Base64.getMimeDecoder().decode(data);
			dcResponse.setAttribute("chunkedresults_json", new BufferedHttpEntity(new ByteArrayEntity(bytes)));
			dcResponse.setStatusCode(200);
			result.addParam("opstatus", "0");
			result.addParam("httpStatusCode", "200");

			return result;
		} catch (Exception e) {
			LOG.error("Unknown error while downloading I18n configs", e);
			return ErrorCodeEnum.ERR_80102.constructResultObject();
		}
	}

	/**
	 * Builds a fresh map each call, so the caller's putAll adds these two headers without sharing
	 * state between requests.
	 */
	private Map<String, String> getCustomHeaders(String filename, String contentType) {
		Map<String, String> customHeaders = new HashMap<>();
		customHeaders.put("Content-Type", contentType);
		customHeaders.put("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		return customHeaders;
	}
}
