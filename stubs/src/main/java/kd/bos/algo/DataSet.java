// Stand-in for the host platform's DataSet (a set of rows read once, front to back), with only the members that this project calls.
package kd.bos.algo;

public interface DataSet {

    boolean hasNext();
}
