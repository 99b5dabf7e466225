// Stand-in for the host platform's AttachmentServiceHelper, with only the members that this project calls.
// Attachments are bos_attachment records (fbilltype, finterid, fattachmentpanel, fattachmentname,
// ffileid); a bill type matches when it names the form or an entity kept in the same table.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanelKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject a : Store.select("bos_attachment", new QFilter[]{
            new QFilter("finterid", "=", String.valueOf(pkId)), new QFilter("fattachmentpanel", "=", attachmentPanelKey)}, null)) {
            if (Store.tableOf(formId).equals(Store.tableOf(a.getString("fbilltype")))) {
                Map<String, Object> map = new HashMap<>();
                map.put("url", a.getString("ffileid"));
                map.put("name", a.getString("fattachmentname"));
                out.add(map);
            }
        }
        return out;
    }
}
