/*
 * Builds measure-cost comparison sheets in an Apache POI workbook for one bid-clear setting.
 * exportMeaCostCom reads the first tender-list bill of the setting and looks at its tab entries of
 * type "D". For each one it picks a layout by price model: a progress-based sheet from
 * exportMeaPriceCostCom or a fee-rate sheet from exportRateCostCom. Both load a stored comparison
 * record by setting id, analysis dimension and tab key, and write a two-row header. They then
 * write one row per data entry, placing each bidder's values in columns mapped by the tender-list
 * primary key. The progress sheet adds deviation formulas against a base column and groups child
 * rows under their parents, using getchildData, which collects results in the shared childList
 * field.
 */
package kd.repc.npbm.opplugin.bill.bidclear.export;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.repc.common.enums.relis.PriceModelEnum;
import kd.repc.common.util.ReExportExcelUtil;
import kd.repc.npbm.business.Helper.BidClearSettingServiceHelper;
import kd.repc.npbm.common.constant.enums.BaseColumnEnum;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReMeaCostExcelPort extends AbstractOperationServicePlugIn {

    //形象进度纬度
    protected static final String NPBM_PRICECOSTCOM = "npbm_meacostcom_price";
    //费率维度
    protected static final String NPBM_RATECOSTCOM = "npbm_meacostcom_rate";
    //定标清单
    protected static final String RELIS_TENLISTBILL = "relis_tenlistbill";

    /**
     * Each matching tab entry adds its own sheet to the same workbook. The workbook returned by
     * one step is passed to the next, so several "D" tabs produce several sheets. A price model
     * other than PRICE or RATE adds nothing.
     */
    public XSSFWorkbook exportMeaCostCom(XSSFWorkbook workbook,String bidClearSettingId,XSSFCellStyle setBorder,String analysisDime,String tabKeyId){
        //定标清单
        DynamicObject bidClearSetting = BusinessDataServiceHelper.loadSingle(bidClearSettingId, "npbm_bidclearsetting");
        List<Long> tenListBillIdList = BidClearSettingServiceHelper.getTenListBillIdList(bidClearSetting);
        // Only the first tender-list bill id of the setting is read. Any further bills are
        // ignored.
        Long tenListBillId = tenListBillIdList.get(0);
        DynamicObject tenListBill = BusinessDataServiceHelper.loadSingle(tenListBillId,RELIS_TENLISTBILL);
        DynamicObjectCollection setEntry = tenListBill.getDynamicObjectCollection("setentry");
        for(DynamicObject setEntryRow:setEntry){
            String tabtype = setEntryRow.getString("setentry_tabtype");
            // Only tab entries of type "D" are exported here. All other tab types are skipped.
            if ("D".equals(tabtype)){
                String priceModel = setEntryRow.getString("setentry_pricemodel");//PRICE:按工程形象进度 //RATE:按费率定额
                if(StringUtils.equals(PriceModelEnum.PRICE.getValue(), priceModel)){
                    workbook = exportMeaPriceCostCom(workbook,bidClearSettingId,setBorder,setEntryRow,analysisDime,tabKeyId);
                }else if(StringUtils.equals(PriceModelEnum.RATE.getValue(), priceModel)){
                    workbook = exportRateCostCom(workbook, bidClearSettingId, setBorder,analysisDime,tabKeyId);
                }
            }
        }
        return  workbook;
    }

    /**
     * 工程形象进度
     * @param workbook
     * @param bidClearSettingId
     * @param setBorder
     * @return
     */
    protected XSSFWorkbook exportMeaPriceCostCom(XSSFWorkbook workbook,String bidClearSettingId,XSSFCellStyle setBorder,DynamicObject setEntryRow,String analysisDime,String tabKeyId){
        //形象进度维度
        DynamicObject meacostcom = BusinessDataServiceHelper.loadSingle(NPBM_PRICECOSTCOM, "id",
                new QFilter[]{
                        new QFilter("bidclearsettingid", "=", bidClearSettingId),
                        new QFilter("analysisdime", "=", analysisDime),
                        new QFilter("tabentrykey", "=", tabKeyId)
                    });
        // When no stored record matches the setting, dimension and tab key, no sheet is added and
        // the workbook comes back unchanged. The first query fetches only the id, so the full
        // record is reloaded by primary key to reach its entries.
        if(meacostcom!=null){
            DynamicObject meaPriceCostCom = BusinessDataServiceHelper.loadSingle(meacostcom.getPkValue(), NPBM_PRICECOSTCOM);
            DynamicObjectCollection dataEntry = meaPriceCostCom.getDynamicObjectCollection("dataentry");
            //生成文档和创建工作表
            String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
                    "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
            // The name goes through uniqueSheetName against the sheets already in the workbook,
            // because POI rejects a duplicate sheet name and this method can run more than once
            // per workbook.
            XSSFSheet meaPriceCom = workbook.createSheet(ReDetailComTempExcelPort.uniqueSheetName(workbook, "\u63aa\u65bd\u8d39\u5bf9\u6bd4"));
            // These four thresholds are later passed to setRowForeColor, which colours each
            // deviation-rate cell.
            BigDecimal reaBiasLowLow = meaPriceCostCom.getBigDecimal("reabiaslowlow");
            BigDecimal reaSonableLow = meaPriceCostCom.getBigDecimal("reasonablelow");
            BigDecimal reaSonableHigh = meaPriceCostCom.getBigDecimal("reasonablehigh");
            BigDecimal reaBiasHighHigh = meaPriceCostCom.getBigDecimal("reabiashighhigh");
            // The sheet is created before this check, so a record with no data entries still
            // leaves an empty sheet in the workbook.
            if (dataEntry == null || dataEntry.size() <= 0) {
                return workbook;
            }
            // The first data row decides which properties become columns and which bidders get
            // column blocks. Every later row is filled into that same layout.
            DynamicObject dataEntryRow = (DynamicObject) dataEntry.get(0);
            DynamicObjectCollection subEntry = dataEntryRow.getDynamicObjectCollection("subentry");
            DataEntityPropertyCollection dataProperties = dataEntryRow.getDataEntityType().getProperties();
            //创建表头第一行
            XSSFRow row0 = meaPriceCom.createRow(0);
            XSSFCell cell0 = row0.createCell(0);
            // j is the next free column index. Column 0 holds the sequence number, so data columns
            // start at 1.
            int j = 1;
            XSSFCellStyle headerStyle =ReExportRateColorServicePlugin.getHeaderStyle(workbook);
            XSSFCellStyle priceStyle =ReExportRateColorServicePlugin.getPriceStyle(workbook);
            XSSFCellStyle nonPriceStyle =ReExportRateColorServicePlugin.getNonPriceStyle(workbook);
            cell0.setCellValue("\u5e8f\u53f7");
            cell0.setCellStyle(headerStyle);
            // The sequence header spans both header rows.
            CellRangeAddress seq = new CellRangeAddress(0, 1, 0, 0);
            meaPriceCom.addMergedRegion(seq);
            XSSFRow row1 = meaPriceCom.createRow(1);//创建表头第二行
            //创建子表头
            List<String> costFieldInList = getCostFieldInList(setEntryRow);//措施费表头字段列表
            List<String> fields = new ArrayList<>();
            String baseLetter = "";
            int baseRowCount = 0;
            // fields is indexed by column. The empty entry at index 0 stands for the sequence
            // column, so fields.get(n) names the property shown in column n.
            fields.add("");
            // Properties are walked in the entity's declared order. Only dataentry_count and the
            // configured cost fields become columns, and they appear in property order, not in
            // head-setting order.
            for (int i = 0; i < dataProperties.size(); i++) {
                IDataEntityProperty property = dataProperties.get(i);
                String propertyName = property.getName();
                // The count column is the base column. Row 0 gets the base-column label and row 1
                // the property's display name, and unlike the other fields it is not merged. Its
                // letter is kept in baseLetter for the deviation formulas.
                if (propertyName.equals("dataentry_count")) {
                    fields.add(propertyName);
                    String displayName = property.getDisplayName().toString();
                    XSSFCell cell = row0.createCell(j);
                    cell.setCellValue("\u57fa\u51c6\u5217");
                    baseLetter = letters[j];
                    cell.setCellStyle(headerStyle);
                    XSSFCell countCell = row1.createCell(j++);
                    countCell.setCellValue(displayName);
                    countCell.setCellStyle(headerStyle);
                }else if(costFieldInList.contains(propertyName)){
                    fields.add(propertyName);
                    String displayName = property.getDisplayName().toString();
                    XSSFCell cellJ = row0.createCell(j++);
                    cellJ.setCellValue(displayName);
                    cellJ.setCellStyle(headerStyle);
                    // j was already incremented when the cell was created, so j - 1 is the column
                    // just written.
                    CellRangeAddress cra = new CellRangeAddress(0, 1, j - 1, j - 1);//合并单元格
                    meaPriceCom.addMergedRegion(cra);
                }
            }
            // These are the three sub-columns of each bidder block, in order: amount, deviation
            // value and deviation rate. The index n in the fill loop selects from this array.
            String[] subentryfiled = new String[]{"subentry_amount", "subentry_devivalue", "subentry_rate"};
            Map<Object, Integer> map = new HashMap<>();
            // m marks the first bidder column. The fill loop writes columns 0 to m - 1 from
            // fields, and the bidder blocks are written separately afterwards.
            int m = j;
            for (DynamicObject subEntryRow : subEntry) {
                String name = subEntryRow.getDynamicObject("subentry_tenlist").getDynamicObject("tenderunit").getString("name");
                int offerrounds = subEntryRow.getDynamicObject("subentry_tenlist").getInt("offerrounds");
                Object pkValue = subEntryRow.getDynamicObject("subentry_tenlist").getPkValue();
                // Maps a tender-list primary key to the first column of that bidder's three-column
                // block. For example, with sequence, base and two cost columns, j is 4: the first
                // bidder takes columns 4–6 and the second 7–9.
                map.put(pkValue, j);
                XSSFCell cell = row0.createCell(j);
                cell.setCellValue(name + "-\u7b2c" + offerrounds + "\u6b21\u62a5\u4ef7");
                cell.setCellStyle(headerStyle);
                // The bidder's title in row 0 spans the three sub-columns below it.
                CellRangeAddress cra = new CellRangeAddress(0, 0, j, j + 2);
                meaPriceCom.addMergedRegion(cra);
                XSSFCell cell1 = row1.createCell(j++);
                cell1.setCellValue("\u91d1\u989d");
                cell1.setCellStyle(headerStyle);
                XSSFCell cell2 = row1.createCell(j++);
                cell2.setCellValue("\u504f\u5dee\u503c");
                cell2.setCellStyle(headerStyle);
                XSSFCell cell3 = row1.createCell(j++);
                cell3.setCellValue("\u504f\u5dee\u7387");
                cell3.setCellStyle(headerStyle);

            }
            //数据填值
            Map<Integer,Integer> groupMap = new LinkedHashMap<>();
            for (int i = 0; i < dataEntry.size(); i++) {
                DynamicObject dataEntryCurRow = (DynamicObject) dataEntry.get(i);
                Long id = ((DynamicObject) dataEntry.get(i)).getLong("id");
                // Row placement uses the entry's seq field, not the loop index. For example, seq 1
                // gives sheet row index 2, just under the two header rows, and baseRowCount 3, the
                // same row in Excel's 1-based notation used by the formulas.
                int order = dataEntryCurRow.getInt("seq");
                int startRow =order+1;
                // 填值
                baseRowCount = order + 2;
                XSSFRow row = meaPriceCom.createRow(startRow);//当前行
                // The size counts all descendants, not only direct children. The group later
                // covers the size rows that follow the parent row.
                int size=getchildData(dataEntry,id).size();//根据id查询子级，groupMap[当前行号=分组结束行号]
                if (size>0){
                    groupMap.put(startRow,startRow+(size));//获取父层级的key
                    // Resets the shared field so the next getchildData call starts from an empty
                    // list. When size is 0 the list is already empty.
                    childList =new ArrayList<>();//重置数据容器
                }
                for (int n = 0; n < m; n++) {
                    XSSFCell cell = row.createCell(n);
                    if (n == 0) {
                        // The sequence column shows the loop position as text, not the seq field.
                        cell.setCellValue(i + 1 + "");
                        cell.setCellStyle(setBorder);
                    } else {
                        if (fields.get(n).equals("dataentry_count")) {
                            BigDecimal count = ((DynamicObject) dataEntry.get(i)).getBigDecimal((fields.get(n)));
                            if (count != null) {
                                cell.setCellValue(count.doubleValue());
                                cell.setCellStyle(priceStyle);
                            } else {
                                // A missing base count is written as 0 so the base column always
                                // holds a number for the formulas to read.
                                cell.setCellValue(0);
                                cell.setCellStyle(priceStyle);
                            }
                        }else if (fields.get(n).equals("dataentry_workload")) {
                            BigDecimal count = ((DynamicObject) dataEntry.get(i)).getBigDecimal((fields.get(n)));
                            if (count != null) {
                                cell.setCellValue(count.doubleValue());
                                cell.setCellStyle(nonPriceStyle);
                            }
                        }else if (fields.get(n).equals("dataentry_unit")) {
                            DynamicObject unit = ((DynamicObject) dataEntry.get(i)).getDynamicObject((fields.get(n)));
                            if (null!=unit) {
                                cell.setCellValue(unit.getString("name"));
                                cell.setCellStyle(nonPriceStyle);
                            }
                        }else {
                            // Any other configured field is written as its string value with the
                            // caller's border style.
                            cell.setCellValue(((DynamicObject) dataEntry.get(i)).getString(fields.get(n)));
                            cell.setCellStyle(setBorder);
                        }
                    }
                }
                // Places each bidder's three values in the block found through map by the
                // tender-list key.
                DynamicObjectCollection curSubEntry = dataEntryCurRow.getDynamicObjectCollection("subentry");
                for (DynamicObject curSubEntryRow : curSubEntry) {
                    int n = 0;
                    Object pkValue = curSubEntryRow.getDynamicObject("subentry_tenlist").getPkValue();
                    Integer col = map.get(pkValue);
                    // Writes the cells at col, col + 1 and col + 2, with n stepping through
                    // subentryfiled to pick the stored field.
                    for (int s = col; s < col + 3; s++) {
                        XSSFCell cell = row.createCell(s);
                        BigDecimal value = curSubEntryRow.getBigDecimal(subentryfiled[n]);
                        NumberFormat percent = NumberFormat.getPercentInstance();// 建立百分比格式化用对象
                        percent.setMinimumFractionDigits(2);
                        String formulaA="";
                        String formulaB="";
                        // The deviation value is this bidder's amount minus the base, both in the
                        // same Excel row. For example, with the base in column B and the block at
                        // E in row 3, the formula is "E3-B3".
                        if (n == 1) {
                            formulaA=CellReference.convertNumToColString(s - 1)+baseRowCount;
                            formulaB=baseLetter+baseRowCount;
                            cell.setCellFormula(formulaA + "-" + formulaB);
                        }else if(n == 2){
                            // The deviation rate divides the deviation-value cell to its left by
                            // the base. Continuing the example, the formula is "F3/B3".
                            formulaA=CellReference.convertNumToColString(s - 1)+baseRowCount;
                            formulaB=baseLetter+baseRowCount;
                            //基准为0或者无
                            BigDecimal count = ((DynamicObject) dataEntry.get(i)).getBigDecimal("dataentry_count");
                            // A base of zero or null would make the division invalid, so no
                            // formula is set on the cell. It then keeps only the stored value
                            // written below.
                            if(count == null || count.compareTo(BigDecimal.ZERO)==0){
                                ReExportExcelUtil.proofingErrorFormula(formulaA+"/"+formulaB);
                            }else{
                                cell.setCellFormula(formulaA+"/"+formulaB);
                            }
                        }
                        if (value != null) {
                            if (n == 2) {
                                // The stored rate is a fraction and is scaled to a percentage for
                                // the threshold comparison. For example, 0.125 becomes 12.5 for
                                // colouring and displays as "12.50%".
                                BigDecimal newValue=value.multiply(new BigDecimal(100));
                                // A new style is built for every rate cell because each cell may
                                // get a different foreground colour.
                                XSSFCellStyle style= setRateStyle(workbook);
                                cell.setCellValue(percent.format(value.doubleValue()));
                                ReExportRateColorServicePlugin.setRowForeColor(reaBiasLowLow,reaSonableLow,reaSonableHigh,reaBiasHighHigh,newValue,style);
                                cell.setCellStyle(style);
                            } else {
                                cell.setCellValue(value.doubleValue());
                                cell.setCellStyle(priceStyle);
                            }
                        } else {
                            // A missing value is written as a formatted zero-percent string in
                            // every sub-column, including amount and deviation value.
                            cell.setCellValue(percent.format(0));
                            cell.setCellStyle(priceStyle);
                        }
                        n++;
                    }
                }
            }
            //形象进度维度
            for(int i=1;i<j;i++){                            //列
                // 255 * 20 is 5100 in units of 1/256 of a character, about 20 characters wide. The
                // width applies to columns 1 to j - 1.
                meaPriceCom.setColumnWidth(i,255 * 20);// 设置单元格宽度为20个字节
            }
            for(Map.Entry<Integer,Integer> entry:groupMap.entrySet()){
                // Groups rows key + 1 to value, so the parent row stays outside its own group. For
                // example, a parent at row 2 with 3 descendants gets rows 3–5 grouped.
                meaPriceCom.groupRow(entry.getKey()+1,entry.getValue());//+1:是+组内分组折叠条码自身
            }
            //将+号从底部设置到顶部
            meaPriceCom.setRowSumsBelow(false);
        }
        return workbook;
    }
    /**
     * Shared state between exportMeaPriceCostCom and the recursive getchildData calls, so results
     * from one call stay in the list until it is reset.
     */
    List<Long> childList =new ArrayList<>();
    /**
     * Walks the tree depth first and adds every descendant of pid, children after their own
     * descendants. Results pile up in the childList field, so the list must be empty before each
     * top-level call. Line 178 clears it after a non-empty result, and an empty result leaves it
     * empty.
     */
    protected List<Long> getchildData(DynamicObjectCollection dataEntry, Long pid){
        for (DynamicObject entry:dataEntry){
            Long id = entry.getLong("id");
            long parentId = entry.getLong("pid");
            if(pid.longValue()==parentId){
                // The recursion runs before the add, so deeper descendants come first. For
                // example, if entry 1 has children 2 and 3 and entry 2 has child 4, the list for 1
                // is [4, 2, 3].
                getchildData(dataEntry,id);
                childList.add(id);//真正赋值
            }
        }
        return childList;
    }
    /**
     * 费率维度
     * @param workbook
     * @return
     */
    protected XSSFWorkbook exportRateCostCom(XSSFWorkbook workbook,String bidClearSettingId,XSSFCellStyle setBorder,String analysisDime,String tabKeyId) {
        // One rate style is built up front and shared by every bidder rate cell on this sheet,
        // unlike the progress sheet, which builds one style per cell.
        XSSFCellStyle cellStyle = setRateStyle(workbook);
        DynamicObject meacostcom = BusinessDataServiceHelper.loadSingle(NPBM_RATECOSTCOM, "id",
                new QFilter[]{
                        new QFilter("bidclearsettingid", "=", bidClearSettingId),
                        new QFilter("analysisdime", "=", analysisDime),
                        new QFilter("tabentrykey", "=", tabKeyId)
                });
        // The setting id is parsed with Long.parseLong, so a non-numeric bidClearSettingId throws
        // NumberFormatException here.
        DynamicObject bidCleaSetting = QueryServiceHelper.queryOne("npbm_bidclearsetting", "basecolumn",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(bidClearSettingId))});
        if (meacostcom != null) {
            DynamicObject meaRateCostCom = BusinessDataServiceHelper.loadSingle(meacostcom.getPkValue(), NPBM_RATECOSTCOM);
            DynamicObjectCollection dataEntry = meaRateCostCom.getDynamicObjectCollection("dataentry");
            // The sheet is created only when there are data entries, so an empty record adds no
            // sheet.
            if (dataEntry.size() > 0) {
                String baseColumn = bidCleaSetting.getString("basecolumn");
                boolean sign = true;//能够生成偏差率
                // For the lowest, lower or average base-column settings, the fixed base column is
                // dropped and no base rate is written. In that case three fixed columns remain and
                // bidders start at column 3; otherwise they start at 4.
                if (BaseColumnEnum.LOWEST.getValue().equals(baseColumn) || BaseColumnEnum.LOWER.getValue().equals(baseColumn) || BaseColumnEnum.AVERAGE.getValue().equals(baseColumn)) {
                    sign = false;
                }
                //生成文档和创建工作表
                XSSFSheet meaRateCom = workbook.createSheet(ReDetailComTempExcelPort.uniqueSheetName(workbook, "\u63aa\u65bd\u8d39-\u8d39\u7387\u5bf9\u6bd4"));
                // 创建主表头
                XSSFRow row0 = meaRateCom.createRow(0);
                String[] head0 = new String[]{"\u5e8f\u53f7", "\u540d\u79f0", "\u53d6\u8d39\u57fa\u7840", "\u57fa\u51c6\u5217"};
                XSSFRow row1 = meaRateCom.createRow(1);
                int newLength = 0;
                //根据基准列设置判断表头创建的列是否包含基准列
                if (!sign) {
                    newLength = head0.length-1;
                } else {
                    newLength = head0.length;
                }
                XSSFCellStyle headerStyle =ReExportRateColorServicePlugin.getHeaderStyle(workbook);
                XSSFCellStyle priceStyle =ReExportRateColorServicePlugin.getPriceStyle(workbook);
                XSSFCellStyle nonPriceStyle =ReExportRateColorServicePlugin.getNonPriceStyle(workbook);
                for (int i = 0; i < newLength; i++) {
                    XSSFCell cell = row0.createCell(i);
                    CellRangeAddress cra = new CellRangeAddress(0, 1, i, i);//合并单元格
                    meaRateCom.addMergedRegion(cra);
                    cell.setCellValue(head0[i]);
                    cell.setCellStyle(headerStyle);
                    // Columns from index 2 onward are widened. The sequence and name columns keep
                    // their default width.
                    if (i > 1) {
                        meaRateCom.setColumnWidth(i, 255 * 20);// 设置单元格宽度为20个字节
                    }
                }
                Map<Object, Integer> map = new HashMap<>();
                DynamicObjectCollection subEntry = ((DynamicObject) dataEntry.get(0)).getDynamicObjectCollection("subentry");
                for (int i = 0; i < subEntry.size(); i++) {
                    // Each bidder gets a single column at i + newLength, with the rate label in
                    // header row 1. Unlike the fixed headers, these are not merged.
                    XSSFCell cell = row0.createCell(i + newLength);
                    String name = ((DynamicObject) subEntry.get(i)).getDynamicObject("subentry_tenlist").getDynamicObject("tenderunit").getString("name");
                    int offerrounds = ((DynamicObject) subEntry.get(i)).getDynamicObject("subentry_tenlist").getInt("offerrounds");
                    Object pkValue = ((DynamicObject) subEntry.get(i)).getDynamicObject("subentry_tenlist").getPkValue();
                    map.put(pkValue, i + newLength);
                    cell.setCellValue(name + "-\u7b2c" + offerrounds + "\u6b21\u62a5\u4ef7");
                    cell.setCellStyle(headerStyle);
                    XSSFCell cell1 = row1.createCell(i + newLength);
                    cell1.setCellValue("\u8d39\u7387");//费率
                    cell1.setCellStyle(headerStyle);
                }
                //动态加载表体数据
                String[] fields = new String[]{"", "dataentry_name", "dataentry_feebasics", "dataentry_rate"};
                for (int i = 0; i < dataEntry.size(); i++) {
                    DynamicObject dataEntryRows = (DynamicObject) dataEntry.get(i);
                    XSSFRow row = meaRateCom.createRow(i + 2);
                    NumberFormat percent = NumberFormat.getPercentInstance();// 建立百分比格式化用对象
                    percent.setMinimumFractionDigits(2);
                    for (int j = 0; j < newLength; j++) {
                        XSSFCell cell = row.createCell(j);
                        if (j == 0) {
                            cell.setCellValue((i + 1) + "");
                            cell.setCellStyle(setBorder);
                        } else {
                            // When the base column is shown, the last fixed column holds the base
                            // rate as percent text. When it is hidden, the loop stops at column 2.
                            if (j == newLength - 1 && sign) {
                                BigDecimal rate = dataEntryRows.getBigDecimal("dataentry_rate");
                                if (rate != null) {
                                    // The base rate is formatted as stored, while the bidder rates
                                    // below are divided by 100 first.
                                    cell.setCellValue(percent.format(rate.doubleValue()));
                                }
                                cell.setCellStyle(priceStyle);
                            } else {
                                cell.setCellValue(dataEntryRows.getString(fields[j]));
                                cell.setCellStyle(nonPriceStyle);
                            }
                        }
                    }
                    //将另外列的费率值填写到相应的位置
                    DynamicObjectCollection curSubEntry = dataEntryRows.getDynamicObjectCollection("subentry");
                    for (int n = 0; n < curSubEntry.size(); n++) {
                        DynamicObject curSubEntryRow = (DynamicObject) curSubEntry.get(n);
                        Object pkValue = curSubEntryRow.getDynamicObject("subentry_tenlist").getPkValue();
                        Integer colIndex = map.get(pkValue);
                        XSSFCell cell = row.createCell(colIndex);
                        BigDecimal rate = curSubEntryRow.getBigDecimal("subentry_rate");
                        if (rate != null) {
                            BigDecimal subrate = curSubEntryRow.getBigDecimal("subentry_rate");
                            // Converts to a fraction before percent formatting. For example, 12.5 /
                            // 100 = 0.125 shows as "12.50%".
                            BigDecimal newRate = subrate.divide(new BigDecimal(100));
                            cell.setCellValue(percent.format(newRate.doubleValue()));
                        } else {
                            // A missing bidder rate is stored as the number 0, which the shared
                            // "0.00%" style displays as a percentage.
                            cell.setCellValue(0);
                        }
                        cell.setCellStyle(cellStyle);
                    }
                }
            }
        }
        return workbook;
    }

    /**
     * Creates a fresh style on every call: right-aligned, wrapped, with the "0.00%" number format
     * and thin grey borders. That format only affects numeric cells; text already formatted with
     * NumberFormat is shown as written.
     */
    protected XSSFCellStyle setRateStyle(XSSFWorkbook workbook){
        XSSFCellStyle style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.RIGHT);// 水平方向右对齐
        style.setVerticalAlignment(VerticalAlignment.CENTER);// 垂直方向居中
        style.setWrapText(true);// 是否换行
        XSSFDataFormat df = workbook.createDataFormat(); // 此处设置数据格式
        style.setDataFormat(df.getFormat("0.00%")); // 小数点后保留两位
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        // 设置单元格边框颜色
        style.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        return style;
    }
    /**
     * 取得分录中需要展示的措施费列名
     * @param setEntryRow 标签页分录
     * @return 要导出的列名键值
     */
    protected List<String> getCostFieldInList(DynamicObject setEntryRow){
        // Builds property names by prefixing "dataentry_" to each head setting's field tag. The
        // progress export then matches these names against the data-entry properties. Duplicates
        // are kept, and the list follows the head-setting order.
        List<String> headNameList = new ArrayList<>();
        DynamicObjectCollection headSettings = setEntryRow.getDynamicObjectCollection("setentry_headsetting");
        for (DynamicObject headSetting : headSettings) {
            // Each head-setting row holds the referenced base data object under fbasedataid, and
            // its fieldtag names the cost column.
            DynamicObject headsetting = (DynamicObject) headSetting.get("fbasedataid");
            headNameList.add("dataentry_"+headsetting.getString("fieldtag"));
        }
        return headNameList;
    }
}
