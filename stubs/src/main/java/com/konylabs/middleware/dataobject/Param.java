/* Stand-in for the middleware host's API (the real host cannot be had): a named, typed value of a Result or Record */
package com.konylabs.middleware.dataobject;

public class Param {
    private String name;
    private String value;
    private String type = "string";
    private Object objectValue;

    public Param() {
    }

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Param(String name, String value, String type) {
        this(name, value);
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getObjectValue() {
        return objectValue != null ? objectValue : value;
    }

    public void setObjectValue(Object objectValue) {
        this.objectValue = objectValue;
    }
}
