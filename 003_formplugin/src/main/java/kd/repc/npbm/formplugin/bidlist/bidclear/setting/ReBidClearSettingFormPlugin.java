/*
 * Drives the bid-clearing settings bill form, where the user picks a bid project, a section and
 * tender list bills, and sets range boundaries for each analysis dimension. The F7 hooks narrow
 * each picker, and field changes cascade: the project sets the default section, the section
 * reloads the default bills, and the bills rebuild the dimension rows and the base-column choices.
 * Range edits are checked against the row's other boundaries; a rejected value is restored through
 * a page-cache flag that makes the echoed change event a no-op. On save, the form compares the
 * bill with the stored record to set the update flag, the earlier entry ids and a log row, and
 * then opens the clearing result page.
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.setting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.repc.common.enums.relis.PriceModelEnum;
import kd.repc.common.enums.relis.TabTypeEnum;
import kd.repc.common.util.MetaDataUtil;
import kd.repc.npbm.business.Helper.BidClearSettingServiceHelper;
import kd.repc.npbm.common.constant.enums.AnalysisDimeEnum;
import kd.repc.npbm.common.constant.enums.BaseColumnEnum;

/**
 * 清标设置单-表单插件
 */
public class ReBidClearSettingFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Key of the id property, used both for entry row ids and for the record filter in
     * getOldSetEntryIds.
     */
    public static final String ID = "id";
    /**
     * Page cache key for a "true"/"false" flag that makes the next propertyChanged call return at
     * once. updateSetEntryRowData writes it and propertyChanged clears it.
     */
    public static final String CACHESKIPPROPERTYCHANGED = "cacheSkipPropertyChanged";
    /**
     * Subfield of each row of a multi-select collection such as tenlistbill or project; it holds
     * the referenced base data object itself.
     */
    public static final String MULTI_FBASEDATAID = "fbasedataid";
    public static final String CACHESETENTRYROWIDS = "cachesetentryrowids";
    /**
     * Page cache key that carries the needUpdate result from beforeSaveOperation to
     * afterDoOperation, because the two run as separate events.
     */
    public static final String CACHENEEDUPDATE = "cacheneedUpdate";
    public static final String LABELAP = "labelap";
    /**
     * Key of the panel that baseColumnPropertyChanged shows only when the base column is
     * "average".
     */
    public static final String HIGHLOWFLEX = "highlowflex";
    /**
     * Entity that setTenListBillDefaultValue loads the default bills from, using the same filter
     * as the tenlistbill picker.
     */
    public static final String RELIS_TENLISTBILL_F7 = "relis_tenlistbill_f7";

    /**
     * Routes the F7 pickers of bidproject, bidsection and tenlistbill to beforeF7Select, which
     * sets each list filter before the picker opens.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit bidProject = (BasedataEdit)this.getView().getControl("bidproject");
        bidProject.addBeforeF7SelectListener(this);

        BasedataEdit bidSection = (BasedataEdit)this.getView().getControl("bidsection");
        bidSection.addBeforeF7SelectListener(this);

        BasedataEdit tenListBill = (BasedataEdit)this.getView().getControl("tenlistbill");
        tenListBill.addBeforeF7SelectListener(this);

        super.registerListener(e);
    }

    /**
     * Only a newly created bill gets the default dimension rows here; a loaded bill keeps its
     * stored setentry rows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        this.initSetEntryData(dataEntity);

        super.afterCreateNewData(e);
    }

    /**
     * Rebuilds view state that is not stored in the bill: the hint label, section visibility and
     * whether it is required, whether basecolumn is enabled, the combo items and the panel
     * visibility. Combo items exist only in the view, so without this rebuild a stored basecolumn
     * value holding a bill id would have no matching item when an existing bill is opened.
     */
    @Override
    public void beforeBindData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        Label labelap = (Label)this.getView().getControl("labelap");
        labelap.setText(this.labelapTextValue());

        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        // Passing false keeps the stored section of an opened bill instead of replacing it with
        // the project's first section.
        this.setBidSectionViewByBidProject(bidProject, false);

        this.setEnableBaseColumn(dataEntity.getDynamicObjectCollection("tenlistbill"));

        this.buildBaseColumnComboField(dataEntity.getDynamicObjectCollection("tenlistbill"));

        this.baseColumnPropertyChanged(dataEntity.getString("basecolumn"));

        super.beforeBindData(e);
    }

    /**
     * 设置基准列字段是否可用
     * 投标文件为空，基准列无法录入；
     * 投标文件非空，需选择基准列
     */
    protected void setEnableBaseColumn(DynamicObjectCollection tenListBillColl) {
        this.getView().setEnable(!tenListBillColl.isEmpty(), new String[]{"basecolumn"});
    }

    protected String labelapTextValue() {
        return "注：根据每个范围设置的低值/高值，清标结果页面进行不同颜色的标记。";
    }

    /**
     * 当项目启用标段时，标段字段显示，且为必录字段,否则隐藏
     */
    protected void setBidSectionViewByBidProject(DynamicObject bidProject, boolean needSetBidSection) {
        // A null project counts as not using sections, so the section field is hidden and not
        // required.
        boolean enableMultiSection = bidProject == null ? false : bidProject.getBoolean("enablemultisection");
        this.getView().setVisible(enableMultiSection, new String[]{"bidsection"});

        BasedataEdit bidSection = (BasedataEdit)this.getView().getControl("bidsection");
        if (bidSection != null) {
            bidSection.setMustInput(enableMultiSection);
        }

        // 标段默认取项目的第一个标段
        if (needSetBidSection && bidProject != null) {
            DynamicObjectCollection sectionColl = bidProject.getDynamicObjectCollection("bidsection");
            DynamicObject section0 = sectionColl.get(0);

            this.getModel().setValue("bidsection", section0.getPkValue());
        }
    }

    /**
     * Dispatches by field key to the filter builder for that picker; pickers of other fields are
     * left unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        if (StringUtils.equals("bidproject", fieldKey)) {
            this.setBidProjectQFilter(event, dataEntity);
        }
        else if (StringUtils.equals("bidsection", fieldKey)) {
            this.setBidSectionQFilter(event, dataEntity);
        }
        else if (StringUtils.equals("tenlistbill", fieldKey)) {
            this.setTenListBillQFilter(event, dataEntity);
        }
    }

    /**
     * Central change handler. It returns first for a flagged echo and then for an unchanged value,
     * dispatches by field key, and finally records whether the change must be rolled back. Only
     * the four editable range fields can ask for a rollback; every other case leaves needRollBack
     * false.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The flag is set only while a rejected value is being restored. The restore raises this
        // handler again, and that call just clears the flag, so the old value is not validated a
        // second time.
        boolean needSkipPropertyChanged = this.needSkipPropertyChanged();
        if (needSkipPropertyChanged) {
            this.setCacheSkipPropertyChanged(false);
            return;
        }

        // Only the first entry of the change set is read. rowIndex is meaningful for setentry
        // fields; header fields ignore it.
        ChangeData changeData = e.getChangeSet()[0];
        Object newVal = changeData.getNewValue();
        Object oldVal = changeData.getOldValue();
        // BigDecimal.equals is scale-sensitive, so changing 5 to 5.00 is not treated as equal and
        // still goes through the checks. A null new value, such as a cleared field, always
        // proceeds.
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }

        int rowIndex = changeData.getRowIndex();
        String fieldKey = e.getProperty().getName();
        boolean needRollBack = false;
        switch (fieldKey) {
            case "setentry_reabiaslowlow":// 合理偏低列：合理偏低低值
                needRollBack = this.reaBiasLowlowPropertyChanged(newVal, rowIndex, fieldKey);
                break;
            case "setentry_reasonablelow":// 合理列：合理低值
                needRollBack = this.reaSonableLowPropertyChanged(newVal, rowIndex, fieldKey);
                break;
            case "setentry_reasonablehigh":// 合理列：合理高值
                needRollBack = this.reaSonableHighPropertyChanged(newVal, rowIndex, fieldKey);
                break;
            case "setentry_reabiashighhigh":// 合理偏高列：合理偏高高值
                needRollBack = this.reaBiasHighHighPropertyChanged(newVal, rowIndex, fieldKey);
                break;
            case "bidproject":
                this.bidProjectPropertyChanged((DynamicObject)newVal);
                break;
            case "bidsection":
                this.bidSectionPropertyChanged(newVal);
                break;
            case "tenlistbill":
                this.tenListSettingPropertyChanged((DynamicObjectCollection)newVal);
                break;
            case "basecolumn":
                this.baseColumnPropertyChanged((String)newVal);
                break;
            case "canclehighestnum":
                this.canclehighestNumPropertyChanged((Integer)newVal);
                break;
            case "canclelowestnum":
                this.cancleLowestNumPropertyChanged((Integer)newVal);
                break;
        }

        // Runs after every handled change, header fields included, and rewrites the skip flag each
        // time. When needRollBack is true it puts oldVal back into the same row and field.
        this.updateSetEntryRowData(oldVal, fieldKey, rowIndex, needRollBack);

        super.propertyChanged(e);
    }

    /**
     * Applies only when the base column is the average option: the highest and lowest exclusions
     * together must leave at least one bill. For example, with 4 bills, 2 highest and 2 lowest
     * give 4 <= 4, so the lowest count is reset to 0 after a tip.
     */
    protected void cancleLowestNumPropertyChanged(int cancleLowestNum) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection multiTenListBillColl = dataEntity.getDynamicObjectCollection("tenlistbill");
        int selectSize = multiTenListBillColl.size();

        String baseColumn = dataEntity.getString("basecolumn");
        if (StringUtils.equals(BaseColumnEnum.AVERAGE.getValue(), baseColumn)) {
            int cancleHighestNum = dataEntity.getInt("canclehighestnum");
            int cancleNum = cancleHighestNum + cancleLowestNum;
            // 投标文件数 大于 去掉个数时，中标基准值才存在
            if (selectSize <= cancleNum) {
                this.getView().showTipNotification("基准列去掉个数大于或等于已选投标文件数，请修改。");
                this.getModel().setValue("canclelowestnum", 0);
            }
        }
    }

    /**
     * Mirror of cancleLowestNumPropertyChanged that resets the highest count instead. Example: 3
     * bills with lowest 1 and a new highest 2 give 3 <= 3, so highest goes back to 0.
     */
    protected void canclehighestNumPropertyChanged(int cancleHighestNum) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection multiTenListBillColl = dataEntity.getDynamicObjectCollection("tenlistbill");
        int selectSize = multiTenListBillColl.size();

        String baseColumn = dataEntity.getString("basecolumn");
        if (StringUtils.equals(BaseColumnEnum.AVERAGE.getValue(), baseColumn)) {
            int cancleLowestNum = dataEntity.getInt("canclelowestnum");
            int cancleNum = cancleHighestNum + cancleLowestNum;
            // 投标文件数 大于 去掉个数时，中标基准值才存在
            if (selectSize <= cancleNum) {
                this.getView().showTipNotification("基准列去掉个数大于或等于已选投标文件数，请修改。");
                this.getModel().setValue("canclehighestnum", 0);
            }
        }
    }

    /**
     * The reset must come first. setTenListBillDefaultValue fills the tenlistbill collection in
     * place, and a later initOtherData would wipe those defaults.
     */
    protected void bidSectionPropertyChanged(Object newVal) {
        // 标段发生变化时需要初始化其它的数据，之后再默认获取投标文件
        this.initOtherData();
        this.setTenListBillDefaultValue();
    }

    /**
     * The order matters. Rows are added for the new bills, then basecolumn is enabled, then the
     * combo items are rebuilt, and only then is the default picked, so the chosen key already has
     * a matching item. updateView pushes the rows added in the model to the grid.
     */
    protected void tenListSettingPropertyChanged(DynamicObjectCollection tenListBillColl) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 依据选择的投标文件，增加维度列
        this.createSetEntryRowByTenListBill(tenListBillColl, dataEntity);

        this.setEnableBaseColumn(tenListBillColl);

        this.buildBaseColumnComboField(tenListBillColl);

        this.setBaseColumnDefault();

        this.getView().updateView("setentry");
    }

    /**
     * 将第一份投标文件的项目，带出到项目字段中
     */
    public void setProjectDefaultValue(DynamicObject[] tenListBillArray, DynamicObject dataEntity) {
        // Only the first bill's projects are used; they replace the project collection. An empty
        // array leaves the collection unchanged.
        DynamicObjectCollection multiProjectColl = dataEntity.getDynamicObjectCollection("project");

        if (tenListBillArray.length > 0) {
            multiProjectColl.clear();
            DynamicObject tenListBill = tenListBillArray[0];
            DynamicObjectCollection tenListProjectColl = tenListBill.getDynamicObjectCollection("project");
            for (DynamicObject tenListProject : tenListProjectColl) {
                DynamicObject addNew = multiProjectColl.addNew();
                addNew.set("fbasedataid", tenListProject.getDynamicObject("fbasedataid"));
            }
        }
    }

    /**
     * 合理偏高列：合理偏高高值变化
     * 检核与本行其它范围值的大小顺序
     * 1、不满足返回true，不继续执行
     * 2、满足则将新值同步至偏高列：偏高低值
     */
    protected boolean reaBiasHighHighPropertyChanged(Object newVal, int rowIndex, String fieldKey) {
        // On success the new high value is copied into setentry_biashighlow, so the band above
        // starts where this one ends. For example, entering 12 also sets the biased-high low value
        // to 12.
        boolean needRollBack = this.checkRowDataByReasonableHigh(fieldKey, rowIndex, (BigDecimal)newVal);
        if (!needRollBack) {
            this.setRowDataByReaBiasHighHigh(fieldKey, rowIndex, (BigDecimal)newVal);
        }

        return needRollBack;
    }

    /**
     * 合理列：合理高值变化
     * 检核与本行其它范围值的大小顺序
     * 1、不满足返回true，不继续执行
     * 2、满足则将新值同步至合理偏高列：合理偏高低值
     */
    protected boolean reaSonableHighPropertyChanged(Object newVal, int rowIndex, String fieldKey) {
        // On success the value is copied into setentry_reabiashighlow, keeping the reasonable band
        // and the reasonable-high band joined at one boundary.
        boolean needRollBack = this.checkRowDataByReaBiasHighHigh(fieldKey, rowIndex, (BigDecimal)newVal);
        if (!needRollBack) {
            this.setRowDataByReasonableHigh(fieldKey, rowIndex, (BigDecimal)newVal);
        }

        return needRollBack;
    }

    /**
     * 合理列：合理低值变化
     * 检核与本行其它范围值的大小顺序
     * 1、不满足返回true，不继续执行
     * 2、满足则将新值同步至合理偏低列：合理偏低高值
     */
    protected boolean reaSonableLowPropertyChanged(Object newVal, int rowIndex, String fieldKey) {
        // On success the value is copied into setentry_reabiaslowhigh, the upper bound of the
        // reasonable-low band.
        boolean needRollBack = this.checkRowDataByReasonableLow(fieldKey, rowIndex, (BigDecimal)newVal);
        if (!needRollBack) {
            this.setRowDataByReasonableLow(fieldKey, rowIndex, (BigDecimal)newVal);
        }

        return needRollBack;
    }

    /**
     * 合理偏低列：合理偏低低值变化
     * 检核与本行其它范围值的大小顺序
     * 1、不满足返回true，不继续执行
     * 2、满足则将新值同步至偏低列：偏低高值
     */
    protected boolean reaBiasLowlowPropertyChanged(Object newVal, int rowIndex, String fieldKey) {
        // On success the value is copied into setentry_biaslowhigh, the upper bound of the
        // biased-low band.
        boolean needRollBack = this.checkRowDataByReaBiasLowLow(fieldKey, rowIndex, (BigDecimal)newVal);
        if (!needRollBack) {
            this.setRowDataByReaBiasLowLow(fieldKey, rowIndex, (BigDecimal)newVal);
        }

        return needRollBack;
    }

    /**
     * 基准列取接口：总费用中最低价，最低价对应的投标文件，默认选中，无则为空。
     */
    protected void setBaseColumnDefault() {
        // Reads the summary-table tab values of the selected bills, takes the entry that the
        // helper returns for the lowest total cost, and writes its key as the basecolumn value.
        // That key must equal one of the item values built in buildBaseColumnComboField.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        List<Long> tenListBillIdList = BidClearSettingServiceHelper.getTenListBillIdList(dataEntity);

        // 从汇总表页签中取值
        Map<String, BigDecimal> summaryTableDataMap = BidClearSettingServiceHelper.getTabPageValueMap("relis_summarytabletpl", tenListBillIdList);
        Map.Entry<String, BigDecimal> mapEntry = BidClearSettingServiceHelper.getTotalCostLowestMapEntry(summaryTableDataMap);

        // A null entry means no summary value was found, so basecolumn is cleared rather than left
        // pointing at a bill that may no longer be selected.
        if (mapEntry != null) {
            // 总费用最低价对应的投标文件
            this.getModel().setValue("basecolumn", mapEntry.getKey());
        }
        else {
            this.getModel().setValue("basecolumn", null);
        }
    }

    /**
     * Replaces all items each call: lowest, lower and average always come first, followed by one
     * item per selected bill whose value is that bill's id string. With no bills only the three
     * fixed options remain.
     */
    protected void buildBaseColumnComboField(DynamicObjectCollection tenListBillColl) {
        List<ComboItem> comboItemList = new ArrayList<>();

        comboItemList.add(this.lowestComboItem());
        comboItemList.add(this.lowerComboItem());
        comboItemList.add(this.averageComboItem());

        ComboItem comboItem = null;
        if (!tenListBillColl.isEmpty()) {
            DynamicObject tenListBillPojo = null;
            for (DynamicObject tenListBill : tenListBillColl) {
                tenListBillPojo = tenListBill.getDynamicObject(MULTI_FBASEDATAID);
                // Example caption: a bill from unit "X" in offer round 2 becomes "X第2次报价".
                comboItem = new ComboItem(new LocaleString(this.getComboItemCaption(tenListBillPojo)), tenListBillPojo.getString("id"));
                comboItemList.add(comboItem);
            }
        }

        ComboEdit taxSetCombo = (ComboEdit)this.getControl("basecolumn");
        taxSetCombo.setComboItems(comboItemList);
    }

    /**
     * Returns an empty caption when there is no bill or the bill has no tender unit, so the item
     * still gets added but shows no text.
     */
    protected String getComboItemCaption(DynamicObject tenListBillPojo) {
        String result = "";
        if (tenListBillPojo == null) {
            return result;
        }

        DynamicObject tenderUnit = tenListBillPojo.getDynamicObject("tenderunit");
        int offerRounds = tenListBillPojo.getInt("offerrounds");

        if (tenderUnit != null) {
            result = tenderUnit.getString("name") + "第" + offerRounds + "次报价";
        }

        return result;
    }

    protected ComboItem averageComboItem() {
        return new ComboItem(new LocaleString("平均价"), "average");
    }

    protected ComboItem lowerComboItem() {
        return new ComboItem(new LocaleString("次低价"), "lower");
    }

    protected ComboItem lowestComboItem() {
        return new ComboItem(new LocaleString("最低价"), "lowest");
    }

    /**
     * The panel is visible only for the literal "average" value. Null, an empty value and any
     * other choice, including a bill id, hide it.
     */
    protected void baseColumnPropertyChanged(String baseColumn) {
        boolean value = false;
        if (StringUtils.isEmpty(baseColumn)) {
            value = false;
        }
        else {
            value = StringUtils.equals("average", baseColumn);
        }

        this.getView().setVisible(value, new String[]{HIGHLOWFLEX});
    }

    /**
     * Passes true so that a new project also selects its first section, which sets off the section
     * change chain.
     */
    protected void bidProjectPropertyChanged(DynamicObject bidProject) {
        // 根据项目是否启用标段，设置标段显示及默认值
        this.setBidSectionViewByBidProject(bidProject, true);
    }

    /**
     * 初始化投标文件清单及以下
     */
    protected void initOtherData() {
        // Clears the bills and the base column, then rebuilds setentry from the three default
        // dimensions. Any ranges typed for the previous section are lost.
        this.getModel().setValue("tenlistbill", null);
        this.getModel().setValue("basecolumn", null);

        this.getModel().getEntryEntity("setentry").clear();
        this.initSetEntryData(this.getModel().getDataEntity(true));

        // 更新分录
        this.getView().updateView("setentry");
    }

    /**
     * 标段设置默认值后，带出各投标单位报价次数最高的投标文件及项目。
     */
    protected void setTenListBillDefaultValue() {
        // Picks, for each tender unit, the bills with that unit's highest offer round. The first
        // pass records the highest round per unit id and the second pass keeps the bills that
        // match it. For example, unit A with rounds 1 and 2 and unit B with round 1 yield A's
        // round-2 bill and B's round-1 bill; two A bills both at round 2 would both be kept.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        DynamicObject bidSection = dataEntity.getDynamicObject("bidsection");

        // Both are required here, even though getTenListBillQfilter ignores the section when the
        // project does not use sections.
        if (bidProject == null || bidSection == null) {
            return;
        }

        // 过滤条件：项目、标段(项目启用标段)
        QFilter tenListBillQfilter = this.getTenListBillQfilter(bidProject, bidSection);

        DynamicObject[] tenListBillArray = BusinessDataServiceHelper.load(RELIS_TENLISTBILL_F7, "id,offerrounds,tenderunit,billname,project", new QFilter[]{tenListBillQfilter});
        // When no bill matches, the project and bill fields are both cleared and no rows are
        // added.
        if (tenListBillArray == null || tenListBillArray.length == 0) {
            this.getModel().setValue("project", null);
            this.getModel().setValue("tenlistbill", null);
            return;
        }

        // 依据投标单位，分组取最大次数的投标文件
        Map<String, Integer> tenListBillMap = new HashMap<>();

        DynamicObject tenderUnit = null;

        String tenderUnitId = null;
        Integer offerRounds = 0;
        Integer value = 0;
        for (DynamicObject tenListBill : tenListBillArray) {
            tenderUnit = tenListBill.getDynamicObject("tenderunit");
            // Bills without a tender unit are skipped in both passes, so they are never defaulted
            // in. Every bill reaching the second lookup therefore has a map entry.
            if (tenderUnit == null) {
                continue;
            }

            tenderUnitId = tenderUnit.getPkValue().toString();
            value = tenListBillMap.get(tenderUnitId);
            offerRounds = tenListBill.getInt("offerrounds");

            if (value == null) {
                tenListBillMap.put(tenderUnitId, offerRounds);
            }
            else if (offerRounds > value) {
                tenListBillMap.put(tenderUnitId, offerRounds);
            }
        }

        // 带出项目
        this.setProjectDefaultValue(tenListBillArray, dataEntity);

        // The model's own collection is cleared and refilled in place before being written back
        // through setValue.
        DynamicObjectCollection tenListBillMulti = dataEntity.getDynamicObjectCollection("tenlistbill");
        tenListBillMulti.clear();

        for (DynamicObject tenListBill : tenListBillArray) {
            tenderUnit = tenListBill.getDynamicObject("tenderunit");
            if (tenderUnit == null) {
                continue;
            }

            tenderUnitId = tenderUnit.getPkValue().toString();
            value = tenListBillMap.get(tenderUnitId);
            offerRounds = tenListBill.getInt("offerrounds");

            if (value.equals(offerRounds)) {
                DynamicObject addNew = tenListBillMulti.addNew();
                addNew.set("fbasedataid", tenListBill);
            }

        }

        this.getModel().setValue("tenlistbill", tenListBillMulti);

    }

    /**
     * Only the save operation gets extra checks; every other operation goes straight to the base
     * class.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        if (StringUtils.equals("save", operateKey)) {
            this.beforeSaveOperation(args);
        }

        super.beforeDoOperation(args);
    }

    /**
     * Cancels the save when no bill is selected. Otherwise it decides whether the settings differ
     * from the stored record and writes the flag, the earlier entry ids, the issue date and a log
     * row into the bill before it is saved.
     */
    protected void beforeSaveOperation(BeforeDoOperationEventArgs args) {
        // 1、未选择投标文件，不能保存。
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection tenListBillColl = dataEntity.getDynamicObjectCollection("tenlistbill");
        if (tenListBillColl.isEmpty()) {
            this.getView().showTipNotification("请至少选择一份投标文件。");
            args.setCancel(true);
            return;
        }

        // 判断是否需要下发
        boolean needUpdate = this.needUpdate(dataEntity);
        dataEntity.set("updateflag", needUpdate);

        // 2、需要下发：保存下发时间、收集历史分录id(有则保存)
        if (needUpdate) {
            // 历史分录行
            String oldSetEntryIds = this.getOldSetEntryIds(dataEntity);
            // 2.1、收集历史分录Id(有则保存，没有不保存)
            if (oldSetEntryIds != null) {
                dataEntity.set("setentryrowids", oldSetEntryIds);
            }
            // 2.2、记录下发时间
            dataEntity.set("bidcleardate", new Date());
            // 2.3、新建一行日志
            this.createLogEntryRow(dataEntity);
        }

        // 3、存入缓存
        this.getPageCache().put(CACHENEEDUPDATE, String.valueOf(needUpdate));
    }

    /**
     * 单据未保存，或与已保存的数据不一致时才要下发
     */
    protected boolean needUpdate(DynamicObject dataEntity) {
        // Returns true at the first difference found, checking in this order: unsaved or missing
        // record, section, the set of bills, base column, the two exclusion counts, the set of
        // setentry row ids, and then the four editable boundaries row by row.
        long pkId = dataEntity.getLong("id");
        if (pkId == 0) {
            // 单据尚未保存
            return true;
        }

        String entityId = MetaDataUtil.getEntityId(this.getAppId(), "bidclearsetting");
        // 需要判断是否已有保存的数据
        boolean exists = QueryServiceHelper.exists(entityId, pkId);
        if (!exists) {
            return true;
        }

        // 已保存的数据
        String bidClearSettingFields = String.join(",", "bidproject", "bidsection", "tenlistbill",
                "basecolumn", "canclehighestnum", "canclelowestnum",
                "setentry", "setentry_reabiaslowlow", "setentry_reasonablelow",
                "setentry_reasonablehigh", "setentry_reabiashighhigh");
        // Loads only the fields compared below from the stored record with this id.
        DynamicObject bidClearSettingLoad = BusinessDataServiceHelper.loadSingle(pkId, entityId, bidClearSettingFields);

        // 1、投标文件是否是历史中的投标文件
        // 标段是否发生变化
        DynamicObject bidSection = dataEntity.getDynamicObject("bidsection");
        DynamicObject bidSectionLoad = bidClearSettingLoad.getDynamicObject("bidsection");
        // Sections are compared by primary key string, so both the current and the stored section
        // must be non-null at this point.
        if (!bidSection.getPkValue().toString().equals(bidSectionLoad.getPkValue().toString())) {
            return true;
        }

        // 投标文件是否全部相同
        DynamicObjectCollection tenListBillColl = dataEntity.getDynamicObjectCollection("tenlistbill");
        Set<Long> tenListBillIdSet = new HashSet<>();
        for (DynamicObject tenListBillOne : tenListBillColl) {
            tenListBillIdSet.add(tenListBillOne.getDynamicObject("fbasedataid").getLong("id"));
        }

        DynamicObjectCollection tenListBillCollLoad = bidClearSettingLoad.getDynamicObjectCollection("tenlistbill");
        Set<Long> tenListBillLoadIdSet = new HashSet<>();
        for (DynamicObject tenListBillLoadOne : tenListBillCollLoad) {
            tenListBillLoadIdSet.add(tenListBillLoadOne.getDynamicObject("fbasedataid").getLong("id"));
        }

        // Compares the sets by size and then both ways. Duplicate ids collapse, so a bill picked
        // twice counts once.
        if (tenListBillIdSet.size() != tenListBillLoadIdSet.size()) {
            return true;
        }

        for (Long tenListBillLoadId : tenListBillLoadIdSet) {
            if (!tenListBillIdSet.contains(tenListBillLoadId)) {
                return true;
            }
        }

        for (Long tenListBillId : tenListBillIdSet) {
            if (!tenListBillLoadIdSet.contains(tenListBillId)) {
                return true;
            }
        }

        // 2、基准列和去掉(最高，最低)是否发生变化
        String baseColumn = dataEntity.getString("basecolumn");
        String baseColumnLoad = bidClearSettingLoad.getString("basecolumn");
        // StringUtils.equals treats two nulls as equal, so a basecolumn that stays empty is not a
        // change.
        if (!StringUtils.equals(baseColumnLoad, baseColumn)) {
            return true;
        }

        int canclehighestnum = dataEntity.getInt("canclehighestnum");
        int canclehighestnumLoad = bidClearSettingLoad.getInt("canclehighestnum");
        if (canclehighestnum != canclehighestnumLoad) {
            return true;
        }

        int canclelowestnum = dataEntity.getInt("canclelowestnum");
        int canclelowestnumLoad = bidClearSettingLoad.getInt("canclelowestnum");
        if (canclelowestnum != canclelowestnumLoad) {
            return true;
        }

        // 3、设置表分录数据是否发生变化
        // 3.1、分录行是否一样
        DynamicObjectCollection setEntryColl = dataEntity.getDynamicObjectCollection("setentry");

        // Row ids expose rows that were added or removed. New rows carry no stored id yet, so any
        // difference here counts as a change.
        Set<Long> setEntryIdSet = new HashSet<>();
        for (DynamicObject setEntryOne : setEntryColl) {
            setEntryIdSet.add(setEntryOne.getLong("id"));
        }
        DynamicObjectCollection setEntryCollLoad = bidClearSettingLoad.getDynamicObjectCollection("setentry");
        Set<Long> setEntryLoadIdSet = new HashSet<>();
        for (DynamicObject setEntryLoadOne : setEntryCollLoad) {
            setEntryLoadIdSet.add(setEntryLoadOne.getLong("id"));
        }

        if (setEntryIdSet.size() != setEntryLoadIdSet.size()) {
            return true;
        }

        for (Long setEntryLoadId : setEntryLoadIdSet) {
            if (!setEntryIdSet.contains(setEntryLoadId)) {
                return true;
            }
        }

        for (Long setEntryId : setEntryIdSet) {
            if (!setEntryLoadIdSet.contains(setEntryId)) {
                return true;
            }
        }

        // 3.2、同一分录数据是否一样
        long setEntryOneId = 0;
        long setEntryLoadOneId = 0;
        for (DynamicObject setEntryOne : setEntryColl) {
            setEntryOneId = setEntryOne.getLong("id");
            for (DynamicObject setEntryLoadOne : setEntryCollLoad) {
                setEntryLoadOneId = setEntryLoadOne.getLong("id");
                if (setEntryOneId == setEntryLoadOneId) {
                    if (this.bigDecimalCom(setEntryOne.getBigDecimal("setentry_reabiaslowlow"), setEntryLoadOne.getBigDecimal("setentry_reabiaslowlow"))) {
                        return true;
                    }
                    if (this.bigDecimalCom(setEntryOne.getBigDecimal("setentry_reasonablelow"), setEntryLoadOne.getBigDecimal("setentry_reasonablelow"))) {
                        return true;
                    }
                    if (this.bigDecimalCom(setEntryOne.getBigDecimal("setentry_reasonablehigh"), setEntryLoadOne.getBigDecimal("setentry_reasonablehigh"))) {
                        return true;
                    }
                    if (this.bigDecimalCom(setEntryOne.getBigDecimal("setentry_reabiashighhigh"), setEntryLoadOne.getBigDecimal("setentry_reabiashighhigh"))) {
                        return true;
                    }
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Returns true when the values differ. Two nulls count as equal, and compareTo ignores scale,
     * so 5 and 5.00 count as equal here, unlike the equals check in propertyChanged.
     */
    protected boolean bigDecimalCom(BigDecimal bigDecimal, BigDecimal bigDecimal2) {
        if (bigDecimal == null && bigDecimal2 != null) {
            return true;
        }

        if (bigDecimal != null && bigDecimal2 == null) {
            return true;
        }

        if (bigDecimal != null && bigDecimal2 != null && bigDecimal.compareTo(bigDecimal2) != 0) {
            return true;
        }

        return false;
    }

    /**
     * 收集已保存的分录ID，以"###"分隔
     */
	protected String getOldSetEntryIds(DynamicObject dataEntity) {
		// Joins the stored row ids with "###"; for example, rows 101 and 102 give "101###102". It
		// returns null for an unsaved or missing record, for any stored row whose id is 0, and for
		// an empty entry.
		String entityId = MetaDataUtil.getEntityId(this.getAppId(), "bidclearsetting");
		long pkId = dataEntity.getLong("id");
		if (pkId == 0) {
			return null;
		}

		// 需要判断是否已有保存的数据
		boolean exists = QueryServiceHelper.exists(entityId, pkId);
		if (!exists) {
			return null;
		}

		// 已保存的数据
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(entityId, String.join(",", "setentry"),
				new QFilter[] { new QFilter(ID, "=", pkId) });
		if (loadSingle == null) {
			return null;
		}

		DynamicObjectCollection setEntryColl = loadSingle.getDynamicObjectCollection("setentry");
		String result = "";

		DynamicObject setEntryRow = null;
		for (int i = 0; i < setEntryColl.size(); i++) {
			setEntryRow = setEntryColl.get(i);
			if (setEntryRow.getLong(ID) == 0) {
				return null;
			}
			if (i == setEntryColl.size() - 1) {
				result += (setEntryRow.getPkValue().toString());
			}
			else {
				result += (setEntryRow.getPkValue().toString() + "###");
			}

		}

		if (!result.isEmpty()) {
			return result;
		}

		return null;
	}

    /**
     * 添加日志分录行（下发时间，下发人默认为当前人）
     */
    protected void createLogEntryRow(DynamicObject dataEntity) {
        // Adds one log row with the current time and the current user, whose id is parsed from the
        // request context's string id.
        DynamicObjectCollection logEntry = dataEntity.getDynamicObjectCollection("logentry");
        DynamicObject logEntryRow = logEntry.addNew();

        logEntryRow.set("logentry_biztime", new Date());
        logEntryRow.set("logentry_bizuser", Long.parseLong(RequestContext.get().getUserId()));
    }

    /**
     * A null operation result is treated as failure. After each successful save the result page
     * opens; after a successful loglist the log list opens.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        boolean success = operationResult == null ? false : operationResult.isSuccess();

        if (StringUtils.equals("save", operateKey) && success) {
            String cacheNeedUpdate = this.getPageCache().get(CACHENEEDUPDATE);
            if (Boolean.valueOf(cacheNeedUpdate)) {
            }

            // 打开清标结果页面
            this.showBidClearMainPage();
        }
        else if (StringUtils.equals("loglist", operateKey) && success) {
            // 下发日志
            this.showBidClearLogForm();
        }

        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * 下发日志
     */
    protected void showBidClearLogForm() {
        // Opens the log list as a read-only modal and passes this bill's primary key as
        // "bidClearSettingId". It needs a saved bill so that the key exists.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        FormShowParameter form = new FormShowParameter();
        form.setFormId("npbm_bidclearloglist");
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setCustomParam("bidClearSettingId", dataEntity.getPkValue().toString());
        form.setStatus(OperationStatus.VIEW);
        form.setAppId(this.getModel().getDataEntityType().getAppId());

        this.getView().showForm(form);
    }

    /**
     * 设置投标文件弹框内数据
     */
    protected void setTenListBillQFilter(BeforeF7SelectEvent event, DynamicObject dataEntity) {
        // Cancels the picker with a tip until both the project and the section are chosen;
        // otherwise it applies the same filter that the default loading uses.
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        DynamicObject bidSection = dataEntity.getDynamicObject("bidsection");

        if (bidProject == null) {
            this.getView().showTipNotification("请先选择招标立项。");
            event.setCancel(true);

            return;
        }

        if (bidSection == null) {
            this.getView().showTipNotification("请先选择标段。");
            event.setCancel(true);

            return;
        }

        // 过滤条件：招标立项、启用、投标文件
        QFilter qFilter = this.getTenListBillQfilter(bidProject, bidSection);

        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Matches bills of this project that are enabled and have billtype "tender". The section
     * condition is added only for projects that use multiple sections.
     */
    protected QFilter getTenListBillQfilter(DynamicObject bidProject, DynamicObject bidSection) {
        QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        qFilter.and(new QFilter("enable", "=", true));
        qFilter.and(new QFilter("billtype", "=", "tender"));
        // 项目启用标段时，只过滤当前标段投标文件。
        if (bidProject.getBoolean("enablemultisection")) {
            qFilter.and(new QFilter("sectionname", "=", bidSection.getPkValue()));
        }

        return qFilter;
    }

    /**
     * 设置标段值
     */
    protected void setBidSectionQFilter(BeforeF7SelectEvent event, DynamicObject dataEntity) {
        // Limits the section picker to the ids listed in the chosen project's bidsection rows. It
        // reads the project without a null check, so a project must be chosen first.
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");

        DynamicObjectCollection sectionColl = bidProject.getDynamicObjectCollection("bidsection");
        List<Long> sectionIds = new ArrayList<>(sectionColl.size());
        for (DynamicObject sectionRow : sectionColl) {
            sectionIds.add(sectionRow.getLong("id"));
        }

        QFilter qFilter = new QFilter("id", "in", sectionIds);

        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 设置招标立项过滤：按组织取有开标单的招标立项（项目启用状态下）
     * - 若当前登录人为业管，则显示全部招标立项。
     * - 若当前登录人为项目负责人，则显示其负责的招标立项。
     * - 若当前登录人为招标专员，则显示其参与的招标立项。
     */
    protected void setBidProjectQFilter(BeforeF7SelectEvent event, DynamicObject dataEntity) {
        // Builds the list of selectable projects in three steps. It collects the orgs, finds bid
        // open bills with status "O" in those orgs, and keeps their projects that have
        // isenablelist set and that the current user may see.
        DynamicObject org = dataEntity.getDynamicObject("org");
        List<Long> orgList = new ArrayList<Long>();
        // An org id cached by the parent view takes precedence over the bill's own org.
        String cacheOrgId = this.getView().getParentView().getPageCache().get("orgId");

        String orgId = cacheOrgId == null ? org.getPkValue().toString() : cacheOrgId;
        // "allOrg" expands to every org the user holds the given permission item on for
        // npbm_bidclearsetting.
        if ("allOrg".equals(orgId)) {
            long userId = Long.parseLong(RequestContext.get().getUserId());
            List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId,
                "npbm_bidclearsetting", "47150e89000000ac");

            orgList.addAll(hasPermOrgs);
        }
        else {
            orgList.add(Long.valueOf(orgId));
        }

        // 查询开标单对应的招标立项
        DynamicObjectCollection bidOpenColl = QueryServiceHelper.query("npbm_bidopen", "bidproject",
            new QFilter[] {
                new QFilter("org.id", "in", orgList), new QFilter("billstatus", "=", "O"),
                new QFilter("entitytypeid", "=", "npbm_bidopen")
            });
        // The ids can repeat, one per open bill; they are used only inside an "in" filter.
        List<Long> bidProjectOneList = bidOpenColl.stream().map(bidOpen -> bidOpen.getLong("bidproject")).collect(Collectors.toList());
        // 加载招标立项及其成员
        DynamicObject[] npbmProjectArray = BusinessDataServiceHelper.load("npbm_project", String.join(",", "isenablelist",
            "id", "memberentity", "memberentity.user", "memberentity.respbusiness", "memberentity.isdirector"), new QFilter[] { new QFilter("id", "in", bidProjectOneList) });
        // 非业管登录时，只能选择自己参与的项目
        DynamicObjectCollection memberEntity = null;
        DynamicObject user = null;
        String respBusiness = null;
        // 判断当前登录人角色
        String loginUserId = RequestContext.get().getUserId();
        // 判断是否是业管
        Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(loginUserId));
        // 如果是业管，看到所有立项
        boolean isBidAdmin = roles.contains("/V6OAY0JH+8R");

        String[] respBusinessArray = null;
        List<Long> bidProjectList = new ArrayList<>();
        // 当前立项已符合时，不再判断其余成员
        boolean breakNow = false;
        boolean isDirector = false;
        // breakNow is reset for each project; it stops the member scan once this project has been
        // added, so a project is added at most once.
        for (DynamicObject npbmProject : npbmProjectArray) {
            breakNow = false;
            if (!npbmProject.getBoolean("isenablelist")) {
                continue;
            }

            // 业管--可以看到所有这个用户是能够看到的组织的项目
            if (isBidAdmin) {
                bidProjectList.add(npbmProject.getLong("id"));
                continue;
            }

            // 判断条件:
            // 1.如果是项目负责人,并且登录人是项目负责人
            // 2.如果是招标专员,并且登录人是他
            memberEntity = npbmProject.getDynamicObjectCollection("memberentity");
            for (DynamicObject memberRow : memberEntity) {
                user = memberRow.getDynamicObject("user");
                respBusiness = memberRow.getString("respbusiness");
                isDirector = memberRow.getBoolean("isdirector");
                // Only member rows for the logged-in user count; rows with no user are skipped.
                if (user == null || !StringUtils.equals(loginUserId, user.getPkValue().toString())) {
                    continue;
                }

                // A director row for the user qualifies the project at once.
                if (isDirector) {
                    // 是项目负责人
                    bidProjectList.add(npbmProject.getLong("id"));
                    breakNow = true;
                    break;
                }

                // Otherwise the comma-separated respbusiness list must contain the token "17".
                respBusinessArray = respBusiness.split(",");
                for (String arrayOne : respBusinessArray) {
                    if (StringUtils.equals("17", arrayOne)) {
                        // 招标专员
                        bidProjectList.add(npbmProject.getLong("id"));
                        breakNow = true;
                        break;
                    }
                }

                if (breakNow) {
                    break;
                }
            }
        }

        // 过滤条件：符合条件的招标立项
        QFilter qFilter = new QFilter("id", "in", bidProjectList);

        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * This id is passed to MetaDataUtil.getEntityId to resolve the settings entity that needUpdate
     * and getOldSetEntryIds read. Overriding it changes which entity they query.
     */
    protected String getAppId() {
        return "npbm";
    }

    protected String getRelisAppId() {
        return "relis";
    }

    /**
     * Opens the result page as an editable modal and passes this bill's key as a custom parameter.
     * The caption is the project name, and for multi-section projects it adds the section name,
     * for example "Project A/Section 1". The callback id must match the check in closedCallBack.
     */
    protected void showBidClearMainPage() {
        DynamicObject dataEntity = this.getModel().getDataEntity();

        FormShowParameter form = new FormShowParameter();
        form.setFormId("npbm_clearresultmain");
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setCustomParam("bidClearSettingId", dataEntity.getPkValue().toString());
        form.setStatus(OperationStatus.EDIT);
        form.setAppId(this.getModel().getDataEntityType().getAppId());

        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        String text = bidProject.getString("name");

        // 启用多标段时，标题附加标段名称
        if (bidProject.getBoolean("enablemultisection")) {
            String bidSectionName = dataEntity.getDynamicObject("bidsection").getString("sectionname");
            text += "/" + bidSectionName;
        }

        form.setCaption(text);

        CloseCallBack callBack = new CloseCallBack(this, "npbm_clearresultmain");
        form.setCloseCallBack(callBack);

        this.getView().showForm(form);
    }

    /**
     * When the result page closes, the refresh operation runs on this form.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();

        if ("npbm_clearresultmain".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }

        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * Clears the entry and adds one row per default dimension, three in all, each with the default
     * ranges. The rows are flagged as push-changed through their entity state.
     */
    protected void initSetEntryData(DynamicObject dataEntity) {
        DynamicObjectCollection setEntryColl = dataEntity.getDynamicObjectCollection("setentry");
        setEntryColl.clear();

        for (String item : this.getDefaultAnalysisdimeArray()) {
            DynamicObject addNew = setEntryColl.addNew();
            // 维度
            addNew.set("setentry_analysisdime", item);
            // 设置默认值
            this.setRowDataDefaultValue(addNew);
            // 标识变更
            addNew.getDataEntityState().setPushChanged(true);
        }
    }

	/**
	 * Defaults to eight values in four shared pairs. Each band's upper value equals the next
	 * band's lower value: -10, -5, 5 and 10 are each used twice. The propertyChanged sync keeps
	 * these pairs equal.
	 */
	protected void setRowDataDefaultValue(DynamicObject addNew) {
		addNew.set("setentry_biaslowhigh", new BigDecimal("-10"));// 偏低：偏低高值
		addNew.set("setentry_reabiaslowlow", new BigDecimal("-10"));// 合理偏低：合理偏低低值
		addNew.set("setentry_reabiaslowhigh", new BigDecimal("-5"));// 合理偏低：合理偏低高值
		addNew.set("setentry_reasonablelow", new BigDecimal("-5"));// 合理：合理低值
		addNew.set("setentry_reasonablehigh", new BigDecimal("5"));// 合理：合理高值
		addNew.set("setentry_reabiashighlow", new BigDecimal("5"));// 合理偏高：合理偏高低值
		addNew.set("setentry_reabiashighhigh", new BigDecimal("10"));// 合理偏高：合理偏高高值
		addNew.set("setentry_biashighlow", new BigDecimal("10"));// 偏高：偏高低值
	}

    /**
     * The three dimensions every settings bill starts with. createSetEntryRowByTenListBill only
     * appends to these.
     */
    protected String[] getDefaultAnalysisdimeArray() {
        return new String[]{
                AnalysisDimeEnum.TOTALCOST.getValue(),
                AnalysisDimeEnum.SUMMARYDETAIL.getValue(),
                AnalysisDimeEnum.LISTUNITPRICE.getValue()
        };
    }

    /**
     * 依据选择的投标文件，增加维度列
     */
	protected void createSetEntryRowByTenListBill(DynamicObjectCollection tenListBillColl, DynamicObject bidClearSetting) {
		// With no bills the entry falls back to the three default rows; existing custom rows are
		// dropped.
		if (tenListBillColl.isEmpty()) {
			this.initSetEntryData(bidClearSetting);
			return;
		}

		// 依据投标文件查分析维度，并以此增加设置表分录
		DynamicObject tenBillListZero = tenListBillColl.get(0).getDynamicObject(MULTI_FBASEDATAID);

		List<String> analysisDimeList = new ArrayList<String>();
		DynamicObject tenBillList = BusinessDataServiceHelper.loadSingle(tenBillListZero.getPkValue(),
				this.getTenListBillFormId(), String.join(",", "priceintaxflag", "setentry", "setentry_tabtype",
						"setentry_pricemodel", "taxsetentry", "ratesetentry"));
		DynamicObjectCollection tenListBillSetEntryColl = tenBillList.getDynamicObjectCollection("setentry");

		String tabType = "";
		String priceModel = "";
		for (DynamicObject tenListBillSetEntryRow : tenListBillSetEntryColl) {
			tabType = tenListBillSetEntryRow.getString("setentry_tabtype");
			priceModel = tenListBillSetEntryRow.getString("setentry_pricemodel");
			this.addAnalysisDimeToList(tabType, priceModel, analysisDimeList);
		}

		boolean priceInTaxFlag = tenBillList.getBoolean("priceintaxflag");
		DynamicObjectCollection tenListBillTaxSetEntryColl = tenBillList.getDynamicObjectCollection("taxsetentry");
		DynamicObjectCollection tenListBillRateSetEntryColl = tenBillList.getDynamicObjectCollection("ratesetentry");
		// When prices include tax, a tax or rate entry on the bill adds the indirect cost rate
		// dimension; otherwise only a rate entry adds it.
		if (priceInTaxFlag) {
			if (!tenListBillTaxSetEntryColl.isEmpty() || !tenListBillRateSetEntryColl.isEmpty()) {
				analysisDimeList.add(AnalysisDimeEnum.INDIRECTCOSTSRATE.getValue());
			}
		}
		else {
			if (!tenListBillRateSetEntryColl.isEmpty()) {
				analysisDimeList.add(AnalysisDimeEnum.INDIRECTCOSTSRATE.getValue());
			}
		}

		DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");

		List<String> hasAnalysisDimeList = new ArrayList<String>();
		for (DynamicObject setEntryRow : setEntryColl) {
			hasAnalysisDimeList.add(setEntryRow.getString("setentry_analysisdime"));
		}

		// Existing rows are kept and only dimensions not already present are appended. Rows for
		// dimensions no longer implied by the bills are not removed.
		for (String analysisDime : analysisDimeList) {
			if (hasAnalysisDimeList.contains(analysisDime)) {
				continue;
			}

			DynamicObject addNew = setEntryColl.addNew();
			// 维度
			addNew.set("setentry_analysisdime", analysisDime);

			// Rate dimensions are added without default ranges, so their boundaries start empty.
			if (StringUtils.equals(AnalysisDimeEnum.INDIRECTCOSTSRATE.getValue(), analysisDime)
					|| StringUtils.equals(AnalysisDimeEnum.MEASURESFEE_RATE.getValue(), analysisDime)) {
				continue;
			}

			// 设置默认值
			this.setRowDataDefaultValue(addNew);
		}

	}

    protected String getTenListBillFormId() {
        return "relis_tenlistbill";
    }

	/**
	 * Maps a tab type and price model to one dimension. A measures-cost tab maps to the price or
	 * rate dimension by price model, and adds nothing for any other model. Other tab types not
	 * listed add nothing either.
	 */
	protected void addAnalysisDimeToList(String tabType, String priceModel, List<String> analysisDimeList) {
		String analysisDime = "";

		switch (TabTypeEnum.getValueByValue(tabType)) {
			case MEASURECOST:// 措施费用
				if (StringUtils.equals(PriceModelEnum.PRICE.getValue(), priceModel)) {
					// 总价
					analysisDime = AnalysisDimeEnum.MEASURESFEE_PRICE.getValue();
				}
				else if (StringUtils.equals(PriceModelEnum.RATE.getValue(), priceModel)) {
					// 费率
					analysisDime = AnalysisDimeEnum.MEASURESFEE_RATE.getValue();
				}
				break;
			case MATERLOSSRATE:
				// 材料损耗率
				analysisDime = AnalysisDimeEnum.MATERIALLOSSRATE.getValue();
				break;
			case SPORADICPROJECT:
				// 零星项目
				analysisDime = AnalysisDimeEnum.SPORADICUNITPRICE.getValue();
				break;
			case TENTATIVEPROJECT:
				// 暂定项目
				analysisDime = AnalysisDimeEnum.TENTATIVEUNITPRICE.getValue();
				break;
			default:
				break;
		}

		if (!StringUtils.isEmpty(analysisDime)) {
			analysisDimeList.add(analysisDime);
		}
	}

    /**
     * Always rewrites the skip flag. It is true only when a restore follows, and that restore's
     * echo is then swallowed by propertyChanged.
     */
    protected void updateSetEntryRowData(Object oldVal, String fieldKey, int rowIndex, boolean needRollBack) {
        this.setCacheSkipPropertyChanged(needRollBack);
        if (needRollBack) {
            this.getModel().setValue(fieldKey, oldVal, rowIndex);
        }
    }

    protected void setCacheSkipPropertyChanged(boolean needSkip) {
        this.getPageCache().put(CACHESKIPPROPERTYCHANGED, String.valueOf(needSkip));
    }

    /**
     * A missing cache entry reads as false.
     */
    protected boolean needSkipPropertyChanged() {
        String cacheSkipPropertyChanged = this.getPageCache().get(CACHESKIPPROPERTYCHANGED);
        return cacheSkipPropertyChanged == null ? false : Boolean.valueOf(cacheSkipPropertyChanged);
    }

	/**
	 * 按字段顺序检核当前值，不满足返回true
	 */
	protected boolean checkRowDataByReaBiasHighHigh(String fieldKey, int rowIndex, BigDecimal newVal) {
		return this.checkRowDataByFieldKey(fieldKey, rowIndex, newVal);
	}

    /**
     * Checks that newVal stays strictly between its neighbours in the ascending field order. A
     * later field that is less than or equal to newVal is recorded as lessThanProperty; an earlier
     * field that is greater than or equal to it is recorded as moreThanProperty. Example with the
     * defaults -10, -5, 5 and 10: setting reasonablelow to 6 meets reasonablehigh (5), so the
     * change is rejected with "…合理低值当前值应小于合理高值".
     */
    protected boolean checkRowDataByFieldKey(String fieldKey, int rowIndex, BigDecimal newVal) {
		// Clearing a boundary is always accepted, so no rollback happens.
		if (newVal == null) {
			return false;
		}

		String lessThanProperty = "";
		String moreThanProperty = "";

		// 字段按从小到大排列
		String[] entryPropertyArrayAsc = this.getEntryPropertyArrayAsc();

		// The model row already holds newVal for fieldKey, but the loops skip the current index,
		// so it is never compared with itself.
		DynamicObject rowData = (DynamicObject)this.getModel().getEntryEntity("setentry").get(rowIndex);

		// 定位当前字段的位置
		int currentIndex = 0;
		int length = entryPropertyArrayAsc.length;

		BigDecimal columnNumber = BigDecimal.ZERO;
		String arrayOne = "";
		Object columnData = null;

		for (int i = 0; i < length; i++) {
			if (StringUtils.equals(fieldKey, entryPropertyArrayAsc[i])) {
				currentIndex = i;
				break;
			}
		}

		// 验证不大于等于后面的字段
		for (int i = currentIndex + 1; i < length; i++) {
			arrayOne = entryPropertyArrayAsc[i];
			columnData = rowData.get(arrayOne);
			if (columnData != null) {
				columnNumber = (BigDecimal)columnData;
				if (newVal.compareTo(columnNumber) == 1 // 大于
                        || newVal.compareTo(columnNumber) == 0) { // 等于
					lessThanProperty = arrayOne;
				}
			}
		}

		// 验证不小于等于前面的字段
		columnNumber = BigDecimal.ZERO;
		arrayOne = "";
		columnData = null;
		// Descending scan. The last conflict kept is the lowest-index field.
		if (currentIndex > 0) {
			for (int i = currentIndex - 1; i >= 0; i--) {
				arrayOne = entryPropertyArrayAsc[i];
				columnData = rowData.get(arrayOne);
				if (columnData != null) {
					columnNumber = (BigDecimal)columnData;
					if (newVal.compareTo(columnNumber) == -1 // 小于
                            || newVal.compareTo(columnNumber) == 0) {// 等于
						moreThanProperty = arrayOne;
					}
				}
			}
		}

		// 都没有冲突，则能够录入
		if (StringUtils.isEmpty(lessThanProperty) && StringUtils.isEmpty(moreThanProperty)) {
			return false;
		}

		// 有冲突，提示并回退
		String tipMessage = this.getTipMessageInfo(fieldKey, rowIndex, lessThanProperty, moreThanProperty);
		this.getView().showTipNotification(tipMessage);

		return true;
	}

    /**
     * 获取提示信息
     */
    protected String getTipMessageInfo(String fieldKey, int rowIndex, String  lessThanProperty, String moreThanProperty) {
        // Builds the message from the entry's display name, the row number counted from 1, and
        // field labels. When both sides conflict, only the "should be greater than" message is
        // returned.
        DynamicObjectCollection setEntry = this.getModel().getEntryEntity("setentry");
        DynamicObjectType setEntryType = setEntry.getDynamicObjectType();

        String entryName = setEntryType.getDisplayName().getLocaleValue();

        // 比当前值大的字段
        String lessThanPropertyName = this.getDisPlayNameByFieldKey(lessThanProperty);

        // 比当前值小的字段
        String moreThanPropertyName = this.getDisPlayNameByFieldKey(moreThanProperty);

        // 当前值
        String fieldName = this.getDisPlayNameByFieldKey(fieldKey);

        String result = "";
        int lineSeq = (rowIndex + 1);
        if (!StringUtils.isEmpty(moreThanProperty)) {
            return entryName + "第" + lineSeq + "行：" + fieldName + "当前值应大于" + moreThanPropertyName;
        }

        if (!StringUtils.isEmpty(lessThanProperty)) {
            return entryName + "第" + lineSeq + "行：" + fieldName + "当前值应小于" + lessThanPropertyName;
        }

        return result;
    }

    /**
     * 根据字段标识返回字段显示名称
     */
    protected String getDisPlayNameByFieldKey(String fieldKey) {
        // Unknown keys map to an empty label.
        String displayName = "";
        switch (fieldKey) {
            case "setentry_biaslowlow":
                displayName = "偏低低值";
                break;
            case "setentry_biaslowhigh":
                displayName = "偏低高值";
                break;
            case "setentry_reabiaslowlow":
                displayName = "合理偏低低值";
                break;
            case "setentry_reabiaslowhigh":
                displayName = "合理偏低高值";
                break;
            case "setentry_reasonablelow":
                displayName = "合理低值";
                break;
            case "setentry_reasonablehigh":
                displayName = "合理高值";
                break;
            case "setentry_reabiashighlow":
                displayName = "合理偏高低值";
                break;
            case "setentry_reabiashighhigh":
                displayName = "合理偏高高值";
                break;
            case "setentry_biashighlow":
                displayName = "偏高低值";
                break;
            case "setentry_biashighhigh":
                displayName = "偏高高值";
                break;
        }

        return displayName;
	}

	/**
	 * Reverses the fresh array returned by getEntryPropertyArrayAsc in place by swapping ends.
	 * With 4 keys it swaps 0 with 3 and 1 with 2.
	 */
	protected String[] getEntryPropertyArrayDesc() {
		String[] originArray = this.getEntryPropertyArrayAsc();

		int length = originArray.length;
		String temp = "";
		for (int i = 0; i < (length / 2); i++) {
			temp = originArray[i];
			originArray[i] = originArray[length - i - 1];
			originArray[length - i - 1] = temp;
		}

		return originArray;
	}

    /**
     * This order is the order checkRowDataByFieldKey enforces. A new boundary field must be placed
     * by value, or the checks compare the wrong neighbours.
     */
    protected String[] getEntryPropertyArrayAsc() {
        return new String[]{
                "setentry_reabiaslowlow",// 合理偏低低值
                "setentry_reasonablelow",// 合理低值
                "setentry_reasonablehigh",// 合理高值
                "setentry_reabiashighhigh"// 合理偏高高值
        };
    }

    /**
     * 按字段顺序检核当前值，不满足返回true
     */
    protected boolean checkRowDataByReasonableHigh(String fieldKey, int rowIndex, BigDecimal newVal) {
        return this.checkRowDataByFieldKey(fieldKey, rowIndex, newVal);
    }

    /**
     * 按字段顺序检核当前值，不满足返回true
     */
    protected boolean checkRowDataByReasonableLow(String fieldKey, int rowIndex, BigDecimal newVal) {
        return this.checkRowDataByFieldKey(fieldKey, rowIndex, newVal);
    }

    /**
     * 按字段顺序检核当前值，不满足返回true
     */
    protected boolean checkRowDataByReaBiasLowLow(String fieldKey, int rowIndex, BigDecimal newVal) {
        return this.checkRowDataByFieldKey(fieldKey, rowIndex, newVal);
    }

    /**
     * If the model raises propertyChanged for the copied field, its key matches no case in the
     * switch, and that call only resets the skip flag to false.
     */
    protected void setRowDataByReaBiasHighHigh(String fieldKey, int rowIndex, BigDecimal newVal) {
        this.getModel().setValue("setentry_biashighlow", newVal, rowIndex);
    }

    protected void setRowDataByReasonableHigh(String fieldKey, int rowIndex, BigDecimal newVal) {
        this.getModel().setValue("setentry_reabiashighlow", newVal, rowIndex);
    }

    protected void setRowDataByReasonableLow(String fieldKey, int rowIndex, BigDecimal newVal) {
        this.getModel().setValue("setentry_reabiaslowhigh", newVal, rowIndex);
    }

    protected void setRowDataByReaBiasLowLow(String fieldKey, int rowIndex, BigDecimal newVal) {
        this.getModel().setValue("setentry_biaslowhigh", newVal, rowIndex);
    }
}
