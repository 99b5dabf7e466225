// Stand-in for the host platform's com.kingdee.bos.ctrl.common.util.StringUtil, with only the members that this project calls.
package com.kingdee.bos.ctrl.common.util;

public class StringUtil {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
