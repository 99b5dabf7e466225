// Stand-in for the host platform's LogFactory: logs go to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void debug(String message) {
                // Logged at FINE, which java.util.logging hides by default.
                logger.log(Level.FINE, message);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }
        };
    }
}
