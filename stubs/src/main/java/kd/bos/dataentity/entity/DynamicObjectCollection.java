// Stand-in for the host platform's DynamicObjectCollection (the rows of an entry), with only the members that this project calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType rowType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        row.setParent(parent);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (rowType == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        return rowType;
    }

    void adopt(DynamicObjectType type, Object owner) {
        if (rowType == null) {
            rowType = type;
        }
        parent = owner;
    }
}
