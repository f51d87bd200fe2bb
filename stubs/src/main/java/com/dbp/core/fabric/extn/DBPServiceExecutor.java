/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.dbp.core.fabric.extn;

import com.dbp.core.error.DBPApplicationException;
import com.konylabs.middleware.dataobject.Result;

public interface DBPServiceExecutor {
    String getResponse() throws DBPApplicationException;

    Result getResult() throws DBPApplicationException;
}
