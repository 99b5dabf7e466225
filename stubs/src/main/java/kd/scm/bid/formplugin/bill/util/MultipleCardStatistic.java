// Stand-in for the base bidding module's MultipleCardStatistic (plug-in of a home-page card of several counts),
// with only the members that this project calls. For each type of custom param formTypes (comma-separated) the
// card counts, into field "<type>count", the bills of the app getAppId names that the duty filter lets the user see.
package kd.scm.bid.formplugin.bill.util;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.bid.formplugin.bill.DutyFilterList;

public class MultipleCardStatistic extends AbstractFormPlugin {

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
        for (String type : String.valueOf(getView().getFormShowParameter().getCustomParam("formTypes")).split(",")) {
            getModel().setValue(type + "count", CardStatistic.count(dutyFilterList, getAppId() + "_" + type));
        }
    }
}
