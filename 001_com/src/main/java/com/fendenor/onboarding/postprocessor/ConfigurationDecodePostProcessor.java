/*
 * Decodes the Base64 text held in the data parameter of the configData record of a service result
 * and writes the decoded text back under the same name. Any failure is logged, and the result is
 * turned into the ERR_79303 error.
 */
package com.fendenor.onboarding.postprocessor;

import com.konylabs.middleware.common.DataPostProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationDecodePostProcessor implements DataPostProcessor2 {
	private static final Logger logger = LogManager.getLogger(ConfigurationDecodePostProcessor.class);

	@Override
	public Object execute(Result result, DataControllerRequest dcRequest, DataControllerResponse dcResponse) throws Exception, UnsupportedEncodingException {

		try {
			// When the result has no configData record, the result is returned untouched.
			Record record = result.getRecordById("configData");
			if (record != null) {
				String encodedContent = record.getParamValueByName("data").toString();	
				// The decoder throws on characters outside the Base64 alphabet, and the decoded
				// bytes are read with the platform default charset.
				String decodedContent = new String(Base64.getDecoder().decode(encodedContent));
				record.addParam("data", decodedContent);
			}	   
		} catch (Exception exception) {

			String errorMsg = "Error : " + exception.toString() + "..." + exception.getStackTrace()[0].toString();
			logger.error(errorMsg);

			result = ErrorCodeEnum.ERR_79303.updateResultObject(result);
		}

		return result;
	}
}
