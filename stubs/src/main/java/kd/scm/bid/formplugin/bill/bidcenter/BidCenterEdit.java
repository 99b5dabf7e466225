// Stand-in for the base bidding module's BidCenterEdit (plug-in of the bid center of a project), with only the
// members that this project calls: the center opens for the holders of the role getBidAdminRoleID names and
// for the project's members.
package kd.scm.bid.formplugin.bill.bidcenter;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BidCenterEdit extends AbstractFormPlugin {

    public String getBidAdminRoleID() {
        return "bid_admin";
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String user = RequestContext.get().getUserId();
        if (PermissionServiceHelper.getRolesByUser(Long.valueOf(user)).contains(getBidAdminRoleID())) {
            return;
        }
        String app = getView().getFormShowParameter().getAppId();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(
                getView().getFormShowParameter().getCustomParam("bidProjectId"), app + "_project");
        if (project == null || project.getDynamicObjectCollection("memberentity").stream().noneMatch(m ->
                m.getDynamicObject("user") != null && user.equals(m.getDynamicObject("user").getPkValue().toString()))) {
            e.setCancel(true);
            e.setCancelMessage("当前用户不是该项目的成员，不允许查看招标中心。");
        }
    }
}
