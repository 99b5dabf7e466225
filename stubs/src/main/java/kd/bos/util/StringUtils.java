// Stand-in for the host platform's kd.bos.util.StringUtils, with only the members that this project calls.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
