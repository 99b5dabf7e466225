/*
 * Supplier invitation list plugin that maps the projectprocess form type to its npbm form and
 * reloads the list after a successful newdelete operation.
 */
package kd.repc.npbm.formplugin.bill;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.scm.bid.formplugin.bill.SupplierInvitationList;

/**
 * @description SupplierInvitationNPBMList
 */
public class SupplierInvitationNPBMList  extends SupplierInvitationList {

    /**
     * 获取form表单名称
     */
    public String getOpenFormId(String formType) {
        // Only "projectprocess" maps to a form id; any other type yields null.
        switch (formType) {
            case "projectprocess":
                return "npbm_projectprocess";
            default:
                return null;
        }
    }

    /**
     * @description 操作事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // The list reloads only after a successful newdelete, so a failed delete leaves the shown
        // rows as they were.
        if (StringUtils.equals(operateKey, "newdelete") && opResult.isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }
}
