// Stand-in for the host platform's analytics APIField (a column of a custom table), with only the members that this project calls.
package com.kingdee.bos.qing.data.model.runtime.api;

public class APIField {

    private final String name;
    private final String alias;
    private final APIFieldType type;

    public APIField(String name, String alias, APIFieldType type) {
        this.name = name;
        this.alias = alias;
        this.type = type;
    }

    @Override
    public String toString() {
        return name + "(" + alias + ", " + type + ")";
    }
}
