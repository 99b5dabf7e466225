// Stand-in for the host platform's IOperateInfo, with only the members that this project calls.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
