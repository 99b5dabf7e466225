// Stand-in for the base bidding module's TemplateManageHelper, with only the members that this project calls: it
// opens an announcement of an app (<app>_announcement) for viewing, under the invitation title.
package kd.scm.bid.formplugin.bill.helper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

public class TemplateManageHelper {

    public String getAnnoInvititle() {
        return "招标公告";
    }

    public FormShowParameter getAnnoShowParameter(String appId, String title, Long annoId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(appId + "_announcement");
        p.setPkId(annoId);
        p.setCaption(title);
        p.setStatus(OperationStatus.VIEW);
        return p;
    }
}
