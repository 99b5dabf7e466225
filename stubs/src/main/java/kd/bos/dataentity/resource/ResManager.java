// Stand-in for the host platform's ResManager (translated texts), with only the members that this project calls.
// There are no translations here: the text is returned as written, with {0}... filled from args.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
