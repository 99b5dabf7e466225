// Stand-in for the host platform's AbstractReportListDataPlugin (a report's data source), with only the members that this project calls.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
