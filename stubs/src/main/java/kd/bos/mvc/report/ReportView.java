// Stand-in for the host platform's ReportView (an open report), with only the members that this project calls.
// A search runs the report's data plug-in on the filter fields' values, lets the report's form
// plug-ins process the rows, and shows them.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.scm.bid.common.report.BaseListRptOrgFilterEdit;
import standin.Client;
import standin.FormMeta;
import standin.FormView;
import standin.RowSet;
import standin.Show;

public class ReportView extends FormView {

    private AbstractReportListDataPlugin dataPlugin;
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public ReportView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
        FormMeta.list(meta.get("datasource", "")).forEach(this::addPlugin);
    }

    @Override
    protected String describe() {
        return "report " + meta.id;
    }

    @Override
    protected void addOtherPlugin(Object plugin) {
        dataPlugin = (AbstractReportListDataPlugin) plugin;
    }

    @Override
    protected void afterBind() {
        search();
    }

    @Override
    protected OperationResult runOperation(String operationKey) {
        if ("refresh".equals(operationKey)) {
            search();
            return new OperationResult();
        }
        return super.runOperation(operationKey);
    }

    /** Runs the report on the filter fields' values and shows its rows. */
    public DynamicObjectCollection search() {
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(model.getDataEntity()));
        try {
            rows = ((RowSet) dataPlugin.query(param, null)).toCollection();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        plugins(BaseListRptOrgFilterEdit.class).forEach(p -> p.processRowData(meta.id, rows, param));
        List<String> columns = FormMeta.list(meta.get("columns", ""));
        Client.show("[report " + meta.id + "] " + rows.size() + " rows");
        for (DynamicObject r : rows) {
            List<String> cells = new ArrayList<>();
            columns.forEach(c -> cells.add(c + "=" + Show.ref(r.get(c))));
            Client.show("  " + String.join(" | ", cells));
        }
        return rows;
    }
}
