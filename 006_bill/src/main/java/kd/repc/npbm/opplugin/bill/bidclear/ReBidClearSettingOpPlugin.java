/*
 * Keeps the analysis bills of a bid clearing setting in step with the setting itself. A validator
 * is registered for the operation. On delete, every bill whose bidclearsettingid equals the
 * setting's key is removed across seven entities. On save, and only when updateflag is set, the
 * following happens in order: the tenbackview data is refreshed, all six analysis entities are
 * wiped if a setup row was removed, each setup row's dimension is regenerated, and the summary
 * detail is built last from the unit price and measure fee results.
 */
package kd.repc.npbm.opplugin.bill.bidclear;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.repc.common.util.MetaDataUtil;
import kd.repc.npbm.business.Helper.ReIndirectRateComServiceHelper;
import kd.repc.npbm.business.Helper.ReMeaCostComServiceHelper;
import kd.repc.npbm.business.Helper.ReMeaRateComServiceHelper;
import kd.repc.npbm.business.Helper.ReSummaryDetailServiceHelper;
import kd.repc.npbm.business.Helper.ReTenBackViewServiceHelper;
import kd.repc.npbm.business.Helper.ReTotalCostComServiceHelper;
import kd.repc.npbm.business.Helper.ReUnitPriceComServiceHelper;
import kd.repc.npbm.common.constant.enums.AnalysisDimeEnum;

/**
 * description: [新造价招投标清标操作插件]
 *
 */
public class ReBidClearSettingOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps whatever the base class registers and adds ReBidClearSettingValidator, which on
        // save checks the selected document count against the base column settings.
        super.onAddValidators(e);
        // 数据校验
        ReBidClearSettingValidator validator = new ReBidClearSettingValidator();
        e.addValidator(validator);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Each data entity is handled on its own, so a batch delete or save processes every
            // setting independently.
            if(StringUtils.equals("delete", operationKey)){
                deleteAllSonPageData(dataEntity.getPkValue());
            } else if (StringUtils.equals("save", operationKey)) {
                // 保存的时候判断，若设定信息或是监控信息发生变化，同步相应数据
                boolean updateFlag = dataEntity.getBoolean("updateflag");
                // Without updateflag, a save leaves every analysis bill untouched.
                if(updateFlag){
                    startUpdateSonPageData(dataEntity);
                    // Cleared only after startUpdateSonPageData has run, because its deletion
                    // check reads setentryrowids.
                    dataEntity.set("setentryrowids", null);
                    dataEntity.set("updateflag", false);
                }
            }
        }
    }

    /**
     * description: 主表监控信息或是设定信息变化时,启动所有分析页签更新
     * @param dataEntity
     *
     */
    protected void startUpdateSonPageData(DynamicObject dataEntity){
        // 十标回看重置
        updateTenBackViewSonPageData(dataEntity);

        // 分析维度更新
        DynamicObjectCollection setEntryColl = dataEntity.getDynamicObjectCollection("setentry");
        // Deletion runs before the per-row updates; if it ran afterwards, its delete-by-setting-id
        // would also erase the data just regenerated.
        deleteAllSonPageDataOnSetEntryDelete(dataEntity);

        String analysisDime = "";
        String tabKeyId = "";
        DynamicObject unitPrice = null;
        DynamicObject meacostPrice = null;
        DynamicObject meacostRate = null;
        boolean isExistSummaryDatail = false;
        String summaryDetailanalysisDime = "";
        String summaryDetailTabKeyId = "";
        // Each row's primary key becomes the tab key id passed to the helpers, which ties an
        // analysis bill to its setup row.
        for (DynamicObject setEntryRow : setEntryColl) {
            analysisDime = setEntryRow.getString("setentry_analysisdime");
            tabKeyId = setEntryRow.getPkValue().toString();
            switch (AnalysisDimeEnum.getAnalysisDimeEnumByValue(analysisDime)) {
                case TOTALCOST:
                    updateTotalCostcomSonPageData(dataEntity,analysisDime,tabKeyId);
                    break;
                // The summary row is only recorded here; with several summary rows, the last one's
                // dimension and key are kept.
                case SUMMARYDETAIL:
                    isExistSummaryDatail = true;
                    summaryDetailanalysisDime = analysisDime;
                    summaryDetailTabKeyId = tabKeyId;
                    break;
                case LISTUNITPRICE:
                    // The returned objects for unit price and the two measure-fee dimensions feed
                    // the summary detail, and a dimension with no setup row leaves its value null.
                    unitPrice = updateUnitPriceCompareSonPageData(dataEntity,analysisDime,tabKeyId);
                    break;
                case MEASURESFEE_PRICE:
                    meacostPrice = updateMeacostPriceComSonPageData(dataEntity,analysisDime,tabKeyId);
                    break;
                case MEASURESFEE_RATE:
                    meacostRate = updateMeacostRateComSonPageData(dataEntity,analysisDime,tabKeyId);
                    break;
                case INDIRECTCOSTSRATE:
                    updateIndirectRateComSonPageData(dataEntity,analysisDime,tabKeyId);
                    break;
            }
        }
        // Deferred until after the loop so the unit price and measure-fee results exist whatever
        // the row order. For example, rows ordered summary first and unit price second still pass
        // the unit price result.
        if(isExistSummaryDatail){
            updateSummaryDetailSonPageData(dataEntity,summaryDetailanalysisDime,summaryDetailTabKeyId,unitPrice,meacostPrice,meacostRate);
        }

    }

    /**
     * description: 分析设置新增或者修改时,删除不存在的分析维度所对应的单据
     * @param bidClearSetting
     *
     */
    protected void deleteAllSonPageDataOnSetEntryDelete(DynamicObject bidClearSetting){
        // setentryrowids holds the previous row ids joined by "###"; when it is null or empty
        // there is nothing to compare and nothing is deleted.
        String oldRowIds = bidClearSetting.getString("setentryrowids");
        if(oldRowIds != null && !oldRowIds.isEmpty()){
            boolean needDelete = false;
            DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
            // This list collects the ids of the current setup rows.
            List<String> oldRowIdList = new ArrayList<>(setEntryColl.size());
            for (DynamicObject setEntryRow : setEntryColl) {
                oldRowIdList.add(setEntryRow.getPkValue().toString());
            }
            String[] oldRowIdArray =  oldRowIds.split("###");
            // Only removed rows trigger deletion. For example, old "101###102" against current
            // rows 101 and 103 finds 102 missing; added rows alone never trigger it.
            for(String oldRowId:oldRowIdArray){
                if(!oldRowIdList.contains(oldRowId)){
                    needDelete = true;
                    break;
                }
            }
            if(!needDelete){
                return;
            }
            Object bidClearSettingId = bidClearSetting.getPkValue();
            // One missing row wipes the analysis bills of all six dimensions, not just the removed
            // one, and the loop in startUpdateSonPageData then rebuilds the remaining rows;
            // tenbackview is not deleted here.
            DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(), "totalcostcom"),new QFilter[]{new QFilter("bidclearsettingid","=",bidClearSettingId)});
            DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(), "summarydetail"),new QFilter[]{new QFilter("bidclearsettingid","=",bidClearSettingId)});
            DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(),"unitpricecompare"),new QFilter[]{new QFilter("bidclearsettingid","=",bidClearSettingId)});
            DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(), "meacostcom_price"),new QFilter[]{new QFilter("bidclearsettingid","=",bidClearSettingId)});
            DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(), "meacostcom_rate"),new QFilter[]{new QFilter("bidclearsettingid","=",bidClearSettingId)});
            DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(), "indirectratecom"),new QFilter[]{new QFilter("bidclearsettingid","=",bidClearSettingId)});
        }
    }

    /**
     * description: 更新分析页“措施费-费率”数据
     * @param dataEntity
     * @param analysisDime
     * @param tabKeyId
     * @return kd.bos.dataentity.entity.DynamicObject
     *
     */
    protected DynamicObject updateMeacostRateComSonPageData(DynamicObject dataEntity, String analysisDime, String tabKeyId){
        // Returns the helper's result so the summary detail can use it.
        return ReMeaRateComServiceHelper.updateMeasurePriceFromBidClearSetting(dataEntity,analysisDime,tabKeyId);
    }
    /**
     * description: 更新分析页“间接费率”数据
     * @param dataEntity
     * @param analysisDime
     * @param tabKeyId
     *
     */
    protected void updateIndirectRateComSonPageData(DynamicObject dataEntity, String analysisDime, String tabKeyId) {
        ReIndirectRateComServiceHelper.updateRateComFromBidClearSetting(dataEntity,analysisDime,tabKeyId);
    }
    /**
     * description: 更新分析页“措施费合价” 数据
     * @param dataEntity
     * @param analysisDime
     * @param tabKeyId
     * @return kd.bos.dataentity.entity.DynamicObject
     *
     */
    protected DynamicObject updateMeacostPriceComSonPageData(DynamicObject dataEntity, String analysisDime, String tabKeyId) {
        return ReMeaCostComServiceHelper.updateMeasurePriceFromBidClearSetting(dataEntity,analysisDime,tabKeyId);
    }
    /**
     * description: 更新分析页“清单综合单价” 数据
     * @param dataEntity
     * @param analysisDime
     * @param tabKeyId
     * @return kd.bos.dataentity.entity.DynamicObject
     *
     */
    protected DynamicObject updateUnitPriceCompareSonPageData(DynamicObject dataEntity, String analysisDime, String tabKeyId) {
        return ReUnitPriceComServiceHelper.updateUnitPriceFromBidClearSetting(dataEntity,analysisDime,tabKeyId);
    }

    /**
     * description: 更新分析页“汇总明细” 数据
     * @param dataEntity
     * @param analysisDime
     * @param tabKeyId
     * @param unitPrice
     * @param meacostPrice
     * @param meacostRate
     *
     */
    protected void updateSummaryDetailSonPageData(DynamicObject dataEntity, String analysisDime, String tabKeyId, DynamicObject unitPrice, DynamicObject meacostPrice, DynamicObject meacostRate) {
        ReSummaryDetailServiceHelper.updateSummaryDetailFromBidClearSetting(dataEntity,analysisDime,tabKeyId,unitPrice,meacostPrice,meacostRate);
    }
    /**
     * description: 分析维度为总造价建模
     * @param dataEntity
     * @param analysisDime
     * @param tabKeyId
     *
     */
    protected void updateTotalCostcomSonPageData(DynamicObject dataEntity,String analysisDime,String tabKeyId) {
        ReTotalCostComServiceHelper.updateTotalCostComFromBidClearSetting(dataEntity,analysisDime,tabKeyId);
    }

    /**
     * description: 设定信息或是监控信息;主单数据有变化，用于十标回看单据更新
     * @param dataEntity
     *
     */
    protected void updateTenBackViewSonPageData(DynamicObject dataEntity){
        ReTenBackViewServiceHelper.updateTenBackViewFromBidClearSetting(dataEntity);
    }

    /**
     * Called on delete, and unlike the set-entry check it also removes tenbackview. The unit price
     * and both measure-fee entities are filtered by the key as a string, the others by the raw key
     * value.
     */
    protected void deleteAllSonPageData(Object bidClearSettingId){
        DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(), "tenbackview"),new QFilter[]{new QFilter("bidclearsettingid","=",bidClearSettingId)});
        DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(), "totalcostcom"),new QFilter[]{new QFilter("bidclearsettingid","=",bidClearSettingId)});
        DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(), "summarydetail"),new QFilter[]{new QFilter("bidclearsettingid","=",bidClearSettingId)});
        DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(),"unitpricecompare"),new QFilter[]{new QFilter("bidclearsettingid","=",String.valueOf(bidClearSettingId))});
        DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(), "meacostcom_price"),new QFilter[]{new QFilter("bidclearsettingid","=",String.valueOf(bidClearSettingId))});
        DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(), "meacostcom_rate"),new QFilter[]{new QFilter("bidclearsettingid","=",String.valueOf(bidClearSettingId))});
        DeleteServiceHelper.delete(MetaDataUtil.getEntityId(getAppId(), "indirectratecom"),new QFilter[]{new QFilter("bidclearsettingid","=",bidClearSettingId)});
    }

    /**
     * Prefix passed to MetaDataUtil.getEntityId for every analysis entity; it is protected so a
     * subclass can override it.
     */
    protected String getAppId(){
        return "npbm";
    }
}
