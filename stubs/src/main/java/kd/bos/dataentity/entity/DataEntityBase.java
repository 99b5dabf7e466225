// Stand-in for the host platform's DataEntityBase, with only the members that this project calls.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
