/*
 * Shows a list of released decision announcements of entity type npbm_announcement in the
 * "billlistap" list and opens an announcement's form when one of its hyperlinks is clicked.
 * initialize makes every list query pass through setFilter, which adds base conditions plus an
 * optional serialized filter supplied by the caller as "filterInfo". hyperLinkClick opens the
 * focused announcement through TemplateManageHelper and forwards the "browsertabname" custom
 * parameter. After binding, afterBindData reveals panel "flexpanelap7" based on the row count.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

public class PortalCardWinPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    public void initialize() {
        BillList billList = (BillList)this.getControl("billlistap");
        // The lambda delegates to setFilter, so the list's queries get the announcement
        // conditions.
        billList.addSetFilterListener(setFilterEvent -> setFilter(setFilterEvent));
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BillList billList = (BillList)this.getView().getControl("billlistap");
        billList.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String browsertabname = (String)this.getView().getFormShowParameter().getCustomParam("browsertabname");
        BillList grid = (BillList)hyperLinkClickEvent.getSource();
        // The focused row's primary key is cast to Long and identifies the announcement to open.
        Long annoId = (Long)grid.getFocusRowPkId();
        TemplateManageHelper detailInformationHelper = new TemplateManageHelper();
        FormShowParameter showParameter = detailInformationHelper.getAnnoShowParameter("npbm",detailInformationHelper.getAnnoInvititle(), annoId);
        // The caller's browsertabname value is forwarded unchanged to the opened form.
        showParameter.setCustomParam("browsertabname",browsertabname);
        this.getView().showForm(showParameter);
    }

    public void setFilter(SetFilterEvent event) {
        IFormView view = this.getView();
        String filter = (String)view.getFormShowParameter().getCustomParam("filterInfo");
        QFilter qfilter = new QFilter("annotype", "=", "decision").and("billstatus", "=", BillStatusEnum.RELEASED.getVal()).and("entitytypeid", "=", "npbm_announcement");
        if (!StringUtils.isEmpty(filter)) {
            // The caller's filter is added only when it is non-empty; otherwise just the three
            // base conditions apply.
            qfilter.and(QFilter.fromSerializedString(filter));
        }

        // Added to the event's existing filter list instead of replacing it.
        event.getQFilters().add(qfilter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = (BillList)this.getView().getControl("billlistap");
        int dataCount = billList.getListModel().getDataCount();
        // Show the extra panel only when the list holds more than five rows
        if (dataCount > 5) {
            // Nothing here hides the panel, so with five or fewer rows its visibility is left as
            // it was.
            this.getView().setVisible(true, new String[]{"flexpanelap7"});
        }
    }

}
