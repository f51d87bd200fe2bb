/* Stand-in for the middleware host's API (the real host cannot be had): type the plug-ins compile and run against */
package com.konylabs.middleware.common;

import java.util.HashMap;

import com.konylabs.middleware.controller.DataControllerRequest;
import com.konylabs.middleware.controller.DataControllerResponse;
import com.konylabs.middleware.dataobject.Result;

@SuppressWarnings("rawtypes")
public interface DataPreProcessor2 {
    boolean execute(HashMap inputMap, DataControllerRequest request, DataControllerResponse response, Result result) throws Exception;
}
