package com.fendenor.onboarding.errorhandling;

import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Result;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checked exception carrying a string code and message. No detail message reaches Exception, so
 * getMessage() is null; read getErrorCode and getErrorMessage instead.
 */
public class OnBoardingException extends Exception {

	private static final long serialVersionUID = 1L;
	private String errCode;
	private String errMsg;
    
    private static final Logger LOGGER = LogManager.getLogger(OnBoardingException.class);
	
	/**
	 * A null constant is logged and replaced by ERR_71000, so this path never leaves errCode null.
	 */
	public OnBoardingException(ErrorCodeEnum errorCodeEnum) {
		if (errorCodeEnum == null) {
            LOGGER.error("Invalid input errorCodeEnum: null");
            initializeOnBoardingException(ErrorCodeEnum.ERR_71000);
        }
		else 
			initializeOnBoardingException(errorCodeEnum);
	}
	
	private void initializeOnBoardingException(ErrorCodeEnum errorCodeEnum) {
		this.errCode = errorCodeEnum.getErrorCodeAsString();
		this.errMsg = errorCodeEnum.getErrorMessage();
	}

	public OnBoardingException(String errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	public String getErrorCode() {
		return errCode;
	}
	
	public String getErrorMessage() {
		return errMsg;
	}

	/**
	 * Adds ". " and the text. For example, "Resource not found" plus "id 5" gives "Resource not
	 * found. id 5".
	 */
	public void appendToErrorMessage(String stringToBeAppended) {
		errMsg += ". " + stringToBeAppended;
	}
	
	/**
	 * Method will create a new result oject and add the error code and error message attributes
	 * 	to it.
	 * 
	 * @return Fabric result object with @param errMsg and @param errCode attributes
	 */
	public Result constructResultObject() {
		Result result = new Result();
		result.addParam(new Param("dbpErrCode", errCode));
		result.addParam(new Param("dbpErrMsg", errMsg));
		return result;
	}
	
	/**
	 * Method will add the error code and error message attributes to the result oject passed as an 
	 * 	input parameter to it
	 * 
	 * @param result Fabric result object to which attributes are to added
	 * @return updated Fabric result object with @param errMsg and @param errCode attributes
	 */
	public Result updateResultObject(Result result) {
		// result must be non-null. Unlike the enum's version, this one does not fall back to a new
		// Result.
		result.addParam(new Param("dbpErrCode", errCode));
		result.addParam(new Param("dbpErrMsg", errMsg));
		return result;
	}

}
