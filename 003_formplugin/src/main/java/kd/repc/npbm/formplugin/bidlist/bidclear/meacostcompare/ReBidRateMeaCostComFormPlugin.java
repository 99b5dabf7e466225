/*
 * Adds one rate column per tender-list record linked to the comparison bill in the "dataentry"
 * grid, and fills it from the sub-entry rates. getTenlistBill supplies the id-sorted records that
 * drive every step, so each record's key "dyn_<pk>rate" is built the same way in the client column
 * metas, the runtime entity type, the runtime controls and the row values. loadCustomControlMetas
 * and getEntityType declare the columns and their non-persisted decimal properties, and
 * onGetControl resolves any "dyn_" key to a field editor. beforeBindData then attaches the
 * controls, writes the values, fixes the leading columns and hides the base rate column for some
 * clear-setting base columns.
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.meacostcompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.repc.common.util.MetaDataUtil;
import kd.repc.npbm.common.constant.enums.BaseColumnEnum;
import kd.repc.npbm.formplugin.bidlist.bidclear.detailcom.ReDetailCompareTempFormPlugin;

/**
 * 计量收费供方比价
 */

public class ReBidRateMeaCostComFormPlugin extends ReDetailCompareTempFormPlugin {
    /**
     * Sends the client a "dataentry" grid meta whose columns are the form's designed columns plus
     * the per-tender-list columns from buildDyncColumns.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id","dataentry");
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        mapEntry.put("columns", buildDyncColumns(billShowParameter));
        e.getItems().add(mapEntry);
    }

    /**
     * Builds a per-bill entity type, because the number of rate properties depends on how many
     * tender lists the opened bill has.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The dynamic properties are registered on this clone's "dataentry" entity, and the
            // clone is what is returned through setNewEntityType.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new KDBizException(cloneNotSupportedException.getMessage());
        }

        EntityType entryType = (EntityType)newMainType.getAllEntities().get("dataentry");
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();

        //比较单 所关联的商务标数据集合
        List<DynamicObject> tenListBills = getTenlistBill(billShowParameter.getPkId());

        this.registerFieldInfo(newMainType, entryType,tenListBills);
        // Runs after every dynamic property has been registered, just before the type is returned.
        newMainType.createPropIndexsNoCache();
        e.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        // Each "dyn_" key is given a field editor bound to the "dataentry" grid, which lets the
        // dynamic rate cells be addressed like designed fields.
        if (key.startsWith("dyn_")) {
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(key);
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey("dataentry");
            e.setControl(fieldEdit);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Attaches the dynamic controls, writes their values and adjusts the grid, all before the
     * parent's beforeBindData runs.
     */
    @Override
    public void beforeBindData(EventObject e) {

        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        Object pkId = billShowParameter.getPkId();
        this.addDynFieldsToConModel(pkId);
        this.setDynColumnVal(pkId);
        this.fixedColumns();

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long bidClearSettingId = dataEntity.getLong("bidclearsettingid");

        // The long setting id is boxed to the Long parameter of setRateVisible.
        setRateVisible(bidClearSettingId);   // 费率

        super.beforeBindData(e);
    }

    /**
     * 按清标设置的基准列隐藏费率列
     */
    protected void setRateVisible(Long bidclearsettingId) {
        // Looks up the entity under the app id from getAppId, so a subclass that overrides
        // getAppId reads its own bid-clear setting.
        DynamicObject bidClearSetting = QueryServiceHelper.queryOne(MetaDataUtil.getEntityId(this.getAppId(), "bidclearsetting"), "basecolumn", new QFilter[]{new QFilter("id", "=", bidclearsettingId)});
        String baseColumn = bidClearSetting.getString("basecolumn");
        // When the base column is lowest, lower or average, the base rate column is hidden; for
        // any other value it keeps its current visibility.
        if (BaseColumnEnum.LOWEST.getValue().equals(baseColumn) || BaseColumnEnum.LOWER.getValue().equals(baseColumn) || BaseColumnEnum.AVERAGE.getValue().equals(baseColumn)) {
            getView().setVisible(false, "dataentry_rate");
        }
    }
    /**
     * Feeds MetaDataUtil.getEntityId in setRateVisible.
     */
    protected String getAppId() {
        return "npbm";
    }
    /**
     * 给动态列设置值
     */
    protected void setDynColumnVal(Object pkId) {
        // For every grid row, matches each sub-entry row to a tender list by primary key and
        // writes its rate into that tender list's dynamic cell on the parent row.
        DynamicObjectCollection dataEntry = this.getModel().getEntryEntity("dataentry");
        for (DynamicObject entryRow : dataEntry) {
            DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentry");
            for (DynamicObject subEntryRow : subEntry) {
                Object tenListPk = subEntryRow.getDynamicObject("subentry_tenlist").getPkValue();
                // Reloads the bill and rebuilds the sorted list again for each sub-entry row.
                List<DynamicObject> tenlistBills = getTenlistBill(pkId);
                for (DynamicObject tenListBill : tenlistBills) {
                    Object pkValue = tenListBill.getPkValue();
                    if (Objects.equals(tenListPk, pkValue)) {
                        BigDecimal rate = subEntryRow.getBigDecimal("subentry_rate");
                        // Uses scale 2 and rounding mode 4, which is half-up; for example 12.345
                        // gives 0.12345, stored as 0.12, and 50 gives 0.50.
                        BigDecimal newRate = rate.divide(new BigDecimal(100), 2, 4);  // 四舍五入
                        entryRow.set("dyn_" + pkValue + "rate", newRate);
                    }
                }
            }
        }
    }

    /**
     *  获取比较单 所关联的商务标数据
     * @param pkId 比较单 主键
     */
    protected List<DynamicObject> getTenlistBill(Object pkId) {
        // 比较单 对象
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(pkId, "npbm_meacostcom_rate");
        // Reads the tender lists only from the first grid row's sub-entry, so the set of columns
        // follows whatever suppliers that row lists.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("dataentry");
        List<DynamicObject> tenLists = new ArrayList<>();
        // With no grid rows the list is empty, and no dynamic columns, properties or values are
        // produced.
        if (entryEntity.size() > 0) {
            DynamicObjectCollection subEntry = entryEntity.get(0).getDynamicObjectCollection("subentry");
            for (DynamicObject subEntryRow : subEntry) {
                DynamicObject tenlist = subEntryRow.getDynamicObject("subentry_tenlist");
                tenLists.add(tenlist);
            }
        }
        // The sort gives the same column order in every caller, e.g. ids 30, 10 and 20 yield
        // columns for 10, 20 and 30.
        tenLists.sort(Comparator.comparing(tenList -> tenList.getLong("id"))); //通过id排序
        return tenLists;
    }

    // 根据参加的投标单位个数新增费率字段（费率等于报价除100）
    protected void registerFieldInfo(MainEntityType newMainType, EntityType entryType, List<DynamicObject> tenListBills) {
        // Registers one property per tender list, with the same "dyn_<pk>rate" key used by
        // createFieldParams and setDynColumnVal.
        for(int i = 0; i < tenListBills.size(); ++i) {
            DynamicObject tenListBill = (DynamicObject)tenListBills.get(i);
            Object pkValue = tenListBill.getPkValue();
            String entryFieldName = "dyn_" + pkValue +"rate";
            String entryFieldDisplayName = "rate";
            this.addDynEntryFieldToEntry(entryType, newMainType, entryFieldName, entryFieldDisplayName);
        }
    }

    // 把动态字段添加到界面模型中
    protected void addDynFieldsToConModel(Object pkId) {
        // Rebuilds the same column layout that was sent to the client and adds its runtime
        // controls to the existing grid control.
        EntryAp dynamicEntryAp = createDynamicEntryAp(pkId);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("dataentry");
        List<Control> entryFieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();
        Iterator fieldIterator = entryFieldEdits.iterator();

        while(fieldIterator.hasNext()) {
            Control entryFieldEdit = (Control)fieldIterator.next();
            Iterator childIterator;
            // Field groups are containers; their child fields and the group each receive the view
            // before the group is added to the grid.
            if (entryFieldEdit instanceof Container) {
                Container c = (Container)entryFieldEdit;
                childIterator = c.getItems().iterator();

                while(childIterator.hasNext()) {
                    Control control = (Control)childIterator.next();
                    control.setView(this.getView());
                }

                entryFieldEdit.setView(this.getView());
                entryGrid.getItems().add(c);
            } else {
                entryFieldEdit.setView(this.getView());
                entryGrid.getItems().add(entryFieldEdit);
            }
        }

    }

    // 把动态字段添加到entry实体
    protected void addDynEntryFieldToEntry(EntityType entryType, MainEntityType newMainType, String name, String displayName) {
        // Adds a decimal property to the entry type and leaves newMainType unchanged.
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(name);
        decimalProp.setDisplayName(new LocaleString(displayName));
        // Ignored by the database, so these values live only in the form model and are not saved
        // with the bill.
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        entryType.registerSimpleProperty(decimalProp);
    }

    // 创建动态字段
    protected Object buildDyncColumns(BillShowParameter billShowParameter) {
        // Merges the generated dynamic columns into the "dataentry" column list taken from the
        // form's client metadata.
        EntryAp entryAp = this.createDynamicEntryAp(billShowParameter.getPkId());
        if (null == entryAp){
            return null;
        }
        // Takes the column maps the generated entry layout produces.
        ArrayList<HashMap<String, String>> newColumns = (ArrayList<HashMap<String, String>>) entryAp.createControl().get("columns");
        MetadataService metaService= (MetadataService) ServiceFactory.getService(MetadataService.class);
        // Loads the designed client metadata of the form being opened, whose grid columns form the
        // start of the returned list.
        String metadata = metaService.loadClientFormMeta(billShowParameter.getFormId());
        JSONObject parseObj = JSON.parseObject(metadata);
        JSONArray items = (JSONArray) parseObj.get("items");
        JSONObject component = null;
        Iterator<Object> it = items.iterator();
        while (it.hasNext()) {
            JSONObject obj = (JSONObject)it.next();
            String key = obj.getString("id");
            // Walks items through contentpanelflex, contentpanel and dataflex down to the
            // "dataentry" grid, and expects the metadata to use that nesting.
            if ("contentpanelflex".equals(key)){
                JSONArray object = (JSONArray)obj.get("items");
                Iterator<Object> iterator = object.iterator();
                while (iterator.hasNext()) {
                    JSONObject next = (JSONObject)iterator.next();
                    String key1 = next.getString("id");
                    if ("contentpanel".equals(key1)){
                        JSONArray object2 = (JSONArray)next.get("items");
                        Iterator<Object> iterator2 = object2.iterator();
                        while (iterator2.hasNext()) {
                            JSONObject next2 = (JSONObject)iterator2.next();
                            String key2 = next2.getString("id");
                            if ("dataflex".equals(key2)){
                                JSONArray object3 = (JSONArray)next2.get("items");
                                Iterator<Object> iterator3 = object3.iterator();
                                while (iterator3.hasNext()) {
                                    JSONObject next3 = (JSONObject)iterator3.next();
                                    String key3 = next3.getString("id");
                                    if ("dataentry".equals(key3)){
                                        component = next3;
                                        // Leaves only the innermost loop, and the outer loops keep
                                        // scanning their remaining items.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        JSONArray columns = component.getJSONArray("columns");
        for (int i = 0; i < newColumns.size(); i++) {
            HashMap<String, String> newColumnMap = newColumns.get(i);
            // Entries at index 0 and 1 of the generated columns are not added; only those from
            // index 2 on are appended after the designed columns.
            if (i >= 2){
                JSONObject newColumnJson = (JSONObject) JSON.toJSON(newColumnMap);
                columns.add(newColumnJson);
            }
        }
        return columns;
    }

    /**
     * 创建动态列：以投标单位个数为列数生成动态列，每个动态列下有一个费率子列
     * @param pkId 比较单 主键
     * @return EntryAp
     */
    protected EntryAp createDynamicEntryAp(Object pkId) {
        // Produces one field group per sorted tender list, each holding a single rate field, and
        // is used both for client metas and runtime controls.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("dataentry");

        List<DynamicObject> tenlistBills = getTenlistBill(pkId);
        for (int i = 0; i < tenlistBills.size(); i++) {
            DynamicObject tenListBill = tenlistBills.get(i);
            Object pkValue = tenListBill.getPkValue();
            int offerRounds = tenListBill.getInt("offerrounds");  // 第几次报价
            String tenUnitName = tenListBill.getDynamicObject("tenderunit").getString("name");  // 投标单位名称
            // Headed by the tender unit name and quote round, so two rounds from one unit appear
            // as separate groups.
            EntryFieldGroupAp supplierFieldGroupAp = createFieldGroupAp(entryAp, tenUnitName, offerRounds, pkValue);  // 动态列下的子列分组
            createFieldParams(supplierFieldGroupAp, pkValue);
        }
        return entryAp;
    }

    /**
     * 创建动态列下的子列
     */
    protected void createFieldParams(EntryFieldGroupAp supplierFieldGroupAp, Object pkValue) {
        String fieldId = "rate";
        // Must match the property name from registerFieldInfo and the key written in
        // setDynColumnVal, or the column has no data behind it.
        String fieldKey = "dyn_" + pkValue + "rate";
        String fieldName = "费率";
        createDeviationRateEntryFieldAp(supplierFieldGroupAp, fieldId, fieldKey, fieldName);
    }


    /**
     * Adds a single rate field to the given supplier group.
     */
    protected void createDeviationRateEntryFieldAp(EntryFieldGroupAp supplierFieldGroupAp, String fieldId, String fieldKey, String fieldName) {
        EntryFieldAp suppDeviationRateFieldAp = createEntryFieldAp(fieldId, fieldKey, fieldName);
        supplierFieldGroupAp.getItems().add(suppDeviationRateFieldAp);
    }


    protected EntryFieldAp createEntryFieldAp(String fieldId, String fieldKey, String fieldName) {
        EntryFieldAp suppAmountFieldAp = new EntryFieldAp();
        suppAmountFieldAp.setId(fieldId);
        suppAmountFieldAp.setKey(fieldKey);
        suppAmountFieldAp.setName(new LocaleString(fieldName));
        // Width is 120 pixels per character of the caption, so "费率" with two characters gives
        // 240px.
        suppAmountFieldAp.setWidth(new LocaleString(fieldName.length() * 120 + "px"));
        suppAmountFieldAp.setTextAlign("center");
        suppAmountFieldAp.setMask("%");
        suppAmountFieldAp.setFireUpdEvt(true);
        // Locked in the new, view, submit and audit states.
        suppAmountFieldAp.setLock("new,view,submit,audit");
        DecimalField suppAmountField = new DecimalField();
        suppAmountField.setId(fieldId);
        suppAmountField.setKey(fieldKey);
        suppAmountField.setScale(2);
        // Shows values with two decimals, a percent mask and an allowed range of 0 to 100, and
        // shows zeros.
        suppAmountField.setDataScope("[0,100]");
        suppAmountField.setZeroShow(true);
        suppAmountFieldAp.setField(suppAmountField);
        return suppAmountFieldAp;
    }

    protected EntryFieldGroupAp createFieldGroupAp(EntryAp entryap, String tenUnitName, int offerRounds, Object pkValue) {
        EntryFieldGroupAp supplierFieldGroupAp = new EntryFieldGroupAp();
        // Id and key embed the tender-list primary key, which keeps them unique per tender list.
        supplierFieldGroupAp.setId("tenUnit" + pkValue);
        supplierFieldGroupAp.setKey("tenUnit" + pkValue);
        // E.g. unit name "A" with offerRounds 2 gives the caption "A第2次报价".
        supplierFieldGroupAp.setName(new LocaleString(tenUnitName + "第" + offerRounds + "次报价"));
        entryap.getItems().add(supplierFieldGroupAp);
        return supplierFieldGroupAp;
    }

    // 设置固定列
    protected void fixedColumns() {
        // Freezes the name, charge-basis and base rate columns, so they stay visible while the
        // dynamic columns scroll.
        EntryGrid grid = (EntryGrid)this.getView().getControl("dataentry");
        grid.setColumnProperty("dataentry_name", "isFixed", true);
        grid.setColumnProperty("dataentry_feebasics", "isFixed", true);  //设置收费依据为固定列
        grid.setColumnProperty("dataentry_rate", "isFixed", true);
    }
}
