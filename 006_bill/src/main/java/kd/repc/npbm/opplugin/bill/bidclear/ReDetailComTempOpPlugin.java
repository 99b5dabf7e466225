/*
 * Pushes the thresholds edited in a clearing template back into its bid clearing setting. On
 * "saveandquery", the setting named by bidclearsettingid is loaded with a fixed property list. The
 * setup row whose key equals tabentrykey and whose analysis dimension matches is then located.
 * That row's boundary columns are overwritten if any of the four template values differ. Only when
 * something changed is the clearing date stamped, a log row added for the current user and the
 * setting saved.
 */
package kd.repc.npbm.opplugin.bill.bidclear;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description: [清标模板，更新清标设定差异率]
 *
 */
public class ReDetailComTempOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Other operations leave the setting as it is.
            if (StringUtils.equals("saveandquery", operationKey)) {
                // 暂存,更新清标设定对应页签表格
                updateBidClearSetting(dataEntity);
            }
        }
    }

    /**
     * description: 更新清标设定对应页签表格
     * @param dataEntity
     *
     */
    protected void updateBidClearSetting(DynamicObject dataEntity){
        String tabEntryKey = dataEntity.getString("tabentrykey");
        long bidClearSettingId = dataEntity.getLong("bidclearsettingid");
        String analysisDime = dataEntity.getString("analysisdime");
        // Only the listed properties are loaded, so any field read below from the setting or its
        // entries must appear in this list.
        DynamicObject bidClearSetting = BusinessDataServiceHelper.loadSingle(bidClearSettingId,getAppId()+"_bidclearsetting", String.join(","
                , "bidcleardate", "setentry"
                ,"setentry_analysisdime","setentry_biaslowlow","setentry_biaslowhigh"
                ,"setentry_reabiaslowlow","setentry_reabiaslowhigh"
                ,"setentry_reasonablelow","setentry_reasonablehigh"
                ,"setentry_reabiashighlow","setentry_reabiashighhigh"
                ,"setentry_biashighlow","setentry_biashighhigh"
                ,"logentry","logentry_biztime"
                ,"logentry_bizuser"));
        DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
        boolean needUpdate = false;
        for (DynamicObject setEntryRow : setEntryColl) {
            // Both the row key and the dimension must match; with no matching row, needUpdate
            // stays false and nothing is saved.
            if(StringUtils.equals(tabEntryKey,setEntryRow.getPkValue().toString()) && StringUtils.equals(analysisDime,setEntryRow.getString("setentry_analysisdime"))){
                needUpdate = updateSetEntryRowData(dataEntity,setEntryRow);
                break;
            }
        }
        if(needUpdate){
            bidClearSetting.set("bidcleardate",new Date());
            DynamicObjectCollection logEntry = bidClearSetting.getDynamicObjectCollection("logentry");
            DynamicObject logEntryRow = logEntry.addNew();
            logEntryRow.set("logentry_biztime",new Date());
            // The request context's user id is a string parsed to a long for the user field, and a
            // non-numeric id would throw NumberFormatException.
            logEntryRow.set("logentry_bizuser",Long.parseLong(RequestContext.get().getUserId()));
            SaveServiceHelper.save(new DynamicObject[]{bidClearSetting});
        }
    }

    /**
     * description: 更新清标设定中不同分析页签表格中数据
     * @param dataEntity
     * @param setEntryRow
     * @return boolean
     *
     */
    protected boolean updateSetEntryRowData(DynamicObject dataEntity,DynamicObject setEntryRow){
        boolean needUpdate = false;
        BigDecimal reaBiasLowLow = dataEntity.getBigDecimal("reabiaslowlow");
        BigDecimal reaSonableLow = dataEntity.getBigDecimal("reasonablelow");
        BigDecimal reaSonableHigh = dataEntity.getBigDecimal("reasonablehigh");
        BigDecimal reaBiasHighHigh = dataEntity.getBigDecimal("reabiashighhigh");

        BigDecimal loadReaBiasLowLow = setEntryRow.getBigDecimal("setentry_reabiaslowlow");
        BigDecimal loadReaSonableLow = setEntryRow.getBigDecimal("setentry_reasonablelow");
        BigDecimal loadReaSonableHigh = setEntryRow.getBigDecimal("setentry_reasonablehigh");
        BigDecimal loadReaBiasHighHigh = setEntryRow.getBigDecimal("setentry_reabiashighhigh");

        // The chain stops at the first differing value, which is enough because all four values
        // are copied below whenever any one differs.
        if(bigDecimalCom(reaBiasLowLow,loadReaBiasLowLow)){
            needUpdate = true;
        }else if(bigDecimalCom(reaSonableLow,loadReaSonableLow)){
            needUpdate = true;
        }else if(bigDecimalCom(reaSonableHigh,loadReaSonableHigh)){
            needUpdate = true;
        }else if(bigDecimalCom(reaBiasHighHigh,loadReaBiasHighHigh)){
            needUpdate = true;
        }
        // Each template value fills two adjacent boundary columns. For example, reasonablelow 0.9
        // is written to both setentry_reabiaslowhigh and setentry_reasonablelow.
        // setentry_biaslowlow and setentry_biashighhigh are not written.
        if(needUpdate){
            //需要更新
            setEntryRow.set("setentry_biaslowhigh",reaBiasLowLow);
            // 偏低（小）
            setEntryRow.set("setentry_reabiaslowlow",reaBiasLowLow);
            // 偏低（中）
            setEntryRow.set("setentry_reabiaslowhigh",reaSonableLow);
            // 合理低值
            setEntryRow.set("setentry_reasonablelow",reaSonableLow);
            // 合理高值
            setEntryRow.set("setentry_reasonablehigh",reaSonableHigh);
            // 偏高（中）
            setEntryRow.set("setentry_reabiashighlow",reaSonableHigh);
            // 偏高（大）
            setEntryRow.set("setentry_reabiashighhigh",reaBiasHighHigh);
            setEntryRow.set("setentry_biashighlow",reaBiasHighHigh);
        }
        return needUpdate;
    }

    /**
     * description: 比较两个BigDecimal是否不同
     * @param bigDecimal
     * @param bigDecimal2
     * @return boolean
     *
     */
    protected boolean bigDecimalCom(BigDecimal bigDecimal,BigDecimal bigDecimal2){
        // Two nulls count as equal, while a null against any value counts as different.
        if(bigDecimal == null && bigDecimal2 != null){
            return true;
        }else if(bigDecimal != null && bigDecimal2 == null){
            return true;
        }else if(bigDecimal != null && bigDecimal2 != null){
            // compareTo ignores scale, so 1.0 and 1.00 count as equal here, whereas equals would
            // treat them as different.
            if(bigDecimal.compareTo(bigDecimal2)!=0){
                return true;
            }
        }
        return false;
    }

    /**
     * Combined with "_bidclearsetting" to name the setting entity; it is protected so a subclass
     * can override it.
     */
    protected String getAppId(){
        return "npbm";
    }
}
