// Stand-in for the base bidding module's BaseListRptOrgFilterEdit (a report form with an org filter), with only the members that this project calls.
// The org filter starts with the orgs that getHasPermOrgs gives.
package kd.scm.bid.common.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BaseListRptOrgFilterEdit extends AbstractFormPlugin {

    public List<Long> getHasPermOrgs() {
        return new ArrayList<>();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String key = RptFilterUtil.ROW_ORG + RptFilterUtil.FLAG_MULTIPLE + RptFilterUtil.FLAG_FILTER;
        getModel().getDataEntity().set(key, getHasPermOrgs());
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }
}
