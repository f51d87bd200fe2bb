/*
 * Prepares each incoming request before the service runs. It marks the request as a pre-login
 * flow, gets an authorization token and stores it as the Authorization parameter, then adds an API
 * key under a header name chosen by the configured deployment platform. Any exception along the
 * way is logged and turned into error ERR_79302 on the result, and the method returns false;
 * otherwise it returns true.
 */
package com.fendenor.onboarding.preprocessor;

import com.telsalor.dbx.jwt.auth.AuthenticationOnboarding;
import com.konylabs.middleware.common.DataPreProcessor2;
import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;
import com.fendenor.onboarding.configuration.EnvironmentConfiguration;
import com.fendenor.onboarding.errorhandling.ErrorCodeEnum;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class i18nConfigAuthAndEncodePreProcessor implements DataPreProcessor2 {
    private static final Logger logger = LogManager.getLogger(i18nConfigAuthAndEncodePreProcessor.class);

    /**
     * The request object is changed in place, so later steps of the same call see the added
     * parameters.
     */
    @Override
    public boolean execute(HashMap input, DataControllerRequest dcRequest, DataControllerResponse dcResponse, Result result) throws Exception, UnsupportedEncodingException {
        try{
            AuthenticationOnboarding givenAuth = AuthenticationOnboarding.getInstance();

            //set the flow type as pre login
            dcRequest.addRequestParam_("flowType", "PreLogin");
            String authToken = givenAuth.getAuthToken(dcRequest);
            // Only the fact that a token was obtained is logged, never the token value.
            logger.info("### authToken obtained");
            dcRequest.addRequestParam_("Authorization", authToken);

            //CONFIGMS AUTHORIZATION KEY
            String deploymentPlatform = EnvironmentConfiguration.CONFIGMS_DEPLOYMENT_PLATFORM.getValue(dcRequest);
            // A blank or missing platform value adds no key at all. StringUtils.equals is
            // null-safe and case-sensitive, so only exactly "aws" or "azure" match; "AWS", for
            // example, adds nothing.
            if(StringUtils.isNotBlank(deploymentPlatform)) {
                if (StringUtils.equals(deploymentPlatform,"aws")) {
                    // Both branches send the same configured key and differ only in the parameter
                    // name.
                    dcRequest.addRequestParam_("x-api-key", EnvironmentConfiguration.CONFIGMS_AUTHORIZATION_KEY.getValue(dcRequest));
                }
                if (StringUtils.equals(deploymentPlatform, "azure")) {
                    dcRequest.addRequestParam_("x-functions-key", EnvironmentConfiguration.CONFIGMS_AUTHORIZATION_KEY.getValue(dcRequest));
                }
            }
        }catch(Exception e){
            // The message holds the exception text plus its first stack frame, so the log shows
            // where the failure started.
            String errorMsg = "Error : "+e.toString()+"..."+e.getStackTrace()[0].toString();
            logger.error(errorMsg);
            // The error code is written into the result before false is returned.
            result = ErrorCodeEnum.ERR_79302.updateResultObject(result);
            return false;
        }
        return true;
    }
}
