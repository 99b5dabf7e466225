// Stand-in for the base module kd.repc.common's DefaultOrgUtil, with only the members that this project calls:
// the default org of a list is the first selected main org that is in the org view (bos_org_structure records),
// kept for the list's entity (a repc_defaultorg record: entity, org); an edit form of an entity takes the org kept
// for it, or none (null: the form keeps its org).
package kd.repc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.common.entity.DefaultOrgReg;

public class DefaultOrgUtil {

    private static final String KEPT = "repc_defaultorg";

    public static Long getListUIDefaultOrg(DefaultOrgReg reg) {
        for (Long org : reg.getSelectedMainOrgIds()) {
            if (!QueryServiceHelper.query("bos_org_structure", "id", new QFilter[]{
                new QFilter("view", "=", reg.getOrgViewType()), new QFilter("org", "=", org)}).isEmpty()) {
                DynamicObject kept = kept(reg);
                if (kept == null) {
                    kept = new DynamicObject(EntityMetadataCache.getDataEntityType(KEPT));
                    kept.set("entity", reg.getEntityId());
                }
                kept.set("org", org);
                SaveServiceHelper.save(new DynamicObject[]{kept});
                return org;
            }
        }
        return null;
    }

    public static Long getEditUIDefaultOrg(DefaultOrgReg reg) {
        DynamicObject kept = kept(reg);
        return kept == null ? null : kept.getLong("org");
    }

    private static DynamicObject kept(DefaultOrgReg reg) {
        return BusinessDataServiceHelper.loadSingle(KEPT, "id,entity,org",
                new QFilter[]{new QFilter("entity", "=", reg.getEntityId())});
    }
}
