/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.dbp.core.error;

public class DBPApplicationException extends Exception implements DBPError {
    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public DBPApplicationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DBPError getDBPError() {
        return this;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorCodeAsString() {
        return String.valueOf(errorCode);
    }

    @Override
    public String getErrorMessage() {
        return getMessage();
    }
}
