// Stand-in for the base bidding module's CardStatistic (plug-in of a home-page card), with only the members that
// this project calls. The card counts the bills of its type (custom param formType) in the app getAppId names
// that the duty filter (set by setDutyFilterList) lets the user see, into its field "count".
package kd.scm.bid.formplugin.bill.util;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.formplugin.bill.DutyFilterList;

public class CardStatistic extends AbstractFormPlugin {

    protected DutyFilterList dutyFilterList;

    public void setDutyFilterList() {
        dutyFilterList = new DutyFilterList();
    }

    public String getAppId() {
        return "bid";
    }

    @Override
    public void afterBindData(EventObject e) {
        setDutyFilterList();
        getModel().setValue("count", count(dutyFilterList, getAppId() + "_"
                + getView().getFormShowParameter().getCustomParam("formType")));
    }

    static int count(DutyFilterList duty, String entity) {
        QFilter f = duty.getDutyFilter(entity);
        return QueryServiceHelper.query(entity, "id", f == null ? null : new QFilter[]{f}).size();
    }
}
