/* Stand-in for the middleware host's API (the real host cannot be had): a named group of params, records and datasets */
package com.konylabs.middleware.dataobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Record {
    private String id;
    final Map<String, Param> params = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, Record> records = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, Dataset> datasets = Collections.synchronizedMap(new LinkedHashMap<>());

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addParam(Param param) {
        params.put(param.getName(), param);
    }

    public void addParam(String name, String value) {
        addParam(new Param(name, value));
    }

    public void addIntParam(String name, String value) {
        addParam(new Param(name, value, "int"));
    }

    public void addRecord(Record record) {
        records.put(record.getId(), record);
    }

    public void addDataset(Dataset dataset) {
        datasets.put(dataset.getId(), dataset);
    }

    public String getParamValueByName(String name) {
        Param param = params.get(name);
        return param == null ? null : param.getValue();
    }

    public Param getParamByName(String name) {
        return params.get(name);
    }

    public Record getRecordById(String id) {
        return records.get(id);
    }

    /** For the host's rendering: copies of the contents, in the order they were added. */
    public List<Param> getAllParams() {
        synchronized (params) {
            return new ArrayList<>(params.values());
        }
    }

    public List<Record> getAllRecords() {
        synchronized (records) {
            return new ArrayList<>(records.values());
        }
    }

    public List<Dataset> getAllDatasets() {
        synchronized (datasets) {
            return new ArrayList<>(datasets.values());
        }
    }
}
