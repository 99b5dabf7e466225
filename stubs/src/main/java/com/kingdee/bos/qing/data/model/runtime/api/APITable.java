// Stand-in for the host platform's analytics APITable (a custom table's structure), with only the members that this project calls.
package com.kingdee.bos.qing.data.model.runtime.api;

import java.util.List;

public class APITable {

    private String name;
    private String alias;
    private List<APIField> fields;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setAPIFields(List<APIField> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return name + "(" + alias + "): " + fields;
    }
}
