/*
 * Before a save, reads the tree node id and org id that the list plugin cached on the parent page.
 * It finds the rebm_listenable records in that group whose creating org is a subordinate of the
 * current org and queues delete filters for them. After the save succeeds it deletes those
 * records, sparing the one just saved. The pendingDeletes list links the two callbacks: it is
 * filled in beforeDoOperation, used in afterDoOperation, and cleared at the start of each save and
 * after every operation.
 */
package kd.repc.npbm.formplugin.bidlist.listenable;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ReListEnableFormPlugin extends AbstractFormPlugin {

    /**
     * Each entry holds two filters for one subordinate creator: index 0 is the group filter and
     * index 1 is the createorg filter; afterDoOperation reads both indexes.
     */
    private final List<QFilter[]> pendingDeletes = new ArrayList<>();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("save", operateKey)) {
            pendingDeletes.clear();
            //获取父页面缓存数据(获取左侧树所选id，当前组织id)
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            if (pageCache == null) {
                return;
            }
            String currentNodeId = pageCache.get("curnodeid");
            String curOrgId = pageCache.get("curorgid");
            // The value stays null when the parent cache holds no node id.
            Long value = currentNodeId == null ? null : Long.valueOf(Long.parseLong(currentNodeId));

            DynamicObjectCollection listEnable = QueryServiceHelper.query("rebm_listenable", "createorg", new QFilter[]{new QFilter("group", "=", value)});

            if (listEnable.size() ==0){
                return;
            }
            //当前组织为数据创建组织的上级组织时，删除下级组织在该节点下创建的数据
            for (DynamicObject enableData:listEnable) {
                String createorgId = enableData.getString("createorg");
                // The chain is the creator's superiors plus the creator itself; curorgid must be
                // numeric for the check below. For example, creator 30 with superiors [20,10]
                // gives [20,10,30]. If the current org is 10, it differs from the creator and is
                // in the chain, so the delete is queued; if it is 30, the record is skipped.
                List<Long> orginAllOrgId = OrgUnitServiceHelper.getAllSuperiorOrgs("02", Long.parseLong(createorgId));
                orginAllOrgId.add(Long.parseLong(createorgId));
                if (!StringUtils.equals(curOrgId,createorgId) && orginAllOrgId.contains(Long.parseLong(curOrgId))){

                    // The delete is deferred to afterDoOperation and runs only when the save
                    // succeeds.
                    pendingDeletes.add(new QFilter[]{new QFilter("group", "=", value),new QFilter("createorg", "=", Long.parseLong(createorgId))});

                }
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // When the save fails or has no result, nothing is deleted and the queued filters are
        // dropped by the clear below.
        if (StringUtils.equals("save", args.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            // The record just saved is never deleted, even when its createorg is a subordinate.
            QFilter notSaved = new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue());
            for (QFilter[] filters : pendingDeletes) {
                // Each delete joins the stored group and createorg filters with notSaved.
                DeleteServiceHelper.delete("rebm_listenable", new QFilter[]{filters[0], filters[1], notSaved});
            }
        }
        // Clearing after every operation keeps filters from one save from running on a later one.
        pendingDeletes.clear();
    }

    //将所有的组织id存入到list（包括自己）
    protected void getAllOrgId(String orgId, List<String> idList) {
        if (orgId==null){
            return;
        }
        // Looks up the org's row in bos_org_structure and recurses through its parent, adding each
        // org before its superior. For example, org 3 under 2 under 1 gives [3,2,1]; an org with
        // no parent adds only itself.
        DynamicObject allOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", "parent", new QFilter[]{new QFilter("org", "=", orgId)});
        DynamicObject parent = allOrg.getDynamicObject("parent");
        //如果上级组织存在，继续递归获取当前组织的上级组织之上的组织id
        if (null != parent) {
            //id赋值
            String parentId = parent.getString("id");
            //添加id
            idList.add(orgId);
            //递归获取
            getAllOrgId(parentId, idList);
        }
        //如果不存在上级组织，则支将自身存入到list中并结束递归循环
        else {
            idList.add(orgId);
        }
    }
}
