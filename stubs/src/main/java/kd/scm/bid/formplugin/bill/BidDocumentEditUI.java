// Stand-in for the base bidding module's BidDocumentEditUI (plug-in of the bid-document bill), with only the
// members that this project calls. A new bill takes the decide way that getDecideWay names; saving needs the
// role of the document service's bid administrators or the edit permission (QXX0002) on the form getFormId names.
package kd.scm.bid.formplugin.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;

public class BidDocumentEditUI extends AbstractBillPlugIn {

    protected BidDocumentServiceImpl bidDocumentService;

    @Override
    public void initialize() {
        bidDocumentService = new BidDocumentServiceImpl();
    }

    public String getFormId() {
        return "bid_biddocument_edit";
    }

    public Long getDecideWay() {
        return null;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("decideway", getDecideWay());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!"save".equals(OpenForms.type(args))) {
            return;
        }
        long user = RequestContext.get().getCurrUserId();
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if (!PermissionServiceHelper.getRolesByUser(user).contains(bidDocumentService.getBidAdminRoleID())
                && PermissionServiceHelper.checkPermission(user, "DIM_ORG", org == null ? 0L : (Long) org.getPkValue(),
                getView().getFormShowParameter().getAppId(), getFormId(), "QXX0002") != 1) {
            getView().showTipNotification("当前用户没有标书编制的编辑权限。");
            args.setCancel(true);
        }
    }
}
