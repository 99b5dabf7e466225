// Stand-in for the host platform's ExtendedDataEntity (a bill handed to validators), with only the members that this project calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
