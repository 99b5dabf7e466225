// Stand-in for the base bidding module's PurProjectServiceImpl, with only the members that this project calls.
// It imports a master-data project (bd_project) as a purchase project of the app that whereabouts names.
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IPurProjectService;

public class PurProjectServiceImpl implements IPurProjectService {

    @Override
    public Map<String, Object> importBdProjectById(Object bdProjectId, Object ecProjectId, String whereabouts,
                                                   String projectSource) {
        Map<String, Object> result = new HashMap<>();
        String entity = "rebm".equals(whereabouts) ? "rebm_purproject" : "bid_purproject";
        DynamicObject bdProject = BusinessDataServiceHelper.loadSingle(bdProjectId, "bd_project");
        if (bdProject == null) {
            result.put("success", false);
            result.put("message", "项目不存在。");
            return result;
        }
        DynamicObject old = QueryServiceHelper.queryOne(entity, "id",
                new QFilter[]{new QFilter("number", "=", bdProject.getString("number"))});
        if (old != null) {
            result.put("success", false);
            result.put("message", "采购项目已存在。");
            result.put("id", old.get("id"));
            return result;
        }
        DynamicObject purProject = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        purProject.set("number", bdProject.getString("number"));
        purProject.set("longnumber", bdProject.getString("number"));
        purProject.set("name", bdProject.getString("name"));
        purProject.set("fullname", bdProject.getString("name"));
        purProject.set("org", bdProject.get("org"));
        purProject.set("bdproject", bdProject);
        purProject.set("ecproject", ecProjectId);
        purProject.set("projectsource", projectSource);
        purProject.set("level", "1");
        purProject.set("isleaf", "1");
        purProject.set("enable", "1");
        purProject.set("creator", RequestContext.get().getUserId());
        purProject.set("createtime", new Date());
        purProject.set("entitytypeid", entity);
        SaveServiceHelper.save(new DynamicObject[]{purProject});
        result.put("success", true);
        result.put("id", purProject.getPkValue());
        return result;
    }
}
