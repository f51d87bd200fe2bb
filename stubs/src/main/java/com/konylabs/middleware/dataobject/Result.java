/* Stand-in for the middleware host's API (the real host cannot be had): the answer of an operation */
package com.konylabs.middleware.dataobject;

import java.util.ArrayList;
import java.util.List;

public class Result extends Record {

    public void addParam(String name, String value, String type) {
        addParam(new Param(name, value, type));
    }

    public void addStringParam(String name, String value) {
        addParam(new Param(name, value, "string"));
    }

    public void addIntParam(String name, int value) {
        addParam(new Param(name, String.valueOf(value), "int"));
    }

    public void addOpstatusParam(int opstatus) {
        addIntParam("opstatus", opstatus);
    }

    public void addHttpStatusCodeParam(int httpStatusCode) {
        addIntParam("httpStatusCode", httpStatusCode);
    }

    public void addErrMsgParam(String errmsg) {
        addStringParam("errmsg", errmsg);
    }

    public void appendJson(String json) {
        appendResult(JSONToResult.convert(json));
    }

    public void appendResult(Result other) {
        params.putAll(other.params);
        records.putAll(other.records);
        datasets.putAll(other.datasets);
    }

    public List<String> getNameOfAllParams() {
        synchronized (params) {
            return new ArrayList<>(params.keySet());
        }
    }

    public String getOpstatusParamValue() {
        return getParamValueByName("opstatus");
    }

    public String getHttpStatusCodeParamValue() {
        return getParamValueByName("httpStatusCode");
    }
}
