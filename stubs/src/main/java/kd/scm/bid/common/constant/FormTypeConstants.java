// Stand-in for the base bidding module's FormTypeConstants, with only the members that this project calls.
package kd.scm.bid.common.constant;

public class FormTypeConstants {

    /** The entity of the caller's app: "purproject" from a kd.repc.npbm class gives "npbm_purproject". */
    public static String getFormConstant(String key, Class<?> callerClass) {
        String[] parts = callerClass.getName().split("\\.");
        String app = parts.length > 3 && "repc".equals(parts[1]) ? parts[2] : "bid";
        return app + "_" + key;
    }
}
