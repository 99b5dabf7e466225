// Stand-in for the host platform's ResManager (translations of texts), with only the members that this project
// calls: there are no translations here, so a text reads as written.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
