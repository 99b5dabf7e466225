// Stand-in for the host platform's FileNameUtils, with only the members that this project calls.
package kd.bos.util;

public class FileNameUtils {

    /** A path for an attachment file, unique per call: /tenant/account/tag/yyyyMMdd/sequence/fileName. */
    public static String getAttachmentFileName(String tenantId, String accountId, String tag, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + tag + "/"
                + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + "/"
                + standin.Store.nextId() + "/" + fileName;
    }
}
