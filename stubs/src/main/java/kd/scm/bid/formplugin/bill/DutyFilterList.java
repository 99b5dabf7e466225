// Stand-in for the base bidding module's DutyFilterList (the duty filter of the bidding lists and cards), with only
// the members that this project calls. A user who holds the role getBidAdminRoleID names sees every bill; anyone
// else sees the bills whose bid project lists them as a member responsible for the form's step (the code
// getRespBusinessNo gives for the form) or as a director.
package kd.scm.bid.formplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DutyFilterList extends AbstractListPlugin {

    public String getBidAdminRoleID() {
        return "bid_admin";
    }

    public String getRespBusinessNo(String formId) {
        return "null";
    }

    /** The filter of the bills of the form that the current user may see; null when they may see all. */
    public QFilter getDutyFilter(String formId) {
        String user = RequestContext.get().getUserId();
        if (PermissionServiceHelper.getRolesByUser(Long.valueOf(user)).contains(getBidAdminRoleID())) {
            return null;
        }
        String code = getRespBusinessNo(formId);
        String app = formId.substring(0, formId.indexOf('_'));
        List<Object> projects = new ArrayList<>();
        for (DynamicObject p : BusinessDataServiceHelper.load(app + "_project", "id,memberentity", null)) {
            for (DynamicObject m : p.getDynamicObjectCollection("memberentity")) {
                DynamicObject u = m.getDynamicObject("user");
                if (u != null && user.equals(u.getPkValue().toString()) && (m.getBoolean("isdirector")
                        || Arrays.asList(String.valueOf(m.getString("respbusiness")).split(",")).contains(code))) {
                    projects.add(p.getPkValue());
                }
            }
        }
        return new QFilter(formId.endsWith("_project") ? "id" : "bidproject", "in", projects);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter f = getDutyFilter(getView().getFormShowParameter().getFormId());
        if (f != null) {
            e.getQFilters().add(f);
        }
    }
}
