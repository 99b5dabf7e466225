// Stand-in for the host platform's BeforeDeleteRowEventArgs (entry rows about to be deleted), with only the members that this project calls.
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {

    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(int[] rowIndexs) {
        this.rowIndexs = rowIndexs;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
