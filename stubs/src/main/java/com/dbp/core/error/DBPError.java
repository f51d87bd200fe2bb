/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.dbp.core.error;

public interface DBPError {
    int getErrorCode();

    String getErrorCodeAsString();

    String getErrorMessage();
}
