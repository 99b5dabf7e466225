/*
 * Total-price comparison form plugin: before binding, it fills a display unit name for each data
 * entry row and records in the page cache whether the deviation-rate cells should be recoloured.
 * The cached flag is read back when the parent asks for cell colours, so beforeBindData must run
 * first. The flag is computed from the first row's tender list bill tax setting and the bid clear
 * setting's base column, both queried by id.
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.totalcostcom;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.repc.npbm.common.constant.enums.BaseColumnEnum;
import kd.repc.npbm.formplugin.bidlist.bidclear.detailcom.ReDetailCompareTempFormPlugin;

/**
 * description: 总价比较表单插件
 */
public class ReTotalCostComFormPlugin extends ReDetailCompareTempFormPlugin {
    protected static final String TRUE = "true";
    protected static final String FALSE = "false";
    protected static final String NEEDUPDATECELLCOLOR = "needUpdateCellColor";
    @Override
    public void beforeBindData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dataEntryColl = dataEntity.getDynamicObjectCollection("dataentry");
        // Rows whose data source is neither "tenderlist" nor "basecolumn" keep their existing unit
        // name.
        for (DynamicObject dataEntryRow : dataEntryColl) {
            String dataSource = dataEntryRow.getString("dataentry_datasource");
            // 单位名称
            if (StringUtils.equals("tenderlist", dataSource)) {
                dataEntryRow.set("dataentry_unitname", this.getUnitName(dataEntryRow.getDynamicObject("dataentry_tenlistbill")));
            } else if (StringUtils.equals("basecolumn", dataSource)) {
                dataEntryRow.set("dataentry_unitname", this.getBaseColumnName());
            }
        }
        // 是否更新偏差率单元格颜色
        boolean needUpdateCellColor = this.needUpdateCellColor();
        // The flag is stored as the text "true" or "false" before super.beforeBindData, so the
        // colour update triggered during binding can already read it.
        getPageCache().put(NEEDUPDATECELLCOLOR,String.valueOf(needUpdateCellColor));
        super.beforeBindData(e);
    }

    /**
     * 获取单位名称：投标单位名称 + 报价轮次
     */
    protected String getUnitName(DynamicObject tenListBill) {
        // Expects a non-null bill with a tender unit; for example, unit name "A" with offerrounds
        // 2 yields "A第2次报价".
        DynamicObject tenderUnit = tenListBill.getDynamicObject("tenderunit");
        int offerrounds = tenListBill.getInt("offerrounds");
        return tenderUnit.getString("name") + "第" + offerrounds + "次报价";
    }

    /**
     * 获取基准列名称
     */
    protected String getBaseColumnName() {
        return "基准价";
    }

    @Override
    protected void updateDataEntryCellColor(String[] propertyNames){
        String needUpdateCellColor = getPageCache().get(NEEDUPDATECELLCOLOR);
        String[] propertyArray = null;
        // Boolean.valueOf treats a missing cache entry or any text other than "true" as false,
        // giving a null property array.
        if(Boolean.valueOf(needUpdateCellColor)) {
            propertyArray = new String[]{"dataentry_devirate"};
        } else{
            propertyArray = null;
        }
        // The incoming propertyNames are ignored; only the cached flag decides which columns are
        // passed on.
        super.updateDataEntryCellColor(propertyArray);
    }

    protected boolean needUpdateCellColor() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dataEntryColl = dataEntity.getDynamicObjectCollection("dataentry");
        //判断单价是否含税 true 含税 false不含税
        boolean priceInTaxFlag = false;
        if(!dataEntryColl.isEmpty()){
            DynamicObject firstRow = dataEntryColl.get(0);
            DynamicObject tenListBill = firstRow.getDynamicObject("dataentry_tenlistbill");
            if(tenListBill != null){
                DynamicObject tenListBillLoad = QueryServiceHelper.queryOne("relis_tenlistbill", String.join(",", "priceintaxflag"),
                        new QFilter[]{new QFilter("id", "=", tenListBill.getPkValue())});
                priceInTaxFlag = tenListBillLoad.getBoolean("priceintaxflag");
            }
        }
        // 单价不含税且基准列为最低价、次低价或平均价时，不更新单元格颜色
        DynamicObject bidClearSettingLoad = QueryServiceHelper.queryOne("npbm_bidclearsetting", String.join(",", "basecolumn"),
                new QFilter[]{new QFilter("id", "=", dataEntity.getLong("bidclearsettingid"))});
        String baseColumn = bidClearSettingLoad.getString("basecolumn");
        // Example: a tax-exclusive price with base column LOWEST returns false; a tax-inclusive
        // price returns true whatever the base column.
        if(!priceInTaxFlag && (StringUtils.equals(BaseColumnEnum.LOWEST.getValue(),baseColumn) || StringUtils.equals(BaseColumnEnum.LOWER.getValue(),baseColumn) || StringUtils.equals(BaseColumnEnum.AVERAGE.getValue(),baseColumn))){
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected boolean needContinue(boolean needContinue,DynamicObject dataEntryRow){
        // Base-column rows always continue; other rows keep the caller's decision.
        if(StringUtils.equals("basecolumn", dataEntryRow.getString("dataentry_datasource"))){
            needContinue = true;
        }
        return needContinue;
    }

}
