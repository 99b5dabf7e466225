/*
 * Builds a unit price comparison grid with columns made at runtime: one group per tender list,
 * taken from the first row of the compared bill's entry. Each group holds an amount, a deviation
 * value and a deviation rate field, keyed "dyn_" + tender list id + suffix. The same sorted
 * tender-list query feeds three stages that must agree on those keys. loadCustomControlMetas sends
 * the extra columns to the client, getEntityType registers matching non-persisted decimal
 * properties on a cloned entity type, and beforeBindData attaches the runtime controls, copies
 * sub-entry values into them and adjusts the grid. Six labels expand or collapse the tree grid by
 * level.
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.unitpricecompare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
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
import kd.repc.npbm.formplugin.bidlist.bidclear.detailcom.ReDetailCompareTempFormPlugin;

/**
 * @description 单价对比
 */
public class ReBidUnitPriceCompareFormPlugin extends ReDetailCompareTempFormPlugin implements ClickListener {

    /**
     * Prefix of the expand label keys; setLevelLabelVisible appends a number word to it, so
     * "expandlevel" + "three" names the label for level 3.
     */
    protected static final String EXPANDLEVEL = "expandlevel";
    /**
     * Head-setting tag that must be present for the work content column to stay visible.
     */
    protected static final String WORKCONTENT = "workcontent";
    /**
     * Head-setting tag that must be present for the calculation rules column to stay visible.
     */
    protected static final String CALCRULES = "calcrules";

    /**
     * Subscribes this plugin to the six expand labels, so their clicks reach click(); a label key
     * missing from the form would make the lookup return nothing and the call fail.
     */
    @Override
    public void registerListener(EventObject e) {
        Label expandone = this.getView().getControl("expandlevelone");
        expandone.addClickListener(this);
        Label expandtwo = this.getView().getControl("expandleveltwo");
        expandtwo.addClickListener(this);
        Label expandthree = this.getView().getControl("expandlevelthree");
        expandthree.addClickListener(this);
        Label expandfour = this.getView().getControl("expandlevelfour");
        expandfour.addClickListener(this);
        Label expandfive = this.getView().getControl("expandlevelfive");
        expandfive.addClickListener(this);
        Label expandall = this.getView().getControl("expandlevelall");
        expandall.addClickListener(this);
    }

    /**
     * Adds a custom metadata item for "dataentry" whose columns are the form's designed columns
     * plus the per-tender-list columns, so the client can render fields that do not exist in the
     * designed form.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        Map<String, Object> mapEntry = new HashMap<>(16);
        mapEntry.put("id", "dataentry");
        // The event source is cast to BillShowParameter because its pk is needed to find the
        // tender lists that decide which columns exist.
        BillShowParameter billShowParameter = (BillShowParameter)e.getSource();
        mapEntry.put("columns",this.buildDyncColumns(billShowParameter));
        e.getItems().add(mapEntry);
    }

    /**
     * Supplies the runtime entity type with one decimal property per dynamic column, so values set
     * under "dyn_" keys have a property to hold them.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The original type is cloned and only the clone gets the extra properties; a clone
            // failure is rethrown as a business exception.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new KDBizException(cloneNotSupportedException.getMessage());
        }
        EntityType entryType = (EntityType)newMainType.getAllEntities().get("dataentry");
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        List<DynamicObject> tenListBills = this.getTenlistBill(billShowParameter.getPkId());
        this.registerFieldInfo(newMainType, entryType, tenListBills);
        // Property indexes are rebuilt after registration so lookups by the new "dyn_" names
        // resolve on the new type.
        newMainType.createPropIndexsNoCache();
        e.setNewEntityType(newMainType);
    }

    /**
     * Controls whose key starts with "dyn_" have no designed control, so an editor bound to the
     * "dataentry" entry is created for them; other keys keep what the parent supplied.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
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
     * The order matters: the runtime controls are attached before values are written into the
     * "dyn_" fields, fixing and hiding only touch designed columns, and the parent's binding runs
     * last so it sees the filled rows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        addDynFieldsToConModel(billShowParameter.getPkId());
        this.setDynColumnVal(billShowParameter.getPkId());
        this.fixedColumns();
        List<DynamicObject> tenlistBill = getTenlistBill(billShowParameter.getPkId());
        setFieldsVisible(tenlistBill);
        setLevelLabelVisible(); // 设置按钮可见性

        super.beforeBindData(e);
    }

    /**
     * @description 处理树形按钮
     */
    protected void setLevelLabelVisible() {
        // Reads the entry rows to find the deepest tree level present.
        DynamicObjectCollection dataEntry = this.getModel().getEntryEntity("dataentry");
        Integer maxLevel = getMaxLevel(dataEntry);

        // Labels for levels above the deepest row level are hidden; with a maximum level of 3,
        // "expandlevelfour" and "expandlevelfive" are hidden. Because getMaxLevel is never below
        // 0, the pass for 0 never hides anything.
        for(int i = 0; i <= 5; i++) {
            if(i > maxLevel) {
                this.getView().setVisible(false, new String[]{EXPANDLEVEL + caseNumToWord(i)});
            }
            // This runs on every pass of the loop, so the expand-all label ends up hidden whatever
            // the row levels are.
            this.getView().setVisible(false, new String[]{"expandlevelall"});
        }
    }

    @Override
    protected void updateDataEntryCellColor(String[] propertyNames) {
        DynamicObjectCollection tree_dataEntry = this.getModel().getEntryEntity("dataentry");
        List<String> propertyList = new ArrayList<String>();
        String name = "";

        DataEntityPropertyCollection properties = null;
        // Properties are read from the first row's type; with no rows the list stays empty and the
        // parent gets an empty array.
        if(!tree_dataEntry.isEmpty()) {
            properties = tree_dataEntry.get(0).getDataEntityType().getProperties();
            for(IDataEntityProperty iDataEntityProperty : properties) {
                name = iDataEntityProperty.getName();
                if(name.endsWith("devirate")) {
                    propertyList.add(name);
                }
            }
        }

        super.updateDataEntryCellColor(propertyList.toArray(new String[0]));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        int level = 0;
        // The grid is cast to TreeEntryGrid because expand and collapse by row index are needed.
        TreeEntryGrid dataTreeEntry = (TreeEntryGrid)this.getView().getControl("dataentry");
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch(key) {
            case "expandlevelone":
                level = 1;
                expandSelectLevel(level, dataTreeEntry);
                break;
            case "expandleveltwo":
                level = 2;
                expandSelectLevel(level, dataTreeEntry);
                break;
            case "expandlevelthree":
                level = 3;
                expandSelectLevel(level, dataTreeEntry);
                break;
            case "expandlevelfour":
                level = 4;
                expandSelectLevel(level, dataTreeEntry);
                break;
            case "expandlevelfive":
                level = 5;
                expandSelectLevel(level, dataTreeEntry);
                break;
            case "expandlevelall":
                expandSelectAll(dataTreeEntry);
                break;
        }
    }

    /**
     * 为动态字段赋值
     */
    protected void setDynColumnVal(Object pkId) {
        // 获得分录
        DynamicObjectCollection dataEntry = this.getModel().getEntryEntity("dataentry");
        // Copies each sub-entry row's figures into the dynamic columns of its parent row.
        List<DynamicObject> tenlistBills = getTenlistBill(pkId);
        for(DynamicObject entryRow : dataEntry) {
            DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentry");
            for(DynamicObject subEntryRow : subEntry) {
                for(DynamicObject tenListBill : tenlistBills) {
                    Object pkValue = tenListBill.getPkValue();
                    // A sub-entry row is matched to a tender list by primary key, and its amount,
                    // deviation and rate are stored under that list's "dyn_" keys; the rate comes
                    // from "subentry_rate" but is stored under the "devirate" suffix.
                    Object subEntryRowListId = subEntryRow.getDynamicObject("subentry_tenlist").getPkValue();
                    if(Objects.equals(pkValue, subEntryRowListId)) {
                        entryRow.set("dyn_" + pkValue + "amount", subEntryRow.getBigDecimal("subentry_amount"));
                        entryRow.set("dyn_" + pkValue + "devivalue", subEntryRow.getBigDecimal("subentry_devivalue"));
                        entryRow.set("dyn_" + pkValue + "devirate", subEntryRow.getBigDecimal("subentry_rate"));
                    }
                }
            }
        }
    }

    /**
     * Freezes the descriptive columns so they stay in place while the wide set of per-tender-list
     * columns scrolls horizontally.
     */
    protected void fixedColumns() {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("dataentry");
        entryGrid.setColumnProperty("dataentry_number", "isFixed", true);
        entryGrid.setColumnProperty("dataentry_name", "isFixed", true);
        entryGrid.setColumnProperty("dataentry_profeatures", "isFixed", true);
        entryGrid.setColumnProperty("dataentry_workcontent", "isFixed", true);
        entryGrid.setColumnProperty("dataentry_unit", "isFixed", true);
        entryGrid.setColumnProperty("dataentry_calcrules", "isFixed", true);
        entryGrid.setColumnProperty("dataentry_totalquantity", "isFixed", true);
        entryGrid.setColumnProperty("dataentry_pricename", "isFixed", true);
        entryGrid.setColumnProperty("entrystandardgroup", "isFixed", true);
    }

    /**
     * 获取参与比较的投标列表
     */
    protected List<DynamicObject> getTenlistBill(Object pkId) {
        // Loads the saved comparison bill again by pk; beforeBindData, getEntityType and
        // buildDyncColumns each run this query.
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(pkId, "npbm_unitpricecompare");
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("dataentry");
        List<DynamicObject> tenLists = new ArrayList<DynamicObject>();
        // Tender lists are read only from the first entry row's sub-entry, so that row's set of
        // lists is taken to stand for every row; an empty entry gives an empty list and no dynamic
        // columns.
        if(entryEntity.size() > 0) {
            DynamicObjectCollection subEntry = entryEntity.get(0).getDynamicObjectCollection("subentry");
            for(DynamicObject subEntryRow : subEntry) {
                DynamicObject tenlist = subEntryRow.getDynamicObject("subentry_tenlist");
                tenLists.add(tenlist);
            }
        }
        // Sorting by id ascending gives the same column order in each call, so the client columns,
        // registered properties and runtime controls line up; for ids 30, 12 and 25 the order is
        // 12, 25, 30.
        tenLists.sort(Comparator.comparing(tenList -> tenList.getLong("id")));
        return tenLists;
    }

    /**
     * 注册投标供应商列聚合信息
     */
    protected void registerFieldInfo(MainEntityType newMainType, EntityType entryType, List<DynamicObject> tenListBills) {
        // Registers three properties per tender list; their names must match the keys built in
        // createFieldParams and written in setDynColumnVal.
        for(int i = 0; i < tenListBills.size(); i++) {
            DynamicObject tenListBill = tenListBills.get(i);
            Object pkValue = tenListBill.getPkValue();

            String entryFieldName = "dyn_" + pkValue + "amount";
            String entryFieldDisplayName = "amount";
            addDynEntryFieldToEntry(entryType, newMainType, entryFieldName, entryFieldDisplayName);

            entryFieldName = "dyn_" + pkValue + "devivalue";
            entryFieldDisplayName = "devivalue";
            addDynEntryFieldToEntry(entryType, newMainType, entryFieldName, entryFieldDisplayName);

            entryFieldName = "dyn_" + pkValue + "devirate";
            entryFieldDisplayName = "devirate";
            addDynEntryFieldToEntry(entryType, newMainType, entryFieldName, entryFieldDisplayName);
        }
    }

    /**
     * Turns the dynamic layout into runtime controls and adds them to the grid's items, so the
     * server-side grid knows the "dyn_" columns before data is bound.
     */
    protected void addDynFieldsToConModel(Object pkId) {
        EntryAp dynamicEntryAp = this.createDynamicEntryAp(pkId);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("dataentry");
        // The top-level items are the per-tender-list groups; each group and its child field
        // controls get the view before being added, since controls built here have none.
        List<Control> entryFieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();
        for(Control entryFieldEdit : entryFieldEdits) {
            if(entryFieldEdit instanceof Container) {
                Container c = (Container)entryFieldEdit;
                for(Control control : c.getItems()) {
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

    /**
     * 注册分录金额、偏差、偏差率字段
     */
    protected void addDynEntryFieldToEntry(EntityType entryType, MainEntityType newMainType, String name, String displayName) {
        // The property has dbIgnore set, so the dynamic values are computed for display and not
        // stored with the bill.
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(name);
        decimalProp.setDisplayName(new LocaleString(displayName));
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        entryType.registerSimpleProperty(decimalProp);
    }

    /**
     * Builds the column metadata sent to the client: the designed "dataentry" columns from the
     * form's client metadata, followed by the columns of the dynamic layout.
     */
    protected Object buildDyncColumns(BillShowParameter billShowParameter) {
        EntryAp entryAp = this.createDynamicEntryAp(billShowParameter.getPkId());
        if(entryAp == null) {
            return null;
        } else {
            // Column descriptions produced by the dynamic layout, in tender-list order.
            ArrayList<HashMap<String, String>> newColumns = (ArrayList)entryAp.createControl().get("columns");
            MetadataService metaService = (MetadataService)ServiceFactory.getService(MetadataService.class);
            String metadata = metaService.loadClientFormMeta(billShowParameter.getFormId());

            // The designed grid is found by walking the client metadata path contentpanelflex,
            // contentpanel, dataflex, dataentry by item id.
            JSONObject parseObj = JSON.parseObject(metadata);
            JSONArray items = (JSONArray)parseObj.get("items");
            JSONObject component = null;
            Iterator<Object> it = items.iterator();
            while(it.hasNext()) {
                JSONObject obj = (JSONObject)it.next();
                String key = obj.getString("id");
                if("contentpanelflex".equals(key)) {
                    JSONArray object = (JSONArray)obj.get("items");
                    Iterator<Object> iterator = object.iterator();
                    while(iterator.hasNext()) {
                        JSONObject next = (JSONObject)iterator.next();
                        String key1 = next.getString("id");
                        if("contentpanel".equals(key1)) {
                            JSONArray object2 = (JSONArray)next.get("items");
                            Iterator<Object> iterator2 = object2.iterator();
                            while(iterator2.hasNext()) {
                                JSONObject next2 = (JSONObject)iterator2.next();
                                String key2 = next2.getString("id");
                                if("dataflex".equals(key2)) {
                                    JSONArray object3 = (JSONArray)next2.get("items");
                                    Iterator<Object> iterator3 = object3.iterator();
                                    while(iterator3.hasNext()) {
                                        JSONObject next3 = (JSONObject)iterator3.next();
                                        String key3 = next3.getString("id");
                                        if("dataentry".equals(key3)) {
                                            component = next3;
                                            // This break leaves only the innermost loop; the outer
                                            // loops keep scanning, and a later match would replace
                                            // the component.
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
            // Only entries from index 2 on are appended after the designed columns, so the first
            // two entries of the dynamic layout's column list are left out.
            for(int i = 0; i < newColumns.size(); i++) {
                HashMap<String, String> newColumnMap = (HashMap)newColumns.get(i);
                if(i >= 2) {
                    JSONObject newColumnJson = (JSONObject)JSON.toJSON(newColumnMap);
                    columns.add(newColumnJson);
                }
            }

            // The designed column array, now extended, becomes the "columns" value of the custom
            // item added in loadCustomControlMetas.
            return columns;
        }
    }

    /**
     * 构建动态列表
     */
    protected EntryAp createDynamicEntryAp(Object pkId) {
        // The layout keeps the key "dataentry" so its controls and columns attach to the existing
        // grid.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("dataentry");
        List<DynamicObject> tenlistBills = getTenlistBill(pkId);
        // Each tender list becomes one column group titled with its tender unit's name and offer
        // round, filled with the amount, deviation and rate fields.
        for(int i = 0; i < tenlistBills.size(); i++) {
            DynamicObject tenListBill = tenlistBills.get(i);
            Object pkValue = tenListBill.getPkValue();
            int offerRounds = tenListBill.getInt("offerrounds");
            // The tender unit reference must be present on each tender list, since its name is
            // read for the group title.
            String tenUnitName = tenListBill.getDynamicObject("tenderunit").getString("name");
            EntryFieldGroupAp supplierFieldGroupAp = this.createFieldGroupAp(entryAp, tenUnitName, offerRounds, pkValue);
            createFieldParams(supplierFieldGroupAp, pkValue);
        }

        return entryAp;
    }

    /**
     * The field ids repeat in every group while the keys carry the tender list pk, so only the
     * keys tell the groups' columns apart.
     */
    protected void createFieldParams(EntryFieldGroupAp supplierFieldGroupAp, Object pkValue) {
        String fieldId = "";
        String fieldKey = "";
        String fieldName = "";

        fieldId = "amount";
        fieldKey = "dyn_" + pkValue + "amount";
        fieldName = "金额";
        createAmountEntryFieldAp(supplierFieldGroupAp, fieldId, fieldKey, fieldName);

        // 实际偏差金额
        fieldId = "devivalue";
        fieldKey = "dyn_" + pkValue + "devivalue";
        fieldName = "偏差值";
        createDeviationEntryFieldAp(supplierFieldGroupAp, fieldId, fieldKey, fieldName);

        fieldId = "devirate";
        fieldKey = "dyn_" + pkValue + "devirate";
        fieldName = "偏差率(%)";
        createDeviationRateEntryFieldAp(supplierFieldGroupAp, fieldId, fieldKey, fieldName);

    }

    /**
     * 实际偏差率
     */
    protected void createDeviationRateEntryFieldAp(EntryFieldGroupAp supplierFieldGroupAp, String fieldId, String fieldKey, String fieldName) {
        // Only the rate column gets a "%" mask; the amount and deviation columns pass null and
        // keep no mask.
        EntryFieldAp suppDeviationRateFieldAp = createEntryFieldAp(fieldId, fieldKey, fieldName, "%");
        supplierFieldGroupAp.getItems().add(suppDeviationRateFieldAp);
    }

    /**
     * 实际偏差值
     */
    protected void createDeviationEntryFieldAp(EntryFieldGroupAp supplierFieldGroupAp, String fieldId, String fieldKey, String fieldName) {
        // The deviation column, made like the amount column with no mask.
        EntryFieldAp suppDeviationFieldAp = createEntryFieldAp(fieldId, fieldKey, fieldName, null);
        supplierFieldGroupAp.getItems().add(suppDeviationFieldAp);
    }

    /**
     * 合价字段
     */
    protected void createAmountEntryFieldAp(EntryFieldGroupAp supplierFieldGroupAp, String fieldId, String fieldKey, String fieldName) {
        // The amount column, with no mask.
        EntryFieldAp suppAmountFieldAp = createEntryFieldAp(fieldId, fieldKey, fieldName, null);
        supplierFieldGroupAp.getItems().add(suppAmountFieldAp);
    }

    /**
     * 创建动态显示字段EntryFieldAp
     */
    protected EntryFieldAp createEntryFieldAp(String fieldId, String fieldKey, String fieldName, String mask) {
        // Builds the display field and its decimal field with the same id and key, so the column
        // binds to the "dyn_" property registered in getEntityType.
        EntryFieldAp suppAmountFieldAp = new EntryFieldAp();
        suppAmountFieldAp.setId(fieldId);
        suppAmountFieldAp.setKey(fieldKey);
        suppAmountFieldAp.setName(new LocaleString(fieldName));
        // Width is 25 px per character of the caption: "金额" gives 50px, "偏差值" 75px and "偏差率(%)"
        // 150px.
        suppAmountFieldAp.setWidth(new LocaleString(fieldName.length() * 25 + "px"));
        suppAmountFieldAp.setTextAlign("center");
        // Update events are fired for changes to this field.
        suppAmountFieldAp.setFireUpdEvt(true);

        // The field is locked in the new, view, submit and audit states, so the values can only be
        // shown, not edited.
        String lock = String.join(",", "new", "view", "submit", "audit");
        suppAmountFieldAp.setLock(lock);
        if(mask != null) {
            suppAmountFieldAp.setMask(mask);
        }

        // 数据字段对象
        DecimalField suppAmountField = new DecimalField();
        // The data field takes the same id and key as its display field.
        suppAmountField.setId(fieldId);
        suppAmountField.setKey(fieldKey);
        // Two decimal places, with no data scope: amounts, deviations and rates may be above 100
        // or negative.
        suppAmountField.setScale(2);
        // 设置最大区间
        suppAmountField.setZeroShow(true);

        // 将数据字段放入EntryFieldAp
        suppAmountFieldAp.setField(suppAmountField);

        return suppAmountFieldAp;
    }

    /**
     * The group id and key are "tenUnit" + pk, so each tender list's group is distinct; the i
     * argument is the offer round and goes into the caption, e.g. unit name + "第2次报价".
     */
    protected EntryFieldGroupAp createFieldGroupAp(EntryAp entryAp, String tenUnitName, int i, Object pkValue) {
        EntryFieldGroupAp supplierFieldGroupAp = new EntryFieldGroupAp();
        supplierFieldGroupAp.setId("tenUnit" + pkValue);
        supplierFieldGroupAp.setKey("tenUnit" + pkValue);
        supplierFieldGroupAp.setName(new LocaleString(tenUnitName + "第" + i + "次报价"));
        entryAp.getItems().add(supplierFieldGroupAp);
        return supplierFieldGroupAp;
    }

    /**
     * 设置字段可见性
     */
    protected void setFieldsVisible(List<DynamicObject> tenListBill) {
        // Collects the field tags enabled in the tender list's head settings; setVisible only
        // checks this set for the work content and calculation rules tags.
        Set<String> headNameList = new HashSet<String>();

        // Visibility is decided only by the first tender list's settings; with no tender list no
        // tag is present.
        if(tenListBill.isEmpty()) {
            setVisible(headNameList);
            return;
        }
        DynamicObject tenlistbill = tenListBill.get(0);
        Object tenListPk = tenlistbill.getPkValue();
        String selectFields = String.join(",", "setentry", "setentry_tabtype", "setentry_headsetting");
        // Only the setting entry, its tab type and its head settings are loaded for this tender
        // list.
        DynamicObject tenList = BusinessDataServiceHelper.loadSingle("relis_tenlistbill", selectFields, new QFilter[]{new QFilter("id", "=", tenListPk)});

        DynamicObjectCollection setEntry = tenList.getDynamicObjectCollection("setentry");
        for(DynamicObject setEntryRow : setEntry) {
            String tabtype = setEntryRow.getString("setentry_tabtype");
            // Only setting rows of tab type "C" add tags.
            if("C".equals(tabtype)) {
                DynamicObjectCollection headSettings = setEntryRow.getDynamicObjectCollection("setentry_headsetting");
                for(DynamicObject headSetting : headSettings) {
                    // Each head setting row links to base data whose "fieldtag" names a column
                    // tag.
                    DynamicObject headsetting = (DynamicObject)headSetting.get("fbasedataid");
                    headNameList.add(headsetting.getString("fieldtag"));
                }
            }
        }
        setVisible(headNameList);
    }

    /**
     * The two optional columns are hidden unless their tag was collected; other columns are never
     * hidden here.
     */
    protected void setVisible(Set<String> headNameList) {
        if(!headNameList.contains(WORKCONTENT)) {
            this.getView().setVisible(false, new String[]{"dataentry_workcontent"});
        }

        if(!headNameList.contains(CALCRULES)) {
            this.getView().setVisible(false, new String[]{"dataentry_calcrules"});
        }
    }

    /**
     * Builds the row indexes of every row at tree level 1 and expands them.
     */
    protected void expandSelectAll(TreeEntryGrid dataTreeEntry) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        List<Integer> expandRowIndexs = new ArrayList<>();
        DynamicObjectCollection dataEntry = dataEntity.getDynamicObjectCollection("dataentry");

        for(DynamicObject dataEntryRow : dataEntry) {
            // The grid index is zero-based while "seq" starts at 1, so a row with seq 4 is index
            // 3.
            int rowIndex = dataEntryRow.getInt("seq") - 1;
            int rowLevel = dataEntryRow.getInt("dataentry_level");
            if(rowLevel == 1) {
                expandRowIndexs.add(rowIndex);
            }
        }

        int[] array = expandRowIndexs.stream().mapToInt((i) -> i).toArray();
        dataTreeEntry.expand(array);
    }

    /**
     * Rows at or above the chosen depth are expanded and deeper rows are collapsed; for level 2,
     * rows at levels 1 and 2 expand and rows at level 3 or deeper collapse.
     */
    protected void expandSelectLevel(int level, TreeEntryGrid dataTreeEntry) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        List<Integer> expandRowIndexs = new ArrayList<>();
        List<Integer> collapseRowIndexs = new ArrayList<>();
        DynamicObjectCollection dataEntry = dataEntity.getDynamicObjectCollection("dataentry");

        for(DynamicObject dataEntryRow : dataEntry) {
            int rowLevel = dataEntryRow.getInt("dataentry_level");
            int rowIndex = dataEntryRow.getInt("seq") - 1;
            if(level >= rowLevel) {
                expandRowIndexs.add(rowIndex);
            } else if(level <= (rowLevel - 1)) {
                collapseRowIndexs.add(rowIndex);
            }
        }

        int[] expandRows = expandRowIndexs.stream().mapToInt((i) -> i).toArray();
        dataTreeEntry.expand(expandRows);

        int[] collapseRows = collapseRowIndexs.stream().mapToInt((i) -> i).toArray();
        // Collapse is called only when some row is deeper than the chosen level, while expand is
        // called even with an empty array.
        if(collapseRows.length > 0) {
            dataTreeEntry.collapse(collapseRows);
        }
    }

    /**
     * Gathers the distinct row levels and returns the largest; an empty entry gives 0.
     */
    protected Integer getMaxLevel(DynamicObjectCollection dataEntry) {
        Set<Integer> levelList = new HashSet<>();
        for(DynamicObject dataEntryRow : dataEntry) {
            int level = dataEntryRow.getInt("dataentry_level");
            levelList.add(level);
        }
        return compareLevel(levelList);
    }

    /**
     * Returns the largest level, starting from 0, so negative levels never raise the result; for
     * {1, 3, 2} the result is 3.
     */
    protected Integer compareLevel(Set<Integer> levelList) {
        int rander = 0;

        for(Integer level : levelList) {
            rander = level.compareTo(rander) > 0 ? level : rander;
        }

        return rander;
    }

    /**
     * Maps 1 to 5 to the word used in the expand label keys; any other number returns the initial
     * empty string.
     */
    protected String caseNumToWord(int number) {
        String numWord = "";
        switch(number) {
            case 1:
                numWord = "one";
                break;
            case 2:
                numWord = "two";
                break;
            case 3:
                numWord = "three";
                break;
            case 4:
                numWord = "four";
                break;
            case 5:
                numWord = "five";
                break;
        }

        return numWord;
    }

}
