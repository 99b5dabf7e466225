// Stand-in for the host platform's IDataEntityType, with only the members that this project calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
