/*
 * Builds an Excel sheet that compares indirect-cost rates for one bid-clearing setting, analysis
 * dimension and section key. exportIndirectRate loads the matching rate comparison. It writes a
 * two-row header of fixed columns plus one column per tender quote found in the second entry row's
 * subentries. It then writes one sheet row per data entry, with its fixed values and each quote's
 * rate as a percentage. getCostFieldInList supplies the fixed field names, and getchildData
 * collects descendant ids into the shared childList field, which the export uses to group parent
 * rows' descendants into collapsible outline blocks.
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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 间接费费率excel导出
 */
public class ReIndirectRateExcelPort extends AbstractOperationServicePlugIn {
    /**
     * Entity name used both for the filtered lookup and for reloading the full rate comparison by
     * primary key.
     */
    protected static final String NPBM_INDIRECTRATECOM ="npbm_indirectratecom";
    protected static final String RELIS_TENLISTBILL="relis_tenlistbill";

    /**
     * 获取间接费Excel
     * @param workbook excel对象
     * @param bidClearSettingId 清标id
     * @param setBorder 样式
     * @param analysisDime 分析维度
     * @param tabKeyId 标段key
     * @return excel
     */
    protected XSSFWorkbook exportIndirectRate(XSSFWorkbook workbook, String bidClearSettingId, XSSFCellStyle setBorder, String analysisDime, String tabKeyId) {
        // 查询费率对比单
        DynamicObject indirectRate = BusinessDataServiceHelper.loadSingle(NPBM_INDIRECTRATECOM,
                "id", new QFilter[]{new QFilter("bidclearsettingid", "=", Long.parseLong(bidClearSettingId)),
                        new QFilter("analysisdime", "=", analysisDime),new QFilter("tabentrykey", "=", tabKeyId)});
        // When no comparison matches all three filters, the workbook is returned without a new
        // sheet.
        if (indirectRate != null) {
            // The first query selects only "id", so the record is reloaded by primary key to get
            // its entries and subentries.
            DynamicObject indirectRateCom = BusinessDataServiceHelper.loadSingle(indirectRate.getPkValue(),
                    NPBM_INDIRECTRATECOM);
            DynamicObjectCollection dataEntry = indirectRateCom.getDynamicObjectCollection("dataentry");
            XSSFSheet meaPriceCom = workbook.createSheet(ReDetailComTempExcelPort.uniqueSheetName(workbook, "费率对比"));
            // Header columns are taken from entry index 1, so at least two entries are needed;
            // with zero or one entry the sheet is created but left empty.
            if (dataEntry != null && dataEntry.size() > 1) {
            	//获取字段属性
            	DynamicObject dataEntryRow = dataEntry.get(1);
            	DynamicObjectCollection subEntry = dataEntryRow.getDynamicObjectCollection("subentry");
            	DataEntityPropertyCollection dataProperties = dataEntryRow.getDataEntityType().getProperties();
            	//第一行（合并单元格加表头数据）
            	XSSFRow row0 =  meaPriceCom.createRow(0);
            	XSSFCell cell0 = row0.createCell(0);
            	XSSFCellStyle headerStyle = ReExportRateColorServicePlugin.getHeaderStyle(workbook);
            	XSSFCellStyle priceStyle = ReExportRateColorServicePlugin.getPriceStyle(workbook);
            	XSSFCellStyle nonPriceStyle = ReExportRateColorServicePlugin.getNonPriceStyle(workbook);
            	//序号两行合并
                cell0.setCellValue("序号");
                cell0.setCellStyle(headerStyle);
                CellRangeAddress seq = new CellRangeAddress(0, 1, 0, 0);
                meaPriceCom.addMergedRegion(seq);
                //第二行（无合并单元格表头数据）
            	XSSFRow row1 = meaPriceCom.createRow(1);	            
	            // j is the next free column; column 0 holds the sequence number.
	            int j = 1;
            	List<String> costFieldInList = getCostFieldInList(subEntry);
            	List<String> fields = new ArrayList<>();
            	// The blank placeholder keeps fields.get(n) aligned with column n, since column 0
            	// has no field.
            	fields.add("");
            	//循环表头
            	for(int i = 0;i < dataProperties.size(); i++){   
            		IDataEntityProperty property = dataProperties.get(i);
            		String propertyName = property.getName();
                    if(propertyName.equals("dataentry_basecolrate")){
                		fields.add(propertyName);
                		String displayName = property.getDisplayName().toString();
                		XSSFCell cell = row0.createCell(j);
                		cell.setCellValue("基准列");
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
                		// j was already incremented, so j-1 is the column just written.
                		CellRangeAddress cra = new CellRangeAddress(0, 1, j-1, j-1);
                		meaPriceCom.addMergedRegion(cra);
                	}
            	}
            	//添加报价
            	String[] subentryfiled = new String[]{"subentry_rate"};
            	//固定列数
            	int m = j;
            	//报价单对应的列
            	Map<Object,Integer> map = new HashMap<>();
            	// Each tender list bill's primary key is mapped to its column, so rates from any
            	// entry row land under the right quote. Continuing the example, the first quote
            	// takes column 4 and the second column 5.
            	for(DynamicObject subEntryRow:subEntry){
					String name = subEntryRow.getDynamicObject("subentry_tenlistbill").getDynamicObject("tenderunit").getString("name");
					int offerrounds = subEntryRow.getDynamicObject("subentry_tenlistbill").getInt("offerrounds");
					Object pkValue = subEntryRow.getDynamicObject("subentry_tenlistbill").getPkValue();
					map.put(pkValue,j);
					XSSFCell cell = row0.createCell(j);
            		cell.setCellValue(name+"-第"+offerrounds+"次报价");
            		cell.setCellStyle(headerStyle);
            		XSSFCell cell1 = row1.createCell(j++);
            		cell1.setCellValue("费率");
            		cell1.setCellStyle(headerStyle);
				}
        	    // At least two fraction digits, so 0.0525 is written as "5.25%".
        	    NumberFormat percent = NumberFormat.getPercentInstance();
        	    percent.setMinimumFractionDigits(2); 
				// Maps each group's first row to its last row, kept in insertion order.
				Map<Integer,Integer> groupMap = new LinkedHashMap<>();
                for (int i = 0; i < dataEntry.size(); i++) {
                	DynamicObject dataEntryCurRow = dataEntry.get(i);
                	Long id = dataEntry.get(i).getLong("id");
                	int order = dataEntryCurRow.getInt("seq");
                	// Headers occupy rows 0 and 1, so an entry with seq 1 lands on row 2.
                	int rowNumber = order + 1;
                	XSSFRow row = meaPriceCom.createRow(rowNumber);
                	int size = getchildData(dataEntry, id).size();
                	if(size>0) {
                		// Groups the rows right after the parent, one per descendant: a parent on
                		// row 5 with 3 descendants groups rows 6 to 8.
                		groupMap.put(rowNumber+1, rowNumber+size);
                		// getchildData appends to the childList field and returns it, so
                		// the list is reset after each use. Otherwise the next row's count would
                		// include earlier rows' children.
                		childList = new ArrayList<Long>();
                	}
                	for(int n = 0;n < m; n++) {
                		XSSFCell cell = row.createCell(n);
                		if(n==0) {
                			// Shows the 1-based position in the collection, not the seq value.
                			cell.setCellValue(String.valueOf(i+1));
                			cell.setCellStyle(setBorder);
                		}else {                			
                			// The base-column rate is written as a percentage, or blank when null.
                			// Other fixed fields are written as their string values.
                			if(fields.get(n).equals("dataentry_basecolrate")) {
                        		BigDecimal count = dataEntry.get(i).getBigDecimal(fields.get(n));
                        		if (count != null) {
                        			cell.setCellValue(percent.format(count.doubleValue()));
                        			cell.setCellStyle(priceStyle);
								}else{
									cell.setCellValue("");
									cell.setCellStyle(priceStyle);
								}
                        	}else {
                        			cell.setCellValue(dataEntry.get(i).getString(fields.get(n)));
                        			cell.setCellStyle(nonPriceStyle);
                        	}
                		}                		
                	}
					DynamicObjectCollection curSubEntry = dataEntryCurRow.getDynamicObjectCollection("subentry");
					// A quote with no subentry in this row leaves its cell uncreated, while a null
					// rate is written as "0.00%".
					for (DynamicObject curSubEntryRow:curSubEntry){
						int n = 0;
						Object pkValue = curSubEntryRow.getDynamicObject("subentry_tenlistbill").getPkValue();
						Integer col = map.get(pkValue);
						// Runs exactly once per subentry; n indexes subentryfiled, which holds one
						// field.
						for(int s=col;s<col+1;s++){
							XSSFCell cell = row.createCell(s);
							BigDecimal value = curSubEntryRow.getBigDecimal(subentryfiled[n]);
							if(value!=null){
								cell.setCellValue(percent.format(value.doubleValue()));
								cell.setCellStyle(priceStyle);
							}else {
								cell.setCellValue(percent.format(0));
								cell.setCellStyle(priceStyle);
							}
							n++;
						}												
					}
				}
                // Widens every column after the sequence column; column 0 keeps its default width.
                for(int i=1;i<j;i++){
                	meaPriceCom.setColumnWidth(i, 5100);
				}
                for (Map.Entry<Integer, Integer> entry : groupMap.entrySet()) {
                	meaPriceCom.groupRow(entry.getKey(), entry.getValue());
				}
                // Places the outline summary above each group, so the collapse control sits on the
                // parent row.
                meaPriceCom.setRowSumsBelow(false);
            	}
            }
        return workbook;
    }
    
    /**
     * Returns the same three fixed field names whatever subEntry is passed.
     */
    protected List<String> getCostFieldInList(DynamicObjectCollection subEntry) {
        List<String> headNameList = new ArrayList<>();
        headNameList.add("dataentry_name");
        headNameList.add("dataentry_feebasics");
        headNameList.add("dataentry_basecolrate");
            return headNameList;
    }
    /**
     * 获取子节点
     * @param dataEntry 分录数据
     * @param pid 母节点
     * @return 子节点id
     */
    List<Long> childList =new ArrayList<Long>();
    /**
     * Depth-first: for each entry whose pid equals the given id, that entry's own descendants are
     * collected first and the entry is added after them. The list therefore holds all descendants
     * at every depth, not only direct children, with each child after its own descendants.
     */
    protected List<Long> getchildData(DynamicObjectCollection dataEntry,Long pid) {
    	for(DynamicObject entry:dataEntry){
    		Long id = entry.getLong("id");
    		Long parentId = entry.getLong("pid");
    		if(pid.longValue()==parentId.longValue()) {  
    			getchildData(dataEntry,id);
    			childList.add(id);
    		}
    	}
    	return childList;
	}
}
