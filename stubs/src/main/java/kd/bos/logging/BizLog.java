// Stand-in for the host platform's BizLog: business logs go to java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public class BizLog {

    public static void log(String message) {
        Logger.getLogger("bizlog").info(message);
    }
}
