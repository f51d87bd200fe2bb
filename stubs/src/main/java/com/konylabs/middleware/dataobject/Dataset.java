/* Stand-in for the middleware host's API (the real host cannot be had): a named list of records */
package com.konylabs.middleware.dataobject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Dataset {
    private String id;
    private final List<Record> records = new CopyOnWriteArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addRecord(Record record) {
        records.add(record);
    }

    public List<Record> getAllRecords() {
        return records;
    }
}
