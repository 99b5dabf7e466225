/*
 * Shows a bid-return bill whose history grid gets one column group per quotation round, and lets
 * the user rerank the final-result grid. The round count comes from getMaxRoundFromDB and drives
 * three places. getEntityType registers non-persisted decimal properties. loadCustomControlMetas
 * appends matching client columns to the stored historyentry grid metadata. beforeBindData adds
 * runtime controls for those columns and copies each histsubentry row's amounts into them.
 * onGetControl supplies edit controls for the dynamic keys, and two toolbar items reorder
 * finalentry by a chosen amount field.
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.tenback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.repc.common.util.MetaDataUtil;

public class ReTenBackViewFormPlugin extends AbstractFormPlugin {
    /**
     * Dynamic keys are a prefix plus the round number, e.g. round 3 gives "tenround_3",
     * "amountfield_3", "notaxamofield_3" and "taxfield_3".
     */
    protected static final String TENROUNDGROUP_PRE = "tenround_";
    protected static final String AMOUNTFIELD_PRE = "amountfield_";
    protected static final String NOTAXAMOFIELD_PRE = "notaxamofield_";
    protected static final String TAXFIELD_PRE = "taxfield_";
    protected static final String FINALTOOLBARAP = "finaltoolbarap";
    protected static final String FINALTOOLBARAP_AMOUNTRANK = "amountrank";
    protected static final String FINALTOOLBARAP_NOTAXAMORANK = "notaxamorank";

    /**
     * 监听自定义控件元数据加载事件
     *
     * @param e
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The map names the grid by its key, and its "columns" value is the complete column list:
        // the stored columns plus the per-round ones.
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "historyentry");
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        mapEntry.put("columns", buildDyncColumns(formShowParameter));
        e.getItems().add(mapEntry);
    }

    /**
     * 构建动态元数据
     *
     * @param e
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Works on a clone so the original entity type is left unchanged; a clone failure is
            // rethrown as a business exception with the same message.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new KDBizException(cloneNotSupportedException.getMessage());
        }
        // 构建动态字段
        EntityType entryType = (EntityType) newMainType.getAllEntities().get("historyentry");
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // With a maximum of 3 sub rows, this registers 9 properties: amountfield_1..3,
        // notaxamofield_1..3 and taxfield_1..3.
        int maxRound = getMaxRoundFromDB(billShowParameter.getPkId());
        for (int i = 1; i < maxRound + 1; i++) {
            for (String pre : getPreArray()) {
                addDynEntryFieldToEntry(entryType, newMainType, pre, i);
            }
        }
        // Rebuilds the property indexes after the new properties are registered, so they can be
        // resolved by name on the new type.
        newMainType.createPropIndexsNoCache();
        e.setNewEntityType(newMainType);
    }

    /**
     * 监听动态控件获取事件
     *
     * @param e
     */
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Keys with the three amount prefixes do not exist in the designed form, so a field edit
        // bound to historyentry is built for them here; all other keys, including the tenround_
        // group keys, get only the default handling.
        if (key.startsWith(AMOUNTFIELD_PRE) || key.startsWith(NOTAXAMOFIELD_PRE) || key.startsWith(TAXFIELD_PRE)) {
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(key);
            fieldEdit.setView(this.getView());
            fieldEdit.setEntryKey("historyentry");
            e.setControl(fieldEdit);
        }
    }

    /**
     * 注册各控件监听
     *
     * @param e
     */
    public void registerListener(EventObject e) {
        // Without this registration beforeItemClick would not receive the final toolbar's item
        // keys.
        this.addItemClickListeners(FINALTOOLBARAP);
        super.registerListener(e);
    }

    /**
     * 控件点击前监听
     *
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Item keys other than the two ranking items pass through with no action.
        if (StringUtils.equals(FINALTOOLBARAP_AMOUNTRANK, evt.getItemKey())) {
            amountRankFinalEntry();
        } else if (StringUtils.equals(FINALTOOLBARAP_NOTAXAMORANK, evt.getItemKey())) {
            notTaxAmoRankFinalEntry();
        }
    }

    /**
     * 排名（不含税总价）
     */
    protected void notTaxAmoRankFinalEntry() {
        String propertyName = "finalentry_notaxamo";
        rankFinalEntryByPropertyName(propertyName);
    }

    /**
     * 排名（含税总价）
     */
    protected void amountRankFinalEntry() {
        String propertyName = "finalentry_amount";
        rankFinalEntryByPropertyName(propertyName);
    }

    /**
     * Reorders finalentry as follows: tenlistbill rows in ascending order of the given amount
     * property, numbered 1..n; then the first targetcost row; then the first purcontrolprice row.
     * Only rows of these three data sources are added back after the collection is cleared.
     */
    protected void rankFinalEntryByPropertyName(String propertyName) {
        DynamicObjectCollection finalEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("finalentry");
        // 1、取出投标清单排序
        Map<String, BigDecimal> idValueMap = new LinkedHashMap<>();
        for (DynamicObject finalEntryRow : finalEntryColl) {
            if (StringUtils.equals("tenlistbill", finalEntryRow.getString("finalentry_datasource"))) {
                // Rows are keyed by primary key string, and the LinkedHashMap keeps the grid order
                // until the sort.
                idValueMap.put(finalEntryRow.getPkValue().toString(), finalEntryRow.getBigDecimal(propertyName));
            }
        }
        List<Map.Entry<String, BigDecimal>> entrylist = new ArrayList<>(idValueMap.entrySet());
        // Sorts ascending, so the lowest amount ranks first. For amounts 120, 95 and 100, the
        // ranks are 95→1, 100→2 and 120→3. The sort is stable, so equal amounts keep their grid
        // order.
        Collections.sort(entrylist, new Comparator<Map.Entry<String, BigDecimal>>() {
            public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
        // 2、重组排行数据
        Map<String, DynamicObject> rowDataMap = new LinkedHashMap<>();
        // Maps each sorted key back to its row object; the LinkedHashMap keeps the sorted
        // insertion order for the rebuild below.
        for (int i = 0; i < entrylist.size(); i++) {
            String key = entrylist.get(i).getKey();
            for (DynamicObject finalEntryRow : finalEntryColl) {
                if (StringUtils.equals(key, finalEntryRow.getPkValue().toString())) {
                    rowDataMap.put(key, finalEntryRow);
                    break;
                }
            }
        }
        // 将目标成本置为倒二
        for (DynamicObject finalEntryRow : finalEntryColl) {
            if (StringUtils.equals("targetcost", finalEntryRow.getString("finalentry_datasource"))) {
                // Uses the literal key "targetcost" rather than a primary key. Because it is
                // inserted after every tenlistbill row, this row lands second to last.
                rowDataMap.put("targetcost", finalEntryRow);
                break;
            }
        }
        // 将采供商控价置为末位
        for (DynamicObject finalEntryRow : finalEntryColl) {
            if (StringUtils.equals("purcontrolprice", finalEntryRow.getString("finalentry_datasource"))) {
                // Inserted last, so the purcontrolprice row always follows the target cost row.
                rowDataMap.put("purcontrolprice", finalEntryRow);
                break;
            }
        }
        // The same row objects are removed and re-added in the new order, so their other values
        // are kept.
        finalEntryColl.clear();
        int ranking = 0;
        DynamicObject value = null;
        for (Map.Entry<String, DynamicObject> rowDataEntry : rowDataMap.entrySet()) {
            value = rowDataEntry.getValue();
            if (StringUtils.equals("tenlistbill", value.getString("finalentry_datasource"))) {
                // Only tenlistbill rows get a rank; the targetcost and purcontrolprice rows keep
                // whatever ranking they already had.
                value.set("finalentry_ranking", ++ranking);
            }
            finalEntryColl.add(value);
        }
        // Refreshes the grid so the client shows the new order and ranks.
        this.getView().updateView("finalentry");
    }

    /**
     * The prefix order sets the order in which getEntityType registers properties; column order is
     * set separately in createDynamicEntryAp.
     */
    protected String[] getPreArray() {
        return new String[]{AMOUNTFIELD_PRE, NOTAXAMOFIELD_PRE, TAXFIELD_PRE};
    }

    /**
     * 元数据添加字段
     *
     * @param entryType
     * @param newMainType
     * @param pre
     * @param index
     */
    protected void addDynEntryFieldToEntry(EntityType entryType, MainEntityType newMainType, String pre, int index) {
        // The property is marked dbIgnore, so it is never saved; its values exist only for display
        // and are filled in beforeBindData.
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(pre + index);
        String displayName = getDisplayNameByPre(pre);
        decimalProp.setDisplayName(new LocaleString(displayName));
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        entryType.registerSimpleProperty(decimalProp);
    }

    /**
     * A prefix outside the three constants yields an empty display name.
     */
    protected String getDisplayNameByPre(String pre) {
        String displayName = "";
        switch (pre) {
            case AMOUNTFIELD_PRE:
                displayName = "含税总价（元）";
                break;
            case NOTAXAMOFIELD_PRE:
                displayName = "不含税总价（元）";
                break;
            case TAXFIELD_PRE:
                displayName = "税额（元）";
                break;
        }
        return displayName;
    }

    /**
     * Builds a design-time grid for all rounds and renders it to client column maps. It then
     * appends these to the columns parsed from the form's stored client metadata and returns that
     * same JSON array.
     */
    protected Object buildDyncColumns(FormShowParameter formShowParameter) {
        BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
        EntryAp entryAp = createDynamicEntryAp(billShowParameter.getPkId());
        if (entryAp == null) {
            return null;
        }
        // The rendered control map holds the generated column definitions under "columns".
        ArrayList<HashMap<String, String>> newColumns = (ArrayList) entryAp.createControl().get("columns");
        // 已经存在的列集合
        JSONObject component = getComponent(formShowParameter);
        JSONArray columns = component.getJSONArray("columns");
        // 添加动态列
        for (int i = 0; i < newColumns.size(); i++) {
            HashMap<String, String> newColumnMap = newColumns.get(i);
            // The first two generated column entries are not appended; every later entry is added
            // after the existing columns.
            if (i >= 2) {
                JSONObject newColumnJson = (JSONObject) JSON.toJSON(newColumnMap);
                columns.add(newColumnJson);
            }
        }
        return columns;
    }

    /**
     * Parses the client metadata of the shown form and follows the nested item ids
     * contentpanelflex → contentpanel → historypriceflex → historyentry. It returns the first
     * historyentry node it finds, or null if that path is not present.
     */
    protected JSONObject getComponent(FormShowParameter formShowParameter) {
        MetadataService metaService = (MetadataService) ServiceFactory.getService(MetadataService.class);
        // The metadata is returned as a JSON string and parsed with fastjson below.
        String metadata = metaService.loadClientFormMeta(formShowParameter.getFormId());
        JSONObject parseObj = JSON.parseObject(metadata);
        JSONArray items = (JSONArray) parseObj.get("items");
        JSONObject component = null;
        Iterator<Object> it = items.iterator();
        while (it.hasNext()) {
            JSONObject obj = (JSONObject) it.next();
            String key = obj.getString("id");
            if ("contentpanelflex".equals(key)) {
                JSONArray object = (JSONArray) obj.get("items");
                Iterator<Object> iterator = object.iterator();
                while (iterator.hasNext()) {
                    JSONObject next = (JSONObject) iterator.next();
                    String key1 = next.getString("id");
                    if ("contentpanel".equals(key1)) {
                        JSONArray object2 = (JSONArray) next.get("items");
                        Iterator<Object> iterator2 = object2.iterator();
                        while (iterator2.hasNext()) {
                            JSONObject next2 = (JSONObject) iterator2.next();
                            String key2 = next2.getString("id");
                            if ("historypriceflex".equals(key2)) {
                                JSONArray object3 = (JSONArray) next2.get("items");
                                Iterator<Object> iterator3 = object3.iterator();
                                while (iterator3.hasNext()) {
                                    JSONObject next3 = (JSONObject) iterator3.next();
                                    String key3 = next3.getString("id");
                                    if ("historyentry".equals(key3)) {
                                        component = next3;
                                        return component;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return component;
    }

    /**
     * Adds one group per round. Each group holds, in order, the tax-included amount, the
     * tax-excluded amount and the tax field. When there are zero rounds, the entry has no items.
     */
    protected EntryAp createDynamicEntryAp(Object billPkId) {
        int maxRound = getMaxRoundFromDB(billPkId);

        EntryAp entryAp = new EntryAp();
        entryAp.setKey("historyentry");
        for (int i = 1; i < maxRound + 1; i++) {
            EntryFieldGroupAp tenRoundGroupAp = createTenRoundGroupAp(entryAp, i);
            createAmountEntryFieldAp(tenRoundGroupAp, i);
            createNoTaxAmoEntryFieldAp(tenRoundGroupAp, i);
            createTaxEntryFieldAp(tenRoundGroupAp, i);
        }
        return entryAp;
    }

    /**
     * Loads the tenbackview bill with only the history fields. The round count is the largest
     * number of histsubentry rows under any history row, not the largest stored round value.
     * Sub-row counts of 2 and 3 give 3; an empty history gives 0.
     */
    protected int getMaxRoundFromDB(Object billPkId) {
        DynamicObject tenBackView = BusinessDataServiceHelper.loadSingle(
                billPkId,
                MetaDataUtil.getEntityId("npbm", "tenbackview"),
                String.join(",",
                        "historyentry",
                        "historyentry_tenderunit",
                        "histsubentry",
                        "histsubentry_tenround",
                        "histsubentry_amount",
                        "histsubentry_notaxamo",
                        "histsubentry_tax")
        );
        DynamicObjectCollection historyEntryColl = tenBackView.getDynamicObjectCollection("historyentry");
        int maxRound = 0;
        for (DynamicObject historyEntryRow : historyEntryColl) {
            DynamicObjectCollection histSubEntryColl = historyEntryRow.getDynamicObjectCollection("histsubentry");
            int size = histSubEntryColl.size();
            if (maxRound < size) {
                maxRound = size;
            }
        }
        return maxRound;
    }

    /**
     * 构造税额
     *
     * @param tenRoundGroupAp
     * @param index
     */
    protected void createTaxEntryFieldAp(EntryFieldGroupAp tenRoundGroupAp, int index) {
        // Id and key are both the prefix plus the round number, so they match the property name
        // that getEntityType registers.
        String fieldId = TAXFIELD_PRE + index;
        String fieldKey = TAXFIELD_PRE + index;
        String fieldName = getDisplayNameByPre(TAXFIELD_PRE);
        tenRoundGroupAp.getItems().add(createEntryFieldAp(fieldId, fieldKey, fieldName));
    }

    /**
     * 构造不含税金额子字段
     *
     * @param tenRoundGroupAp
     * @param index
     */
    protected void createNoTaxAmoEntryFieldAp(EntryFieldGroupAp tenRoundGroupAp, int index) {
        String fieldId = NOTAXAMOFIELD_PRE + index;
        String fieldKey = NOTAXAMOFIELD_PRE + index;
        String fieldName = getDisplayNameByPre(NOTAXAMOFIELD_PRE);
        tenRoundGroupAp.getItems().add(createEntryFieldAp(fieldId, fieldKey, fieldName));
    }

    /**
     * 构造金额子字段
     *
     * @param tenRoundGroupAp
     * @param index
     */
    protected void createAmountEntryFieldAp(EntryFieldGroupAp tenRoundGroupAp, int index) {
        String fieldId = AMOUNTFIELD_PRE + index;
        String fieldKey = AMOUNTFIELD_PRE + index;
        String fieldName = getDisplayNameByPre(AMOUNTFIELD_PRE);
        tenRoundGroupAp.getItems().add(createEntryFieldAp(fieldId, fieldKey, fieldName));
    }

    /**
     * 构造公共子字段
     *
     * @param fieldId
     * @param fieldKey
     * @param fieldName
     * @return
     */
    protected EntryFieldAp createEntryFieldAp(String fieldId, String fieldKey, String fieldName) {
        EntryFieldAp suppAmountFieldAp = new EntryFieldAp();
        suppAmountFieldAp.setId(fieldId);
        suppAmountFieldAp.setKey(fieldKey);
        suppAmountFieldAp.setName(new LocaleString(fieldName));
        // Width is 25px per character of the name: "税额（元）" has 5 characters and gets 125px,
        // "含税总价（元）" gets 175px and "不含税总价（元）" gets 200px.
        suppAmountFieldAp.setWidth(new LocaleString(fieldName.length() * 25 + "px"));
        suppAmountFieldAp.setTextAlign("center");
        suppAmountFieldAp.setFireUpdEvt(true);
        // Locking in the new, view, submit and audit states keeps these history columns read-only.
        suppAmountFieldAp.setLock("new,view,submit,audit");
        // 物理模型字段
        DecimalField suppAmountField = new DecimalField();
        suppAmountField.setId(fieldId);
        suppAmountField.setKey(fieldKey);
        // Two decimal places, and zero values are shown rather than left blank.
        suppAmountField.setScale(2);
        suppAmountField.setZeroShow(true);
        suppAmountFieldAp.setField(suppAmountField);
        return suppAmountFieldAp;
    }

    /**
     * 构造报价轮次分组控件
     *
     * @param entryAp
     * @param index
     * @return
     */
    protected EntryFieldGroupAp createTenRoundGroupAp(EntryAp entryAp, int index) {
        EntryFieldGroupAp entryFieldGroupAp = new EntryFieldGroupAp();
        entryFieldGroupAp.setId(TENROUNDGROUP_PRE + index);
        entryFieldGroupAp.setKey(TENROUNDGROUP_PRE + index);
        // The group caption is "第N次报价", with N being the round number.
        entryFieldGroupAp.setName(getEntryFieldGroupName(index));
        entryAp.getItems().add(entryFieldGroupAp);
        return entryFieldGroupAp;
    }

    /**
     * 构造动态分组名称
     *
     * @param index
     * @return
     */
    protected LocaleString getEntryFieldGroupName(int index) {
        return new LocaleString("第" + index + "次报价");
    }

    /**
     * Adds nothing beyond the base behaviour.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    public void beforeBindData(EventObject e) {
        // Rebuilds the same per-round layout from the current bill's primary key, so the runtime
        // grid gets controls for the columns added in loadCustomControlMetas.
        EntryAp dynamicEntryAp = createDynamicEntryAp(this.getModel().getDataEntity().getPkValue());
        EntryGrid entryGrid = this.getView().getControl("historyentry");
        // The runtime entry is a container whose items are the round groups. Each group and each
        // field inside it must be bound to this view before it is added to the grid.
        List<Control> entryFieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control entryFieldEdit : entryFieldEdits) {
            if (entryFieldEdit instanceof Container) {
                Container c = (Container) entryFieldEdit;
                for (Control control : c.getItems()) {
                    control.setView(this.getView());
                }
                entryFieldEdit.setView(this.getView());
                entryGrid.getItems().add(c);
                continue;
            }
            entryFieldEdit.setView(this.getView());
            entryGrid.getItems().add(entryFieldEdit);
        }
        // 数据填充
        DynamicObjectCollection historyEntryColl = this.getModel().getEntryEntity("historyentry");
        for (DynamicObject historyEntryRow : historyEntryColl) {
            DynamicObjectCollection histSubEntryColl = historyEntryRow.getDynamicObjectCollection("histsubentry");
            for (DynamicObject histSubEntryRow : histSubEntryColl) {
                // The value is written to the property named after histsubentry_tenround, not
                // after the sub row's position. This relies on the round value being in
                // 1..maxRound, the range of registered properties.
                int tenRound = histSubEntryRow.getInt("histsubentry_tenround");
                historyEntryRow.set(AMOUNTFIELD_PRE + tenRound, histSubEntryRow.getBigDecimal("histsubentry_amount"));
                historyEntryRow.set(NOTAXAMOFIELD_PRE + tenRound, histSubEntryRow.getBigDecimal("histsubentry_notaxamo"));
                historyEntryRow.set(TAXFIELD_PRE + tenRound, histSubEntryRow.getBigDecimal("histsubentry_tax"));
            }
        }
        // 填充最终清标结果投标单位
        DynamicObjectCollection finalEntryColl = this.getModel().getEntryEntity("finalentry");
        DynamicObject tenderUnit = null;
        String dataSource = "";
        for (DynamicObject finalEntryRow : finalEntryColl) {
            tenderUnit = finalEntryRow.getDynamicObject("finalentry_tenderunit");
            dataSource = finalEntryRow.getString("finalentry_datasource");
            // The unit name is copied for display only on tenlistbill rows that have a tender
            // unit; other rows keep their current value.
            if (StringUtils.equals("tenlistbill", dataSource) && tenderUnit != null) {
                finalEntryRow.set("finalentry_tenunitview", tenderUnit.getString("name"));
            }
        }
        // Runs after the controls and values are in place, so the base binding sends the filled
        // data to the client.
        super.beforeBindData(e);
    }
}
