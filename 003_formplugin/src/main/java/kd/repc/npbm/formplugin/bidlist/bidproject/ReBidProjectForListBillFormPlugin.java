/*
 * When the purchase type field changes, looks up the bill-of-quantities settings for that type and
 * copies the enable and required flags onto the bid project. The lookup matches settings created
 * by the bill's org or by any org in the list that OrgUnitServiceHelper returns for it. If no
 * matching settings record is found, or the purchase type is cleared, both flags are reset to
 * false.
 */
package kd.repc.npbm.formplugin.bidlist.bidproject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 招标项目
 * 根据采购类型设置招标项目上的清单标签
 */

public class ReBidProjectForListBillFormPlugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        // Skip when the value did not really change. A null new value still passes, so clearing
        // the field resets both flags.
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        if ("purtype".equals(fieldKey)) {
            IDataModel model = this.getModel();
            boolean isEnableList = false;
            boolean isRequiredList = false;
            if (null != newVal) {
                DynamicObject org = (DynamicObject) model.getDataEntity().getDynamicObject("org");
                // Fall back to the current request's org when the bill has no org selected.
                Long orgId = RequestContext.get().getOrgId();
                if (null != org) {
                    orgId = (Long) org.getPkValue();
                }

                // The bill's org is added to its superior orgs, so a settings record created at
                // that org or at any org above it matches the createorg filter.
                List<Long> ids = OrgUnitServiceHelper.getAllSuperiorOrgs("02", orgId);
                ids.add(orgId);
                List<QFilter> qFilters = new ArrayList();
                DynamicObject purType = (DynamicObject) newVal;
                qFilters.add(new QFilter("group", "=", purType.getPkValue()));
                qFilters.add(new QFilter("createorg", "in", ids));
                DynamicObject listEnableObj = BusinessDataServiceHelper.loadSingle("rebm_listenable", String.join(",", "isenablelist", "isrequiredlist"), (QFilter[]) qFilters.toArray(new QFilter[qFilters.size()]));
                if (null != listEnableObj) {
                    isEnableList = listEnableObj.getBoolean("isenablelist");
                    isRequiredList = listEnableObj.getBoolean("isrequiredlist");
                }
            }

            // Both flags are written on every purtype change, so the previous purchase type's
            // settings never linger.
            model.setValue("isenablelist", isEnableList);
            model.setValue("isrequiredlist", isRequiredList);
        }

    }

}
