/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.common;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

public interface DataPostProcessor2 {
    Object execute(Result result, DataControllerRequest request, DataControllerResponse response) throws Exception;
}
