/*
 * Backs a list of supplier extraction history that is opened with the supplierInvitationId and
 * sectionId custom parameters. setFilter loads the npbm_extract_history records for that section
 * and supplier, then narrows the list to one entry row per extraction date within each history, so
 * each round appears once. expandClick takes the entry id of the expanded row and stores it on the
 * list's own show parameter. It then opens npbm_extract_history inside the flexpanelap5 container
 * and passes that id as entryId, so the opened form can show just that round.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.ListExpandEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @see kd.repc.npbm.formplugin.bill
 * 从排定供应商进入入围供应商抽取历史列表
 */
public class ExtractHistoryList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 保存抽取轮次抽取到的供应商id和分录id
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object supplierInvitationId = formShowParameter.getCustomParam("supplierInvitationId");
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        List<QFilter> qFilters = e.getQFilters();
        Set<Long> id = new HashSet<>();
        // 排定供应商辅助信息
        DynamicObject[] data = BusinessDataServiceHelper.load("npbm_extract_history",
                "id,extractsupplierentry,extractsupplierentry.date",
                new QFilter[]{new QFilter("sectionid", QCP.equals,sectionId.toString()),new QFilter("supplierid", QCP.equals,supplierInvitationId)});
        // Maps each extraction date to one entry pk, and a later row with the same date replaces
        // an earlier one, so each date keeps its last row. The map is not reset between histories,
        // but its ids are copied into the set after each history, so ids added earlier stay.
        // Example: rows 11 and 12 dated D1 and row 13 dated D2 give the ids 12 and 13.
        Map<Object,Long> map = new HashMap<>();
        if (data!= null && data.length > 0){
            for(int k = 0;k < data.length;k++){
                DynamicObjectCollection entry = data[k].getDynamicObjectCollection("extractsupplierentry");
                if (entry != null && entry.size() > 0 ){
                    for (int i =0;i < entry.size();i++){
                        // The cast needs entry primary keys to be Long values.
                        map.put(entry.get(i).get("date"),(Long)entry.get(i).getPkValue());
                    }
                }
                if(! map.isEmpty()){
                    for(Object key:map.keySet()){
                        Long entryId = map.get(key);
                        id.add(entryId);
                    }
                }
            }
            // 按明细id进行过滤
            QFilter qFilter = new QFilter("extractsupplierentry.id","in", id);
            // One filter for the ids of all loaded histories. When no history matches, none is
            // added and this plugin leaves the list unfiltered.
            qFilters.add(qFilter);
        }
    }

    @Override
    public void expandClick(ListExpandEvent e) {
        super.expandClick(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object supplierInvitationId = formShowParameter.getCustomParam("supplierInvitationId");
        Object sectionId = formShowParameter.getCustomParam("sectionId");
        DynamicObject extractSupplier = BusinessDataServiceHelper.loadSingle("npbm_patchsupplier","id,extractsupplierentry",
                new QFilter[]{new QFilter("sectionid", QCP.equals,sectionId.toString()),new QFilter("supplierid", QCP.equals,supplierInvitationId.toString())});
        int rowIndex =e.getRowIndex();
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection coll = list.getCurrentListAllRowCollection();
        // The row index points into the list's current full row collection, and the round is
        // identified by that row's entry primary key rather than its bill key.
        String entryId = coll.get(rowIndex).getEntryPrimaryKeyValue().toString();
        // 将展开行的分录id保存到自定义参数中
        IListView listview =(IListView) this.getView();
        FormShowParameter formShowParameter2 = listview.getFormShowParameter();
        formShowParameter2.setCustomParam("id",entryId);
        // No operation parameter is set, so ExtractSupplierHistoryEdit takes its operation-null
        // branch and reads entryId to show a single round.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("npbm_extract_history");
        // The opened bill's primary key is that of the npbm_patchsupplier record loaded above for
        // the same section and supplier, and that record must exist because its pk is read
        // directly.
        showParameter.setPkId(extractSupplier.getPkValue());
        // 用于加载当前轮次数据
        showParameter.setCustomParam("entryId",entryId);
        // 主键id
        showParameter.setCustomParam("id",extractSupplier.getPkValue());
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey("flexpanelap5");
        showParameter.setOpenStyle(openStyle);
        this.getView().showForm(showParameter);

    }
}
