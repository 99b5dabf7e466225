// Stand-in for the host platform's OperateOption, with only the members that this project calls.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
