// Stand-in for the host platform's AttachmentServiceHelper, with only the members that this project calls. The
// file service cannot be rebuilt here: attachments are records of bos_attachment (formid, pkid, panel, name, url).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanelKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject a : Store.select("bos_attachment", new QFilter[]{new QFilter("formid", "=", formId),
            new QFilter("pkid", "=", String.valueOf(pkId)), new QFilter("panel", "=", attachmentPanelKey)}, null)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", a.getString("name"));
            m.put("url", a.getString("url"));
            out.add(m);
        }
        return out;
    }
}
