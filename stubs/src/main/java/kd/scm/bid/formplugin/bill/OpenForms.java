// Part of the base bidding module's stand-in: how its plug-ins open the form of a type. An operation whose key
// is a type that the plug-in's getOpenFormId hook maps to a form opens that form, with the bill's bid project as
// custom param bidProjectId; a type that the hook maps to null opens nothing.
package kd.scm.bid.formplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

final class OpenForms {

    private OpenForms() {
    }

    static String type(BeforeDoOperationEventArgs args) {
        return ((FormOperate) args.getSource()).getOperateKey();
    }

    static void open(IFormView view, String formId) {
        if (formId == null) {
            return;
        }
        DynamicObject bill = view.getModel().getDataEntity();
        if (view instanceof IListView) {
            ListSelectedRow row = ((IListView) view).getCurrentSelectedRowInfo();
            bill = row == null ? null : BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), view.getEntityId());
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (bill != null) {
            DynamicObject project = bill.containsProperty("bidproject") ? bill.getDynamicObject("bidproject") : bill;
            p.setCustomParam("bidProjectId", project == null ? null : project.getPkValue());
        }
        view.showForm(p);
    }
}
