/*
 * Builds and saves one measure-fee unit-price comparison record for a bid clearing setting,
 * analysis dimension and tab row. It loads or creates the record and clears its data entry. It
 * then builds a row tree from the first tender bill's measure-cost sheets: upper rows, detail rows
 * and a fixed total row. Next it appends one sub-entry per tender bill holding that bidder's value
 * for each row, matched by full name. A base value is chosen per row from the base-column setting
 * (lowest, second lowest, trimmed average or one bill's own amounts), and each sub-entry gets its
 * deviation against it. Rows then get new ids with pid remapped, range bounds are copied from the
 * setting, and the record is saved.
 */
package kd.repc.npbm.business.Helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.repc.common.enums.BillStatusEnum;
import kd.repc.common.util.MetaDataUtil;
import kd.repc.common.util.NumberUtil;
import kd.repc.npbm.common.constant.enums.AnalysisDimeEnum;
import kd.repc.npbm.common.constant.enums.BaseColumnEnum;

//清标措施费单价清标维护表服务类
public class ReMeaCostComServiceHelper {
    /**
     * Returns null without loading or saving anything when the setting has no tender bills;
     * otherwise returns the record after saving. The call order is needed: the rows must exist
     * before setDynRowData appends sub-entries, and replacePrimaryKey must come after base values
     * are computed, because the upward sums match rows by their original id and pid strings.
     */
    public static DynamicObject updateMeasurePriceFromBidClearSetting(DynamicObject bidClearSetting, String analysisDime,String tabKeyId) {
        List<Long> tenListBillIdList = BidClearSettingServiceHelper.getTenListBillIdList(bidClearSetting);
        // With no tender bills there is nothing to compare.
        if (tenListBillIdList.isEmpty()) {
            return null;
        }
        // 读取基准列填写时选择的值
        String baseColumn = bidClearSetting.getString("basecolumn");
        //更新对象实体标识
        String entityId = MetaDataUtil.getEntityId("rebm","meacostcom_price");
        //根据当前单据的投标清标设置id,维度，页签行id 获取对应的单据对象id
        DynamicObject unitPriceIdLoad = BusinessDataServiceHelper.loadSingle(entityId, "id", new QFilter[] { new QFilter("bidclearsettingid", "=", String.valueOf(bidClearSetting.getPkValue())),new QFilter("analysisdime", "=", analysisDime) ,new QFilter("tabentrykey", "=",tabKeyId)});
        Date now = new Date();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        //需要动态更新的对象实体
        DynamicObject measurePriceCom = null;
        if (unitPriceIdLoad != null) {
            measurePriceCom = BusinessDataServiceHelper.loadSingle(unitPriceIdLoad.getPkValue(), entityId);
        } else {
            // A new record starts without an id in the database; the two values set next replace
            // whatever createNewMeasurePriceCom copied from the matching setting row.
            measurePriceCom = createNewMeasurePriceCom(bidClearSetting, entityId, now, userId);
            measurePriceCom.set("analysisdime", analysisDime);
            measurePriceCom.set("tabentrykey", tabKeyId);
        }
        DynamicObjectCollection dataEntryColl = measurePriceCom.getDynamicObjectCollection("dataentry");
        // Rows are rebuilt from scratch on every call, so no earlier row or sub-entry value
        // survives.
        dataEntryColl.clear();
        // The row tree is built from the first bidder only, and the other bidders are matched to it
        // by full name.
        DynamicObject[] meaCostPrjs=getMeaCostPrjs(tenListBillIdList.get(0));
        // setRowDatas appends into dataEntryColl and returns the same collection, so dataEntry and
        // dataEntryColl are one object from here on.
        DynamicObjectCollection dataEntry= setRowDatas(meaCostPrjs,dataEntryColl);
        //设置其他标识列数据
        setDynRowData(dataEntry,tenListBillIdList,baseColumn,bidClearSetting);
        //替换主键
        replacePrimaryKey(dataEntryColl);
        //记录修改人、修改时间
        updateOtherData(measurePriceCom,bidClearSetting,now,userId);
        // The record is saved only after all rows, sub-entries, ids and range bounds are set.
        SaveServiceHelper.save(new DynamicObject[]{  measurePriceCom });
        return measurePriceCom;
    }
    //设置其他列数据
    public static void updateOtherData(DynamicObject measurePriceCom,DynamicObject bidClearSetting,Date now,long userId){
        measurePriceCom.set("modifier", userId);
        measurePriceCom.set("modifytime", now);
        //根据设置页措施费单价维度设置合理区间
        DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
        for (DynamicObject setEntryRow : setEntryColl) {
            if (StringUtils.equals(AnalysisDimeEnum.MEASURESFEE_PRICE.getValue(), setEntryRow.getString("setentry_analysisdime"))) {
                measurePriceCom.set("reabiaslowlow", setEntryRow.get("setentry_reabiaslowlow"));
                measurePriceCom.set("reasonablelow", setEntryRow.get("setentry_reasonablelow"));
                measurePriceCom.set("reasonablehigh", setEntryRow.get("setentry_reasonablehigh"));
                measurePriceCom.set("reabiashighhigh", setEntryRow.get("setentry_reabiashighhigh"));
            }
        }
    }
    //为所有行生成新主键，并按新主键替换pid
protected static void replacePrimaryKey(DynamicObjectCollection dataEntryColl){
    // 新老主键ID对照表
    Map<String, Long> idMap = new HashMap<>();
    for (int i = 0; i < dataEntryColl.size(); i++) {
        DynamicObject dataEntryRow = (DynamicObject)dataEntryColl.get(i);
        String oldPkValue = dataEntryRow.getPkValue().toString();
        // A new long id comes from the ORM for each row, so temporary ids copied from source
        // sheets never reach the database.
        long genLongId = ORM.create().genLongId(dataEntryRow.getDataEntityType());
        idMap.put(oldPkValue,genLongId);
        dataEntryRow.set("id",genLongId);
    }
    //替换pid的值
    for (int i = 0; i < dataEntryColl.size(); i++) {
        DynamicObject dataEntryRow = (DynamicObject)dataEntryColl.get(i);
        long pid = dataEntryRow.getLong("pid");
        if (pid != 0){
            // The old pid is looked up as a string because idMap is keyed by the string form of
            // the old primary keys.
            dataEntryRow.set("pid",idMap.get(String.valueOf(pid)));
            dataEntryRow.set("seq", i+2);
        } else {
            dataEntryRow.set("seq", 1);
        }
    }
}
     //设置bos控件想要封装的数据
    protected static void setDynRowData(DynamicObjectCollection dataEntry,List<Long> tenListBillIdList,String baseColumn,DynamicObject bidClearSetting){
        //底层所有数据
        //基础数据由投标清单汇总到预审清单 key=全属性名称  value=合价列表
        Map<String, List<BigDecimal>> lastListLine=new HashMap<String, List<BigDecimal>>();
        //key=全属性名称  value=单价列表
        Map<String, List<BigDecimal>> lastListLineIner=new HashMap<String, List<BigDecimal>>();
        for (int i = 0; i < tenListBillIdList.size(); i++) {
            Long tenListBillId = tenListBillIdList.get(i);
            /*
             * 获取投标清标措施费电子单当中投标人的措施费信息
             * */
            DynamicObject[] meaCostPrjs=getMeaCostPrjs(tenListBillId);
            setTenRowDatas(meaCostPrjs,lastListLine,lastListLineIner,dataEntry,tenListBillId);
        }
        // 根据基准列的值选项 设置相应基准数据
        setStandarValue(baseColumn,lastListLine,lastListLineIner,dataEntry,tenListBillIdList,bidClearSetting);
    }

    //设置清单数据
    protected static void setTenRowDatas(DynamicObject[] specialPrjs,Map<String, List<BigDecimal>> lastListLine,Map<String, List<BigDecimal>> lastListLineIner,DynamicObjectCollection dataEntry,Long tenListBillId) {
        BigDecimal fixedRowAmount = BigDecimal.ZERO;
        Map<String, BigDecimal> tenRowData=new HashMap<String,BigDecimal>();
        for (DynamicObject specialPrj : specialPrjs) {
            DynamicObjectCollection tarDataEntry = specialPrj.getDynamicObjectCollection("dataentry");
            Map<String,BigDecimal> amountData=setData(tarDataEntry);
            tenRowData.putAll(amountData);
            //叶子节点数据收集给最后一列
            tenDetailLine(tarDataEntry,tenRowData,lastListLine,lastListLineIner);
            //设置措施费合计
            fixedRowAmount = setFixedRowAmount(tarDataEntry,amountData,fixedRowAmount);
            // The key equals the fixed row's full name, so the total row finds this bidder's
            // running total in tenRowData.
            tenRowData.put("措施费合计", fixedRowAmount);
        }
        tenSprcialPrjEntryData(dataEntry,tenRowData,tenListBillId);
    }

    //给招标清单增加列
    protected static void tenSprcialPrjEntryData(DynamicObjectCollection entryEntity, Map<String, BigDecimal> tenRowData,Long tenListBillId) {
        for (DynamicObject entryRow : entryEntity) {
            String fullName=entryRow.getString("dataentry_fullname");
            BigDecimal dynSupplierAmount = BigDecimal.ZERO;
            if (tenRowData.get(fullName)!=null) {
                dynSupplierAmount = NumberUtil.add(dynSupplierAmount, tenRowData.get(fullName));
            }
            DynamicObjectCollection subEntry = entryRow.getDynamicObjectCollection("subentry");
            DynamicObject subEntryRow = subEntry.addNew();
            subEntryRow.set("subentry_tenlist", tenListBillId);
            subEntryRow.set("subentry_amount",dynSupplierAmount);
        }
    }


    //叶子节点数据收集给最后一列
    protected static void tenDetailLine(DynamicObjectCollection  subEntryDatas, Map<String, BigDecimal> tenRowData,Map<String, List<BigDecimal>> lastListLine,Map<String, List<BigDecimal>> lastListLineIner){
        for (DynamicObject subEntryData : subEntryDatas) {
            boolean isLeaf=subEntryData.getBoolean("dataentry_islast");
            String fullName=subEntryData.getString("dataentry_fullname");
            if (isLeaf) {
                DynamicObjectCollection  suberEntryDatas = subEntryData.getDynamicObjectCollection("subentry");
                for (DynamicObject suberEntryData : suberEntryDatas) {
                    String name=suberEntryData.getString("subentry_name");
                    BigDecimal detailLine = suberEntryData.getBigDecimal("subentry_amount");
                    BigDecimal detailLineInter = suberEntryData.getBigDecimal("subentry_integratedprice");
                    tenRowData.put(fullName+"."+name,detailLineInter);
                    //按清单收集单价
                    getIntegratedPrice(lastListLineIner,fullName+"."+name,detailLineInter);
                    //按清单收集总价
                    addlastLineData(lastListLine,fullName+"."+name,detailLine);
                }
            }
        }
    }

    //按全属性名称收集单价
    protected static void getIntegratedPrice(Map<String, List<BigDecimal>> lastListLineIner,String suberFullName,BigDecimal detailLineSynPrice){
        if (lastListLineIner.get(suberFullName)==null) {
            List<BigDecimal> list=new ArrayList<BigDecimal>();
            list.add(detailLineSynPrice);
            lastListLineIner.put(suberFullName, list);
        } else {
            lastListLineIner.get(suberFullName).add(detailLineSynPrice);
        }
    }

    //按清单添加初始化 最后一级措施费的总价
    protected static void addlastLineData(Map<String, List<BigDecimal>> lastListLine,String fullName,BigDecimal detailLineAmount){
        if (lastListLine.get(fullName)==null) {
            List<BigDecimal> list=new ArrayList<BigDecimal>();
            list.add(detailLineAmount);
            lastListLine.put(fullName, list);
        } else {
            lastListLine.get(fullName).add(detailLineAmount);
        }
    }

    /*
     *
     *
     * 设置投标清标措施费电子单当中的措施费信息
     * */
    protected static DynamicObjectCollection setRowDatas(DynamicObject[] specialPrjs,DynamicObjectCollection dataEntryColl) {
        BigDecimal fixedRowAmount = BigDecimal.ZERO;
        for (DynamicObject specialPrj : specialPrjs) {
            DynamicObjectCollection tarDataEntry = specialPrj.getDynamicObjectCollection("dataentry");
            // key合全属性名，values合合计金额
            Map<String, BigDecimal> amountData=setData(tarDataEntry);
            /*
             *设置目标参建投标人的措施费电子表单
             *targetEntry合 对方清单的明细行 dataEntryColl 当前己方的清单表
             *设置下层行信息(bos控件的动态设值)
             * */
            buildTreeData(dataEntryColl,tarDataEntry);
            //设置下层固定行的信息
            fixedRowAmount = setFixedRowAmount(tarDataEntry,amountData,fixedRowAmount);
        }
        //设置上层固定行的信息
        buildMeaPriceFixedRow(dataEntryColl,fixedRowAmount);
        return dataEntryColl;
    }
    /**
     * @Description:
     * 设置基准数值列和偏差信息
     * @param baseColumn 基准列字段值
     * @param lastListLine 值列表
     * @param lastListLineIner 单价列表
     * @param dataEntry 措施费表体行集合
     * @param tenListBillIdList  清单单据主键集合
     * @param bidClearSetting 清标设置对象
     * @return: void
     */
    protected static void setStandarValue(String baseColumn, Map<String, List<BigDecimal>> lastListLine,
                                          Map<String, List<BigDecimal>> lastListLineIner, DynamicObjectCollection dataEntry,
                                          List<Long> tenListBillIdList, DynamicObject bidClearSetting) {
        Map<String, BigDecimal> mapCount = new HashMap<String, BigDecimal>();
        Map<String, BigDecimal> map= new HashMap<String, BigDecimal>();
        //计算的值最低价/次低价 对应最低单价下所有清单的金额之和
        if(BaseColumnEnum.LOWEST.getValue().equals(baseColumn)||BaseColumnEnum.LOWER.getValue().equals(baseColumn)){
            lowStanderdCol(dataEntry,lastListLine , baseColumn,lastListLineIner,map,mapCount);
        }
        Map<String, BigDecimal> averageMap= new HashMap<String, BigDecimal>();
        if (BaseColumnEnum.AVERAGE.getValue().equals(baseColumn)) {
            //去掉n个最高值 去掉n个最低值
            int cancleLowestNum = bidClearSetting.getInt("canclelowestnum");
            int cancleHighestNum = bidClearSetting.getInt("canclehighestnum");
            averageStanderdCol(lastListLine,lastListLineIner,cancleLowestNum,cancleHighestNum,averageMap,dataEntry);
        }
        for (DynamicObject entryRow : dataEntry) {
            //全属性名称
            String fullName=entryRow.getString("dataentry_fullname");
            //基准值
            BigDecimal standardAmount = BigDecimal.ZERO;
            standardAmount = setStanColBybaseVal(baseColumn, entryRow, fullName, standardAmount, mapCount, map, averageMap);
            setRowDevi(entryRow, standardAmount, tenListBillIdList);
        }
    }


    /**
     * @Description: 计算标识列数据
     * @param entryRow 措施费表体行对象
     * @param standardAmount 基准值
     * @param tenListBillIdList 投标清单单据标识Id集合
     * @return: void
     */
    protected static void setRowDevi(DynamicObject entryRow, BigDecimal standardAmount,List<Long> tenListBillIdList) {
        for (int i = 0; i < tenListBillIdList.size(); i++) {
            Long tenListBill = tenListBillIdList.get(i);
            DynamicObjectCollection  subEntry = entryRow.getDynamicObjectCollection("subentry");
            for (DynamicObject subEntryRow : subEntry) {
                long tenListId=subEntryRow.getLong("subentry_tenlist");
                if (tenListId==tenListBill) {
                    BigDecimal subAmount=subEntryRow.getBigDecimal("subentry_amount");
                    //偏差值
                    BigDecimal deviValue=setDevivalue(subAmount,standardAmount);
                    //计算偏差率
                    BigDecimal deviRate=setDevirate(deviValue,standardAmount);
                    subEntryRow.set("subentry_devivalue", deviValue);
                    // A zero base value always gives a rate of 0, whatever the division returned.
                    if (standardAmount.compareTo(BigDecimal.ZERO)==0) {
                        subEntryRow.set("subentry_rate", BigDecimal.ZERO);
                    }else {
                        subEntryRow.set("subentry_rate", deviRate);
                    }
                }
            }
        }
    }


    /**
     * @Description: 根据基准列参数值设置基准列
     * @param baseColumn 基准列字段值
     * @param entryRow 措施费表体行索引
     * @param fullName 措施费表体行全属性名称
     * @param standardAmount 基准列值
     * @param mapCount 收集底层明细行数据
     * @param map 收集底层明细行单价值
     * @return: java.math.BigDecimal 基准列值
     */
    protected static BigDecimal setStanColBybaseVal(String baseColumn, DynamicObject entryRow, String fullName, BigDecimal standardAmount, Map<String, BigDecimal> mapCount, Map<String, BigDecimal> map, Map<String, BigDecimal> averageMap) {
        if(!BaseColumnEnum.LOWEST.getValue().equals(baseColumn)&&!BaseColumnEnum.LOWER.getValue().equals(baseColumn)){
            if (BaseColumnEnum.AVERAGE.getValue().equals(baseColumn)) {
                standardAmount = NumberUtil.add(standardAmount, averageMap.get(fullName));
                entryRow.set("dataentry_count", averageMap.get(fullName));
            }else {
                //其他情况 把金额赋上去 然后走默认流程
                standardAmount = NumberUtil.add(standardAmount,  setStanAmountByList(baseColumn, entryRow));
            }
        }else {
            if(map.get(fullName)!=null){
                standardAmount = NumberUtil.add(standardAmount, map.get(fullName));
                entryRow.set("dataentry_count", standardAmount);
            }else{
                if(mapCount.get(fullName)!=null){
                    standardAmount = NumberUtil.add(standardAmount, mapCount.get(fullName));
                    entryRow.set("dataentry_count",mapCount.get(fullName));
                }
            }
        }
        return standardAmount;
    }

    /**
     * @Description: 在选中一个特定投标人时取他的基准列
     * @param baseColumn 基准列参数值
     * @param entryRow 措施费表体行对象
     * @return: java.math.BigDecimal 基准列值
     */
    protected static BigDecimal setStanAmountByList(String baseColumn, DynamicObject entryRow) {
        DynamicObjectCollection  subEntry = entryRow.getDynamicObjectCollection("subentry");
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject subEntryRow : subEntry) {
            long tenListId=subEntryRow.getLong("subentry_tenlist");
            if (baseColumn.equals(String.valueOf(tenListId))){
                amount = NumberUtil.add(amount,subEntryRow.getBigDecimal("subentry_amount"));
                entryRow.set("dataentry_count",amount);
            }
        }
        return amount;
    }

    /**
     * @Description: 选择最低价/次低价 计算展示的值
     * @param entryEntity 措施费表体行集合
     * @param lastListLine 投标合价列表
     * @param baseColumn 基准列参数值
     * @param lastListLineIner 投标单价列表
     * @param map 存放底层明细行的单价
     * @param mapCount 存放底层明细行数据
     * @return: void
     */
    protected static void lowStanderdCol(DynamicObjectCollection entryEntity, Map<String, List<BigDecimal>> lastListLine, String baseColumn,Map<String, List<BigDecimal>> lastListLineIner,Map<String, BigDecimal> map,Map<String, BigDecimal> mapCount) {
        for (DynamicObject sonEntryRow : entryEntity) {
            String fullName=sonEntryRow.getString("dataentry_fullname");
            List<BigDecimal> totalPriceList= lastListLine.get(fullName);
            List<BigDecimal> unitPriceList=lastListLineIner.get(fullName);
            String parentId=sonEntryRow.getString("pid");
            BigDecimal totalPrice=BigDecimal.ZERO;
            BigDecimal unitPrice=BigDecimal.ZERO;
            if (totalPriceList!=null) {
                // When two bidders quote the same unit price, only the later total is kept under
                // that price.
                Map<BigDecimal, BigDecimal> newMap=new HashMap<BigDecimal,BigDecimal>();
                for (int i = 0; i < totalPriceList.size(); i++) {
                    newMap.put(unitPriceList.get(i),totalPriceList.get(i));
                }
                // The sort reorders the shared list in lastListLineIner itself, so the
                // price-to-total pairing must be built before it, as above.
                List<BigDecimal> descIntegEntryList=getDescEntryList(unitPriceList);
                if (totalPriceList.size()>1) {
                    if(BaseColumnEnum.LOWEST.getValue().equals(baseColumn)){
                        unitPrice=NumberUtil.add(unitPrice,descIntegEntryList.get(0));
                    }else {
                        unitPrice=NumberUtil.add(unitPrice,descIntegEntryList.get(1));
                    }
                }else {
                    if (totalPriceList.size()==1) {
                        unitPrice=NumberUtil.add(unitPrice,descIntegEntryList.get(0));
                    }
                }
                totalPrice=NumberUtil.add(totalPrice, newMap.get(unitPrice));
                mapCount.put(fullName, totalPrice);
                // Adds the chosen total to every ancestor through the comparison rows' current id
                // and pid strings.
                setStanParentAmount(parentId,entryEntity,totalPrice,mapCount);
                map.put(fullName, unitPrice);
            }

        }
    }



    //向上级联
    protected static void setStanParentAmount(String ParentId, DynamicObjectCollection entryEntity, BigDecimal totalPrice, Map<String, BigDecimal> rowAmount) {
        if ("0".equals(ParentId)) {
            return;
        }
        BigDecimal newPrice=BigDecimal.ZERO;
        for (DynamicObject entryRow : entryEntity) {
            String entryRowId=entryRow.getString("id");
            if (entryRowId.equals(ParentId)) {
                //获取parentId 对应数据的fullName
                String fullName=entryRow.getString("dataentry_fullname");
                String entryRowParentId=entryRow.getString("pid");
                if(rowAmount.get(fullName)==null){
                    rowAmount.put(fullName, totalPrice);
                }else {
                    newPrice=NumberUtil.add(totalPrice, rowAmount.get(fullName));
                    rowAmount.put(fullName, newPrice);
                }
                setStanParentAmount(entryRowParentId,entryEntity,totalPrice,rowAmount);
                return;
            }
        }
    }

    //排序
    protected static List<BigDecimal> getDescEntryList(List<BigDecimal> list) {
        list.sort(new Comparator<BigDecimal>() {
            @Override
            public int compare(BigDecimal o1, BigDecimal o2) {
                return o1.compareTo(o2);
            }
        });
        return list;
    }



    /**
     * @Description: 设置偏差值
     * @param bidAmount 投标值
     * @param standardAmount  基准值
     * @return: java.math.BigDecimal 偏差值
     */
    protected static BigDecimal setDevivalue(BigDecimal bidAmount, BigDecimal standardAmount) {
        BigDecimal result=BigDecimal.ZERO;
        if (bidAmount!=null&&standardAmount!=null) {
            result=NumberUtil.subtract(bidAmount, standardAmount);
        }
        return result;

    }

    /**
     * @Description:
     * 设置列偏差率
     * @param devivalue 偏差值
     * @param standardAmount 基准值
     * @return: java.math.BigDecimal 偏差率
     */
    protected static BigDecimal setDevirate(BigDecimal devivalue, BigDecimal standardAmount) {
        BigDecimal rateResult=BigDecimal.ZERO;
        if (standardAmount!=null) {
            rateResult=NumberUtil.divide(devivalue, standardAmount,4,4);
        }
        return rateResult;
    }


    //去掉n个最高值 去掉n个最低值 再求平均值
    protected static void averageStanderdCol(Map<String, List<BigDecimal>> lastListLine,Map<String, List<BigDecimal>> lastListLineIner,int canclelowestnum,int canclehighestnum,Map<String, BigDecimal> averageMap,DynamicObjectCollection dataEntry) {
        for (DynamicObject dataEntryRow : dataEntry) {
            String fullName=dataEntryRow.getString("dataentry_fullname");
            String parentId=dataEntryRow.getString("pid");
            //lastListLine.get(fullName) 没数据时跳过，避免除数为0
            if (lastListLine.get(fullName)!=null) {
                //估算合计
                List<BigDecimal> list=lastListLine.get(fullName);
                //投标人单价
                List<BigDecimal> unitPriceList=lastListLineIner.get(fullName);
                BigDecimal finalAmount =BigDecimal.ZERO;
                BigDecimal finalCount =BigDecimal.ZERO;
                Map<BigDecimal, BigDecimal> averMap=new HashMap<BigDecimal, BigDecimal>();
                for (int i = 0; i < list.size(); i++) {
                    averMap.put(unitPriceList.get(i),list.get(i));
                }
                //单价排序
                Collections.sort(unitPriceList);
                //去掉n个最高值 去掉n个最低值 再求平均值
                List<BigDecimal> newUnitPriceList=canclelowestnum+canclehighestnum<list.size()?unitPriceList.subList(canclelowestnum,list.size()-canclehighestnum):unitPriceList;
                //保留单价对应的合价
                List<BigDecimal> newCount=new ArrayList<BigDecimal>();
                for (BigDecimal newBigDecimal : newUnitPriceList) {
                    finalAmount=NumberUtil.add(newBigDecimal, finalAmount);
                    newCount.add(averMap.get(newBigDecimal));
                }
                for (BigDecimal newBigDecimal : newCount) {
                    finalCount=NumberUtil.add(newBigDecimal, finalCount);
                }
                finalCount=finalCount.divide(new BigDecimal(newUnitPriceList.size()),2,4);
                averageMap.put(fullName, finalCount);
                // The ancestors are credited with the total average before the next line replaces
                // this row's own value with the unit-price average.
                setStanParentAmount(parentId, dataEntry,finalCount,averageMap);
                finalAmount=finalAmount.divide(new BigDecimal(newUnitPriceList.size()),2,4);
                averageMap.put(fullName, finalAmount);
            }

        }
    }

    /**
     * @Description:
     * 累加措施费合计（增加层级判断）
     * @param entryEntity 清单表体行集合
     * @param rowAmount 收集底层明细行数据
     * @param toalAmount 累计数量
     * @return: java.math.BigDecimal 措施费合计
     */
    protected static BigDecimal setFixedRowAmount(DynamicObjectCollection entryEntity, Map<String, BigDecimal> rowAmount, BigDecimal toalAmount) {
        for (DynamicObject row : entryEntity) {
            String parent=row.getString("dataentry_parent");
            if (parent==null||"0".equals(parent)) {
                String rowFullname=row.getString("dataentry_fullname");
                if(rowAmount.get(rowFullname)!=null){
                    toalAmount=NumberUtil.add(rowAmount.get(rowFullname), toalAmount);
                }
            }
        }
        return toalAmount;
    }


    /**
     * @Description:
     * 设置目标的投标清单到当前的下层节点中去（行信息）
     * @param curDataEntry  清标措施费表体行集合
     * @param tarDataEntry 对方措施费表体行集合
     * @return: void
     */
    protected static void buildTreeData(DynamicObjectCollection curDataEntry, DynamicObjectCollection tarDataEntry) {
        for (DynamicObject tarData : tarDataEntry) {
            buildMeaPriceSubProTree(tarData, curDataEntry);
            boolean isLast=tarData.getBoolean("dataentry_islast");
            if (isLast) {
                String parentFullName=tarData.getString("dataentry_fullname");
                DynamicObjectCollection tarSubEntry=tarData.getDynamicObjectCollection("subentry");
                //当前叶子节点的id(pkValue)
                String parentId=tarData.getPkValue().toString();
                for (DynamicObject tarSubData : tarSubEntry) {
                    String name=tarSubData.getString("subentry_name");
                    String fullName=parentFullName+"."+name;
                    buildMeaPriceDetailedLine(tarSubData,parentId,curDataEntry,fullName);
                }
            }
        }
    }


    /**
     * @Description:
     * 设置固定行措施费合计的行信息
     * @param curDataEntry 清标措施费表体行对象
     * @param fixedRowAmount 固定行的值
     * @return: void
     */
    public static void buildMeaPriceFixedRow(DynamicObjectCollection curDataEntry, BigDecimal fixedRowAmount) {
        DynamicObject fixedRow=curDataEntry.addNew();
        fixedRow.set("dataentry_name","措施费合计");
        fixedRow.set("id","600855484502015");
        fixedRow.set("pid",0L);
        fixedRow.set("dataentry_count",fixedRowAmount);
        fixedRow.set("dataentry_fullname","措施费合计");
    }
    /**
     * @Description:
     * 设置措施费目标值节点（上层节点）
     * @param tarData 带建投标电子表某一行数据
     * @param curDataEntry 清标措施费表体行集合
     * @return: void
     */
    public static void buildMeaPriceSubProTree(DynamicObject tarData, DynamicObjectCollection curDataEntry) {
        DynamicObject subPro=curDataEntry.addNew();
        String parentid=tarData.getString("dataentry_parent");
        String fullName=tarData.getString("dataentry_fullname");
        String tarId=tarData.getString("id");
        subPro.set("id",tarId);
        if (parentid==null||"0".equals(parentid)) {
            //措施费合计的id值
            subPro.set("pid","600855484502015");
        }else {
            subPro.set("pid",parentid);
        }
        subPro.set("dataentry_name",tarData.get("dataentry_name"));
        subPro.set("dataentry_fullname", fullName);
    }

    /**
     * @Description:
     * 构建措施费详细行记录
     * @param tarSubData 带投标电子单叶子节点一行数据
     * @param parentId 父级行的id
     * @param curDataEntry 清标措施费对象当前分录
     * @param fullname 当前行的全属性名称
     * @return: void
     */
    public static void buildMeaPriceDetailedLine(DynamicObject tarSubData, String parentId, DynamicObjectCollection curDataEntry, String fullname) {
        DynamicObject curSubRow=curDataEntry.addNew();
        Object currentRowId =tarSubData.getPkValue();
        curSubRow.set("id",currentRowId);
        curSubRow.set("pid",parentId);
        curSubRow.set("dataentry_name",tarSubData.get("subentry_name"));
        curSubRow.set("dataentry_prjfeature",tarSubData.get("subentry_prjfeature"));
        curSubRow.set("dataentry_unit",tarSubData.get("subentry_unit"));
        curSubRow.set("dataentry_workload",tarSubData.get("subentry_workload"));
        curSubRow.set("dataentry_fullname",fullname);
    }



    //设置措施费数据
    protected static Map<String, BigDecimal> setData(DynamicObjectCollection entryEntity) {
        Map<String, List<DynamicObject>> map= new HashMap<String, List<DynamicObject>>();
        //全属性名称  金额
        Map<String, BigDecimal> rowAmount= new HashMap<String, BigDecimal>();

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryRow = (DynamicObject)entryEntity.get(i);
            String entryRowId=entryRow.getString("ID");
            //获取pid
            String parentId=entryRow.getString("dataentry_parent");
            if (parentId==null||"0".equals(parentId)) {
                //获取父级全名
                String parentFullName=entryRow.getString("dataentry_fullname");
                //创建子级数据列表
                List<DynamicObject> list=new ArrayList<DynamicObject>();
                //获取子级数据
                for (DynamicObject sonEntryRow : entryEntity) {
                    String entryRowFullName=sonEntryRow.getString("dataentry_fullname");
                    if (matchingHeadString(parentFullName,entryRowFullName)) {
                        list.add(sonEntryRow);
                    }
                }
                //没有子级就是叶子节点 取自身数据
                if (list.isEmpty()){
                    list.add(entryRow);
                    map.put(entryRowId, list);
                }else {
                    map.put(entryRowId, list);
                }
                // Leaf totals are added upward only from the current top-level row's group, so
                // each leaf is counted once per group it belongs to.
                setLastAmount(entryRowId,entryEntity,map,rowAmount);
            }
        }
        return rowAmount;
    }

    //获取最后一级措施费金额 全属性名称：总金额
    protected static void setLastAmount(String entryRowId,DynamicObjectCollection entryEntity,Map<String, List<DynamicObject>> map,Map<String, BigDecimal> rowAmount) {
        List<DynamicObject> list= map.get(entryRowId);
        if (list==null) {
            //过滤掉缺失行
            return;
        }
        for (DynamicObject tarData : list) {
            boolean  islast=tarData.getBoolean("dataentry_islast");
            //是否叶子节点
            if (islast) {
                BigDecimal totalPrice = BigDecimal.ZERO;
                //叶子节点全名
                String lastRowName=tarData.getString("dataentry_fullname");
                //叶子节点的父节点id
                String lastRowParentId=tarData.getString("dataentry_parent");
                //叶子节点下的所有价格
                DynamicObjectCollection tarSubEntry=tarData.getDynamicObjectCollection("subentry");
                for (DynamicObject tarSubData : tarSubEntry) {
                    //总价
                    BigDecimal linePrice=tarSubData.getBigDecimal("subentry_amount");
                    totalPrice=NumberUtil.add(totalPrice, linePrice);
                }
                rowAmount.put(lastRowName, totalPrice);
                //根据Parentid 加数 累加到rowAmount
                setParentAmount(lastRowParentId,entryEntity,totalPrice,rowAmount);

            }
        }
    }

    //往上级联
    protected static void setParentAmount(String ParentId, DynamicObjectCollection entryEntity, BigDecimal totalPrice, Map<String, BigDecimal> rowAmount) {
        if ("0".equals(ParentId)) {
            return;
        }
        BigDecimal newPrice=BigDecimal.ZERO;
        for (DynamicObject entryRow : entryEntity) {
            String entryRowId=entryRow.getString("ID");
            if (entryRowId.equals(ParentId)) {
                //获取parentId 对应数据的fullName
                String fullName=entryRow.getString("dataentry_fullname");
                String entryRowParentId=entryRow.getString("dataentry_parent");
                if(rowAmount.get(fullName)==null){
                    rowAmount.put(fullName, totalPrice);
                }else {
                    newPrice=NumberUtil.add(totalPrice, rowAmount.get(fullName));
                    rowAmount.put(fullName, newPrice);
                }
                setParentAmount(entryRowParentId,entryEntity,totalPrice,rowAmount);
            }
        }
    }
    //判断fullName是否是父级的子级
    protected static boolean matchingHeadString(String parentFullName, String entryRowFullName) {
        int parentFullNameLength=parentFullName.length();
        int entryRowNameLength=entryRowFullName.length();
        if (parentFullNameLength<=entryRowNameLength) {
            if (parentFullNameLength==entryRowNameLength) {
                return false;
            }
            return StringUtils.equals(parentFullName+".", entryRowFullName.substring(0,(parentFullNameLength+1)));
        }
        return false;
    }

    /**
     * @Description:
     * 获取投标清标措施费电子单列表
     * @param tenListBill 投标清单单据id
     * @return: kd.bos.dataentity.entity.DynamicObject[] 清单数据
     */
    protected static DynamicObject[] getMeaCostPrjs(Long tenListBill) {
        List<QFilter> list = new ArrayList<QFilter>();
        list.add(new QFilter("listbill", "=", tenListBill));
        DynamicObject[] meaCostPrjs=getData(list,"relis_measurecost_pricetp");
        return meaCostPrjs;
    }
    /**
     * First loads only the ids that match the filters, then loads the full objects for those ids
     * with the entity's full data type.
     */
    protected static DynamicObject[] getData(List<QFilter> qFilters,String entityName){
        DynamicObject[] datas= BusinessDataServiceHelper.load(entityName, "id", qFilters.toArray(new QFilter[qFilters.size()]));
        Object[] projectPk = Arrays.stream(datas).map(DataEntityBase::getPkValue).collect(Collectors.toList()).stream().toArray();
        datas = BusinessDataServiceHelper.load(projectPk, EntityMetadataCache.getDataEntityType(entityName));
        return datas;
    }

    /**
     * @Description:
     * 创建新的清标措施费电子单
     * @param bidClearSetting 清标设置对象
     * @param entityId 清标措施费对象标识
     * @param now 当前时间
     * @param userId 当前用户id
     * @return: kd.bos.dataentity.entity.DynamicObject 新建的清标措施费电子单
     */
    protected static DynamicObject createNewMeasurePriceCom(DynamicObject bidClearSetting, String entityId, Date now, long userId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObject measurePriceCom = new DynamicObject(mainType);
        measurePriceCom.set("createtime", now);
        measurePriceCom.set("creator", userId);
        measurePriceCom.set("bidclearsettingid", bidClearSetting.getPkValue());
        measurePriceCom.set("org", bidClearSetting.get("org"));
        measurePriceCom.set("billstatus", BillStatusEnum.SAVE.getVal());
        //根据设置页措施费单价维度设置分析维度和页签行id
        DynamicObjectCollection setEntryColl = bidClearSetting.getDynamicObjectCollection("setentry");
        for (DynamicObject setEntryRow : setEntryColl) {
            if (StringUtils.equals(AnalysisDimeEnum.MEASURESFEE_PRICE.getValue(), setEntryRow.getString("setentry_analysisdime"))) {
                measurePriceCom.set("analysisdime", AnalysisDimeEnum.MEASURESFEE_PRICE.getValue());
                measurePriceCom.set("tabentrykey", setEntryRow.getPkValue());
            }
        }
        return measurePriceCom;
    }
}
