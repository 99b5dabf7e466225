/*
 * Prepares an extraction-history bill before binding and switches the layout on the operation
 * custom parameter. With extracthistory it hides the detail panels and the entry grid and shows
 * the embedded list. With no operation it shows flexpanelap5 and rebuilds the extractsupplierentry
 * grid from a stored history. That rebuild finds the history holding the entry whose id arrives as
 * entryId, reads that entry's date, keeps only the entries with the same date and copies them into
 * newly created grid rows. Any other operation value changes nothing here.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @see kd.repc.npbm.formplugin.bill
 * 谈判结果确认单：
 * 从排定供应商历史抽取列表跳转页面
 * 不显示多轮数据，默认显示当前轮次详情数据
 */
public class ExtractSupplierHistoryEdit extends AbstractBillPlugIn {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object operation =  formShowParameter.getCustomParam("operation");
        // 代表从排定供应商谈判入口生成结果确认单
        if ("extracthistory".equals(operation)){
            this.getView().setVisible(false,"flexpanelap1");
            this.getView().setVisible(false,"flexpanelap2");
            this.getView().setVisible(false,"flexpanelap3");
            this.getView().setVisible(false,"flexpanelap11");
            this.getView().setVisible(true,"billlistap");
            this.getView().setVisible(false,"extractsupplierentry");
        }else if (operation == null){
            // operation = null ,代表从排定供应商抽取历史入口
            this.getView().setVisible(false,"flexpanelap1");
            this.getView().setVisible(false,"flexpanelap2");
            this.getView().setVisible(false,"flexpanelap3");
            this.getView().setVisible(false,"flexpanelap11");
            this.getView().setVisible(false,"billlistap");
            this.getView().setVisible(true,"flexpanelap5");
            // 获取自定义参数id
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // entryId is compared with entry primary keys as a string, so it must arrive as a
            // String, as ExtractHistoryList sends it; otherwise no date is found and every entry
            // of the history is shown.
            Object entryId = showParameter.getCustomParam("entryId");
            // Clearing the model's collection first keeps rows that were already bound from mixing
            // with the copied ones.
            DynamicObject data = this.getModel().getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("extractsupplierentry");
            // 先清空数据
            dynamicObjectCollection.clear();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("npbm_extract_history");
            // This query only finds which history owns the entry; the full record, with all entry
            // fields, is loaded by primary key on the next line. If several histories match, the
            // first one is used.
            DynamicObject[] histories = BusinessDataServiceHelper.load("npbm_extract_history","id,",
                    new QFilter[] {new QFilter("extractsupplierentry.id", QCP.equals,entryId)});
            if (histories != null && histories.length > 0){
                DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(histories[0].getPkValue(), type);
                DynamicObjectCollection supplierColl = dataEntity.getDynamicObjectCollection("extractsupplierentry");
                Object date = null;
                // Finds the date of the entry whose pk equals entryId; primary keys are unique, so
                // at most one row matches.
                if (entryId != null && supplierColl != null && supplierColl.size() > 0){
                    for (int i =0;i < supplierColl.size();i++){
                       if (entryId.equals(supplierColl.get(i).getPkValue().toString())){
                           date = supplierColl.get(i).get("date");
                       }
                    }
                }
                // 只保留指定抽取日期轮次的数据
                if (date != null){
                    // Removal goes through the iterator so the collection can be trimmed while it
                    // is walked. Example: entries 11 and 12 dated D1 and entry 13 dated D2, with
                    // entryId 12, leave rows 11 and 12.
                    Iterator<DynamicObject> ite = supplierColl.iterator();
                    while(ite.hasNext()) {
                        Object exDate = ite.next().get("date");
                        if(!exDate.equals(date)) {
                            ite.remove();
                        }
                    }
                }

                if (supplierColl != null && supplierColl.size() > 0){
                    // beginInit and endInit bracket the copying so the values enter the model as
                    // initial data rather than as user edits.
                    this.getModel().beginInit();
                    for (int i =0;i < supplierColl.size();i++){
                        int index = this.getModel().createNewEntryRow("extractsupplierentry");
                        // Each new row takes the source entry's pk as its id, followed by the
                        // supplier, rating and qualification fields, the round date, the number
                        // and the user.
                        this.getModel().setValue("id",supplierColl.get(i).getPkValue(),index);
                        this.getModel().setValue("supplier",supplierColl.get(i).getDynamicObject("supplier"),index);
                        this.getModel().setValue("supplierandevel",supplierColl.get(i).getString("supplierandevel"),index);
                        this.getModel().setValue("suppliergroup",supplierColl.get(i).getDynamicObject("suppliergroup"),index);
                        this.getModel().setValue("supplierevalresult",supplierColl.get(i).getDynamicObject("supplierevalresult"),index);
                        this.getModel().setValue("tx_qualificationresult",supplierColl.get(i).get("tx_qualificationresult"),index);
                        this.getModel().setValue("enterprisepropertyr",supplierColl.get(i).get("enterprisepropertyr"),index);
                        this.getModel().setValue("supplier_eval",supplierColl.get(i).get("supplier_eval"),index);
                        this.getModel().setValue("otheraptitudel_evel",supplierColl.get(i).get("otheraptitudel_evel"),index);
                        this.getModel().setValue("otheraptitude_name",supplierColl.get(i).get("otheraptitude_name"),index);
                        this.getModel().setValue("enterprise_property",supplierColl.get(i).get("enterprise_property"),index);
                        this.getModel().setValue("tx_qualification",supplierColl.get(i).get("tx_qualification"),index);
                        this.getModel().setValue("date",supplierColl.get(i).get("date"),index);
                        this.getModel().setValue("num",supplierColl.get(i).get("num"),index);
                        this.getModel().setValue("user",supplierColl.get(i).getDynamicObject("user"),index);
                        this.getModel().setValue("otheraptitudenamer",supplierColl.get(i).get("otheraptitudenamer"),index);
                    }
                }
                this.getModel().endInit();
                // The grid is shown and refreshed after endInit so it displays the rebuilt rows.
                this.getView().setVisible(true,"extractsupplierentry");
                this.getView().updateView("extractsupplierentry");
            }

        }

    }
}
