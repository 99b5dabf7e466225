// Stand-in for the host platform's TX, with only the members that this project calls.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
