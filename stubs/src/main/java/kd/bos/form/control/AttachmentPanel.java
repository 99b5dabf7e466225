// Stand-in for the host platform's AttachmentPanel, with only the members that this project calls.
// An uploaded file is kept in the temp file cache; the panel lists its url and name.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** The user uploads a file into the panel. */
    public void upload(String name, byte[] content) {
        Map<String, Object> a = new HashMap<>();
        a.put("name", name);
        a.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(name, new ByteArrayInputStream(content), 60000));
        attachments.add(a);
    }
}
