/*
 * Backs the decision-list tab of a bill form. At registration it replaces the detail view of the
 * "supplier_listbill" field with a permission-checked view of the linked decision list bill, and
 * adds this plugin as the before-select listener of the "supplier" field. That selection handler
 * hides suppliers already in "supplierentry" and passes the bill's org to the picker. After data
 * binding, the list field is shown or hidden from the bill's bid project settings.
 */
package kd.repc.npbm.formplugin.bidlist.decision;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.repc.common.util.resm.PermissionUtil;
import kd.scm.bid.common.enums.BidOpenTypeEnum;

/**
 * Description: 定标清单中的定标清单页签插件类
 *
 */
public class ReDecisionForListBillFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The detail view of the list-bill field goes to showF7FormBill; the supplier field's
        // picker goes to beforeF7Select through registerF7Listener.
        registerDcsListBillF7();
        registerF7Listener("supplier");
    }

    /**
     * A missing control, or one that is not a BasedataEdit, gets no listener, so its picker is
     * left unfiltered.
     */
    private void registerF7Listener(String f7Name) {
        Control control = this.getView().getControl(f7Name);
        if (control != null) {
            if (BasedataEdit.class.isInstance(control))
                ((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // This runs after binding because the visibility rule reads the bound "bidproject" value.
        setDcsListBillVisible();
    }

    /**
     * 设置定标清单页签是否可见（通过项目参数中判断 是否需要启用清单）
     */
    protected void setDcsListBillVisible() {
        // The field is visible only when a bid project is set, its "isenablelist" is true and its
        // "doctype" equals the business or multi open-type value. Any other case, including no
        // project, hides it.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        boolean isVisible = false;
        if (null != bidProject) {
            if (bidProject.getBoolean("isenablelist")) {
                String docType = bidProject.getString("doctype");
                if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)
                        || BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                    isVisible = true;
                }
            }
        }
        this.getView().setVisible(isVisible, "supplier_listbill");
    }

    protected void registerDcsListBillF7() {
        BasedataEdit listBillF7 = this.getView().getControl("supplier_listbill");
        // The default detail popup is replaced by showF7FormBill.
        listBillF7.addBeforeF7ViewDetailListener(this::showF7FormBill);
    }

    /**
     * 通过建立f7 showViewDetail事件，打开对应单据
     *
     * @param evt 查看详情事件
     */
    protected void showF7FormBill(BeforeF7ViewDetailEvent evt) {
        // The default detail view is cancelled first, so that only this handler's message or form
        // appears.
        evt.setCancel(true);
        // Without the bill's org the view is refused. The permission is checked against that org's
        // primary key.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        boolean hasPermission = org != null && PermissionUtil.checkPermissionNumber("QXX0001",
                (Long) org.getPkValue(), "relis", "relis_dcslistbill");
        if (!hasPermission) {
            this.getView().showMessage("无\"定标清单\"查看权，请联系管理员");
            return;
        }
        // The selected bill's pk opens in view status in a new main tab.
        BillShowParameter param = new BillShowParameter();
        param.setFormId("relis_dcslistbill");
        param.setPkId(evt.getPkId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (StringUtils.equals(fieldKey, "supplier")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObjectCollection supplierEntry = this.getModel().getEntryEntity("supplierentry");
            // This collects the pk of each supplier already entered in "supplierentry" and skips
            // rows without a supplier.
            List<Object> supplierIdList = supplierEntry.stream()
                    .filter(item -> item.getDynamicObject("suppliername") != null)
                    .map(item -> item.getDynamicObject("suppliername").getPkValue()).collect(Collectors.toList());

            long orgId = 0;
            if (org != null) {
                orgId = org.getLong("id");
            }
            // Chosen suppliers are excluded, and only suppliers whose creating org is a purchasing
            // org are kept. For example, entries with suppliers 11 and 12 give "id not in [11,
            // 12]".
            QFilter qFilter = new QFilter("id", "not in", supplierIdList);
            qFilter.and(new QFilter("createorg.fispurchase", "=", true));
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // The bill's org id goes to the picker as "selectorgId", and stays 0 when no org is
            // set.
            param.setCustomParam("selectorgId", orgId);
            param.getListFilterParameter().setFilter(qFilter);
        }

    }

}
