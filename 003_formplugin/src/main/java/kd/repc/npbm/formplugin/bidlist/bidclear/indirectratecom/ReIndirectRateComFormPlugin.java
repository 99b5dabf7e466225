/*
 * Adds one decimal rate column per bid list bill to the dataentry tree grid, with the set of
 * columns read from the saved bill each time the form loads. loadCustomControlMetas appends the
 * generated column layout to the client form, getEntityType registers a matching in-memory decimal
 * property on a cloned entity type, and onGetControl supplies an editor for those keys. All three
 * build keys as ratefield_ plus the bid list bill id, so they must agree. beforeBindData then
 * attaches the runtime controls, copies each subentry rate into its dynamic field, expands the
 * tree, freezes the leading columns and may hide the base column rate.
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.indirectratecom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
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

public class ReIndirectRateComFormPlugin extends AbstractFormPlugin {


    /**
     * Prefix for the key of each column group; the suffix is the bid list bill id, e.g. bill 1001
     * gives rategroup_1001.
     */
    protected static final String RATEGROUP_PRE = "rategroup_";

    /**
     * Prefix shared by the entity property, the layout field and the runtime editor of each
     * dynamic rate column; bill id 1001 gives ratefield_1001, and onGetControl recognises dynamic
     * keys only by this prefix.
     */
    protected static final String RATEFIELD_PRE = "ratefield_";

    /**
     * Key of the base column group, which setRateVisible may hide and fixedColumns freezes.
     */
    protected static final String BASECOLUMNGROUP = "basecolumngroup";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {

        // Describes a change to the dataentry control whose columns are replaced by the list from
        // buildDyncColumns, that is, the stored columns plus the dynamic ones.
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "dataentry");

        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

        mapEntry.put("columns", buildDyncColumns(formShowParameter));

        e.getItems().add(mapEntry);
    }

    /**
     * Works on a clone so that registering properties leaves the original entity type unchanged;
     * the keys of getDisplayNameMap are the same bill ids used for the layout columns, so each
     * column gets a backing property.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new KDBizException(cloneNotSupportedException.getMessage());
        }

        EntityType entryType = newMainType.getAllEntities().get("dataentry");

        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();

        Map<String, String> displayNameMap = getDisplayNameMap(billShowParameter.getPkId());

        for (Map.Entry<String, String> entry : displayNameMap.entrySet()) {
            addDynEntryFieldToEntry(entryType, newMainType, entry.getKey());
        }
        // Property indexes are rebuilt after registration so the added properties can be found by
        // name.
        newMainType.createPropIndexsNoCache();

        e.setNewEntityType(newMainType);
    }


    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Dynamic rate keys have no designed control, so a FieldEdit bound to dataentry is built
        // for them; other keys keep the default lookup.
        if (key.startsWith(RATEFIELD_PRE)) {
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(key);
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey("dataentry");
            e.setControl(fieldEdit);
        }
    }

    /**
     * 功能描述：将动态列添加到分录实体类型中
     *
     * @param entryType    分录实体类型
     * @param newMainType  新的实体类型
     * @param tenListBillId
     * @Return void
     */
    protected void addDynEntryFieldToEntry(EntityType entryType, MainEntityType newMainType, String tenListBillId) {

        // The property has no database column, so its values exist only in memory; beforeBindData
        // fills them from subentry_rate.
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(RATEFIELD_PRE + tenListBillId);
        decimalProp.setDisplayName(new LocaleString("费率"));
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        entryType.registerSimpleProperty(decimalProp);
    }

    /**
     * 功能描述：构造分录的动态列
     *
     * @param formShowParameter
     * @Return java.lang.Object
     */
    protected Object buildDyncColumns(FormShowParameter formShowParameter) {
        BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;

        EntryAp entryAp = createDynamicEntryAp(billShowParameter.getPkId());
        if (entryAp == null) {
            return null;
        }

        // The columns of the generated entry, in the order the groups were added in
        // createDynamicEntryAp.
        ArrayList<HashMap<String, String>> newColumns = (ArrayList<HashMap<String, String>>) entryAp.createControl().get("columns");

        JSONObject component = getComponent(formShowParameter);
        JSONArray columns = component.getJSONArray("columns");

        // Entries at positions 0 and 1 are not appended: with five generated entries, only those
        // at indices 2, 3 and 4 are added after the stored columns.
        for (int i = 0; i < newColumns.size(); i++) {
            HashMap<String, String> newColumnMap = newColumns.get(i);
            if (i < 2) {
                continue;
            }
            JSONObject newColumnJson = (JSONObject) JSON.toJSON(newColumnMap);
            columns.add(newColumnJson);
        }
        // The stored columns array is modified in place and returned, so the designed columns come
        // first and the dynamic ones after.
        return columns;
    }

    /**
     * Reads the client layout of the form and walks items, then contentpanelflex, then
     * contentpanel, returning the first dataentry node found, or null when that path does not
     * exist.
     */
    protected JSONObject getComponent(FormShowParameter formShowParameter) {
        MetadataService service = ServiceFactory.getService(MetadataService.class);
        String metadata = service.loadClientFormMeta(formShowParameter.getFormId());
        JSONObject parseObj = JSON.parseObject(metadata);
        JSONArray items = (JSONArray) parseObj.get("items");
        // 原 dataentry
        JSONObject component = null;
        for (Iterator<Object> it = items.iterator(); it.hasNext(); ) {
            JSONObject obj = (JSONObject) it.next();
            String key = obj.getString("id");
            if ("contentpanelflex".equals(key)) {
                JSONArray object = (JSONArray) obj.get("items");
                for (Iterator<Object> iterator = object.iterator(); iterator.hasNext(); ) {
                    JSONObject next = (JSONObject) iterator.next();
                    String key1 = next.getString("id");
                    if ("contentpanel".equals(key1)) {
                        JSONArray object2 = (JSONArray) next.get("items");
                        for (Iterator<Object> iterator2 = object2.iterator(); iterator2.hasNext(); ) {
                            JSONObject next2 = (JSONObject) iterator2.next();
                            String key2 = next2.getString("id");
                            if ("dataentry".equals(key2)) {
                                component = next2;
                                return component;
                            }
                        }
                    }
                }
            }
        }
        return component;
    }


    /**
     * 功能描述：获取分录的动态列
     *
     * @param billPkId
     * @Return kd.bos.form.control.EntryAp
     */
    protected EntryAp createDynamicEntryAp(Object billPkId) {

        // Holds one field group per bid list bill, each containing a single rate field; the group
        // and field keys both end in the bill id.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("dataentry");

        String tenListBillId = "";
        String displayName = "";

        // Iteration follows the LinkedHashMap order, so groups appear in the order the subentry
        // rows were read.
        Map<String, String> displayNameMap = getDisplayNameMap(billPkId);
        for (Map.Entry<String, String> entry : displayNameMap.entrySet()) {
            tenListBillId = entry.getKey();
            displayName = entry.getValue();
            EntryFieldGroupAp tenRoundGroupAp = createTenRoundGroupAp(entryAp, tenListBillId, displayName);
            // 构建费率
            createRateEntryFieldAp(tenRoundGroupAp, tenListBillId);
        }
        return entryAp;
    }

    /**
     * Maps bid list bill id to a header label made of the tender unit name followed by the
     * quotation round label from getEntryFieldGroupName. Only the first dataentry row that has
     * subentry rows is read, because the loop breaks after it; rows with an empty subentry are
     * skipped. If no row has subentries the map is empty and no dynamic columns are built. A
     * repeated bill id keeps its first position and takes the last label.
     */
    protected Map<String, String> getDisplayNameMap(Object billPkId) {
        Map<String, String> displayNameMap = new LinkedHashMap<>();
        DynamicObject indirectRateCom = BusinessDataServiceHelper.loadSingle(billPkId
                , MetaDataUtil.getEntityId("rebm", "indirectratecom"), String.join(",",
                        "dataentry", "dataentry_datasource",
                        "subentry", "subentry_tenlistbill", "subentry_rate"));

        DynamicObjectCollection dataEntryColl = indirectRateCom.getDynamicObjectCollection("dataentry");

        for (DynamicObject dataEntryRow : dataEntryColl) {
            DynamicObjectCollection subEntryColl = dataEntryRow.getDynamicObjectCollection("subentry");
            if (subEntryColl.size() <= 0) {
                continue;
            }
            for (DynamicObject subEntryRow : subEntryColl) {
                DynamicObject tenListBill = subEntryRow.getDynamicObject("subentry_tenlistbill");
                String tenderUnitName = tenListBill.getDynamicObject("tenderunit").getString("name");
                int offerrounds = tenListBill.getInt("offerrounds");
                displayNameMap.put(tenListBill.getPkValue().toString(),
                        tenderUnitName + getEntryFieldGroupName(offerrounds));
            }
            break;
        }
        return displayNameMap;
    }

    /**
     * 功能描述：构造费率分录字段
     *
     * @param tenRoundGroupAp
     * @param tenListBillId     投标清单ID
     * @Return void
     */
    protected void createRateEntryFieldAp(EntryFieldGroupAp tenRoundGroupAp, String tenListBillId) {

        // Id and key are the same value, e.g. ratefield_1001, matching the property name
        // registered in addDynEntryFieldToEntry and the key handled by onGetControl.
        String fieldId = RATEFIELD_PRE + tenListBillId;
        String fieldKey = RATEFIELD_PRE + tenListBillId;
        String fieldName = "费率";

        tenRoundGroupAp.getItems().add(createEntryFieldAp(fieldId, fieldKey, fieldName));
    }

    /**
     * 功能描述：构造动态列字段
     *
     * @param fieldId
     * @param fieldKey
     * @param fieldName
     * @Return kd.bos.metadata.form.control.EntryFieldAp
     */
    protected EntryFieldAp createEntryFieldAp(String fieldId, String fieldKey, String fieldName) {

        EntryFieldAp suppAmountFieldAp = new EntryFieldAp();
        suppAmountFieldAp.setId(fieldId);
        suppAmountFieldAp.setKey(fieldKey);
        suppAmountFieldAp.setName(new LocaleString(fieldName));
        // Width scales with the caption length: the two-character caption gives 2 * 25 = 50px.
        suppAmountFieldAp.setWidth(new LocaleString(fieldName.length() * 25 + "px"));
        suppAmountFieldAp.setTextAlign("center");
        suppAmountFieldAp.setMask("%");
        // The column is locked in the new, view, submit and audit states.
        suppAmountFieldAp.setLock("new,view,submit,audit");
        suppAmountFieldAp.setNoDisplayScaleZero(true);

        DecimalField suppAmountField = new DecimalField();
        suppAmountField.setId(fieldId);
        suppAmountField.setKey(fieldKey);
        // Two decimal places; zero is not displayed and null is allowed, so a row with no rate for
        // a bill shows an empty cell.
        suppAmountField.setScale(2);
        suppAmountField.setZeroShow(false);
        suppAmountField.setEnableNull(true);
        suppAmountFieldAp.setField(suppAmountField);

        return suppAmountFieldAp;
    }

    /**
     * 功能描述：构造投标清单的分录组
     *
     * @param entryAp
     * @param tenListBillId
     * @param displayName
     * @Return kd.bos.metadata.form.control.EntryFieldGroupAp
     */
    protected EntryFieldGroupAp createTenRoundGroupAp(EntryAp entryAp, String tenListBillId, String displayName) {

        EntryFieldGroupAp entryFieldGroupAp = new EntryFieldGroupAp();
        entryFieldGroupAp.setId(RATEGROUP_PRE + tenListBillId);
        entryFieldGroupAp.setKey(RATEGROUP_PRE + tenListBillId);
        entryFieldGroupAp.setName(new LocaleString(displayName));
        // Group width is 120px per character of the label, e.g. a 10-character label gives 1200px.
        entryFieldGroupAp.setWidth(new LocaleString(displayName.length() * 120 + "px"));

        entryAp.getItems().add(entryFieldGroupAp);

        return entryFieldGroupAp;
    }

    /**
     * Wraps the offer round number in the quotation round label, e.g. round 2 gives 第2次报价.
     */
    protected LocaleString getEntryFieldGroupName(int index) {
        return new LocaleString("第" + index + "次报价");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {

        // 构建分录动态列
        EntryAp dynamicEntryAp = createDynamicEntryAp(getModel().getDataEntity().getPkValue());
        // Rebuilds the same dynamic layout as loadCustomControlMetas and attaches its runtime
        // controls to the grid, so the view can handle the dynamic fields during binding.
        EntryGrid entryGrid = getView().getControl("dataentry");
        List<Control> entryFieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control entryFieldEdit : entryFieldEdits) {
            // Field groups are containers: each inner field and the group itself receive the view
            // before the group is added, while plain controls are added directly.
            if (entryFieldEdit instanceof Container) {
                Container c = (Container) entryFieldEdit;
                for (Control control : (c.getItems())) {
                    control.setView(this.getView());
                }
                entryFieldEdit.setView(this.getView());
                entryGrid.getItems().add(c);
            } else {
                entryFieldEdit.setView(this.getView());
                entryGrid.getItems().add(entryFieldEdit);
            }
        }
        // 将报价费率加载给分录动态列
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dataEntryColl = dataEntity.getDynamicObjectCollection("dataentry");
        BigDecimal rate = null;
        DynamicObject tenListBill = null;
        DynamicObjectCollection subEntryColl = null;
        String tenListBillId = null;
        Set<String> tenListBillIdSet = new HashSet<>();
        // Collects each row index from 0 to n-1 so every top-level tree node is expanded below.
        List<Integer> rowIndexList = new ArrayList<>(dataEntryColl.size());
        int index = 0;
        for (DynamicObject dataEntryRow : dataEntryColl) {
            rowIndexList.add(index++);
            subEntryColl = dataEntryRow.getDynamicObjectCollection("subentry");
            for (DynamicObject subEntryRow : subEntryColl) {
                tenListBill = subEntryRow.getDynamicObject("subentry_tenlistbill");
                rate = subEntryRow.getBigDecimal("subentry_rate");
                tenListBillId = tenListBill.getPkValue().toString();
                // Each subentry rate goes into the dynamic field of its bill, e.g. a subentry for
                // bill 1001 with rate 3.5 sets ratefield_1001 to 3.5 on its row.
                dataEntryRow.set(RATEFIELD_PRE + tenListBillId, rate);
                tenListBillIdSet.add(tenListBillId);
            }
        }
        // Runs after the first loop because the set of bill ids is complete only then; rows whose
        // data source is setentryrow have every dynamic rate cleared to null, including ids
        // collected from other rows.
        for (DynamicObject dataEntryRow : dataEntryColl) {
            if (StringUtils.equals("setentryrow", dataEntryRow.getString("dataentry_datasource"))) {
                for (String tenListBillIdStr : tenListBillIdSet) {
                    dataEntryRow.set(RATEFIELD_PRE + tenListBillIdStr, null);
                }
            }
        }

        // 设置树节点展开
        TreeEntryGrid treeEntryGrid = getView().getControl("dataentry");
        treeEntryGrid.expand(rowIndexList.stream().mapToInt(Integer::valueOf).toArray());
        // 动态列冻结
        fixedColumns();

        // Rate visibility depends on the bid clear setting referenced by this bill.
        long bidClearSettingId = dataEntity.getLong("bidclearsettingid");
        setRateVisible(bidClearSettingId);
        super.beforeBindData(e);
    }

    /**
     * 基准列为最低、次低或平均时隐藏基准列费率
     *
     * @param bidclearsettingId
     */
    protected void setRateVisible(long bidclearsettingId) {
        DynamicObject bidClearSetting = QueryServiceHelper.queryOne(
                MetaDataUtil.getEntityId(getAppId(), "bidclearsetting"), "basecolumn",
                new QFilter[]{new QFilter("id", "=", bidclearsettingId)});

        // Only basecolumn is queried; any value other than the three listed options leaves both
        // keys visible as designed.
        String baseColumn = bidClearSetting.getString("basecolumn");
        if (BaseColumnEnum.LOWEST.getValue().equals(baseColumn)
                || BaseColumnEnum.LOWER.getValue().equals(baseColumn)
                || BaseColumnEnum.AVERAGE.getValue().equals(baseColumn)) {
            getView().setVisible(false, new String[]{"dataentry_basecolrate", BASECOLUMNGROUP});
        }
    }

    /**
     * Application id used to resolve the bid clear setting entity in setRateVisible; subclasses
     * may override it.
     */
    protected String getAppId() {
        return "rebm";
    }

    /**
     * 功能描述：冻结列
     *
     * @Return void
     */
    protected void fixedColumns() {
        // Freezes four columns by key so they stay in place while the dynamic rate columns scroll
        // horizontally.
        EntryGrid entryGrid = getView().getControl("dataentry");
        entryGrid.setColumnProperty("dataentry_name", "isFixed", true);
        entryGrid.setColumnProperty("dataentry_feebasics", "isFixed", true);
        entryGrid.setColumnProperty("dataentry_basecolrate", "isFixed", true);
        entryGrid.setColumnProperty(BASECOLUMNGROUP, "isFixed", true);
    }

}
