/*
 * Builds one Excel sheet that compares bill-of-quantities unit prices across bidders for a given
 * bid-clearing setting, analysis dimension and tab. exportUnitPrice loads the stored comparison
 * record and asks getCostFieldInList which entry fields become columns. It then writes a two-row
 * header, with the fixed columns first and three merged columns per bidder quote. After that it
 * writes one row per priced entry row, using live deviation formulas against the quantity column
 * marked 基准列. getchildData walks the pid tree to size the row groups, collecting into the
 * childList field, which exportUnitPrice resets after use.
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
import kd.repc.common.util.ReExportExcelUtil;
import kd.repc.npbm.business.Helper.BidClearSettingServiceHelper;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Instances carry mutable state in childList, which every getchildData call on the same instance
 * shares.
 */
public class ReUnitPriceExcelPort extends AbstractOperationServicePlugIn {
	
	protected static final String NPBM_UNITPRICECOMPARE="npbm_unitpricecompare";
	protected static final String RELIS_TENLISTBILL="relis_tenlistbill";
	/*构建单价对比项对应的Excel
	 * */
	protected XSSFWorkbook exportUnitPrice(XSSFWorkbook workbook,String bidClearSettingId,XSSFCellStyle setBorder,String analysisDime,String tabKeyId) {
		
		// Only the id is selected here; the next line reloads the full record with its entries by
		// that id. When nothing matches, no sheet is added and the workbook is returned as given.
		DynamicObject unitPrice = BusinessDataServiceHelper.loadSingle(NPBM_UNITPRICECOMPARE,"id",new QFilter[] {new QFilter("bidclearsettingid","=",bidClearSettingId),new QFilter("analysisdime","=",analysisDime),new QFilter("tabentrykey","=",tabKeyId)});
		if(unitPrice!=null) {
			 DynamicObject unitPriceCom = BusinessDataServiceHelper.loadSingle(unitPrice.getPkValue(),NPBM_UNITPRICECOMPARE);
			 DynamicObjectCollection dataEntry = unitPriceCom.getDynamicObjectCollection("dataentry");
			 // The array index is the zero-based column number, so letters[j] is the Excel letter
			 // of column j; only the first 26 columns can appear in formulas.
			 String[] letters = new String[] {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
			 //创建单价对比分析表
			 XSSFSheet meaPriceCom = workbook.createSheet(ReDetailComTempExcelPort.uniqueSheetName(workbook, "清单单价对比"));
			 // These four thresholds are passed unchanged to setRowForeColor together with each
			 // deviation rate multiplied by 100.
			 BigDecimal reaBiasLowLow = unitPriceCom.getBigDecimal("reabiaslowlow");
			 BigDecimal reaSonableLow = unitPriceCom.getBigDecimal("reasonablelow");
			 BigDecimal reaSonableHigh = unitPriceCom.getBigDecimal("reasonablehigh");
			 BigDecimal reaBiasHighHigh = unitPriceCom.getBigDecimal("reabiashighhigh");
			 if(dataEntry!=null) {
				 // The first entry row acts as the template: its entity type supplies the
				 // candidate columns, and its subentry supplies the bidder column blocks used for
				 // every row.
				 DynamicObject dataEntryRow = dataEntry.get(0);
				 DynamicObjectCollection subEntry = dataEntryRow.getDynamicObjectCollection("subentry");
				 DataEntityPropertyCollection dataProperties = dataEntryRow.getDataEntityType().getProperties();
				//meaning the first row of excel
				 XSSFRow row0 = meaPriceCom.createRow(0);
				 XSSFCell cell0 = row0.createCell(0);
				 //设置表头的样式
				 XSSFCellStyle headerStyle = ReExportRateColorServicePlugin.getHeaderStyle(workbook);	 
				 //设置数量/单价样式
				 XSSFCellStyle priceStyle=ReExportRateColorServicePlugin.getPriceStyle(workbook);
				 //设置非单价的样式
				 XSSFCellStyle nonPriceStyle=ReExportRateColorServicePlugin.getNonPriceStyle(workbook);
				 cell0.setCellValue("序号");
				 cell0.setCellStyle(headerStyle);
				 //create a CellRangeAddress object
				 CellRangeAddress seq = new CellRangeAddress(0, 1, 0, 0);
				 meaPriceCom.addMergedRegion(seq);
				 //the second row of excel
				 XSSFRow row1 = meaPriceCom.createRow(1);
				 // j is the next free column index and only grows; after the header loops it
				 // equals the total column count.
				 int j=1;
				 List<String> costFieldInList = getCostFieldInList(bidClearSettingId);
				 List<String> fields = new ArrayList<String>();
				 //基准列的列字母，用于公式计算
				 String baseLetter = "";
				 //当前数据行在Excel中的行号，用于公式计算
				 int baseCount=0;
				 //add a empty column at first
				 fields.add("");
				 // Columns follow the entity's property order, and costFieldInList is only a
				 // membership test. fields gains one name per column created, which keeps
				 // fields.get(n) aligned with column n.
				 for(int i=0;i<dataProperties.size();i++) {
					 IDataEntityProperty property = dataProperties.get(i);
					 String propertyName = property.getName();
					 // The quantity column is tested before the list check even though the list
					 // contains it. It therefore gets the 基准列 header plus a second-row label
					 // instead of a merged cell, and its letter becomes the base of every formula.
					 if(propertyName.equals("dataentry_count")) {
						 fields.add(propertyName);
						 //set the head
						 String displayName = property.getDisplayName().toString();
						 XSSFCell cell = row0.createCell(j);
						 cell.setCellValue("基准列");
						 baseLetter=letters[j];
						 cell.setCellStyle(headerStyle);
						 XSSFCell countCell = row1.createCell(j++);
						 countCell.setCellValue(displayName);
						 countCell.setCellStyle(headerStyle);

					 }else if(costFieldInList.contains(propertyName)) {
						 fields.add(propertyName);
						 //set the head
						 String displayName = property.getDisplayName().toString();
						 //第一行表头数据
						 XSSFCell cell = row0.createCell(j++);					  
						 cell.setCellValue(displayName);
						 cell.setCellStyle(headerStyle);
						 //entirety merge
						 CellRangeAddress cra = new CellRangeAddress(0, 1, j-1, j-1);
						 meaPriceCom.addMergedRegion(cra);
					 }
				 }
				 //每家报价对应的金额、偏差值、偏差率字段
				 String[] subentryfiled = new String[] {"subentry_amount","subentry_devivalue","subentry_rate"}; 

				 //固定列的数量
				 int m=j;
				 //Map用于维护厂商报价和起始列号的对应关系
				 Map<Object,Integer> map = new HashMap<Object,Integer>();
				 // m, set above, is the number of fixed columns. Each quote takes three adjacent
				 // columns starting at j, and map stores that start under the tender list pk.
				 // Example: with fixed columns 0–4, the first quote takes 5–7 and the second takes
				 // 8–10.
				 for(DynamicObject subEntryRow:subEntry) {
					  String name = subEntryRow.getDynamicObject("subentry_tenlist").getDynamicObject("tenderunit").getString("name");
					  int offerrounds = subEntryRow.getDynamicObject("subentry_tenlist").getInt("offerrounds");
					  Object pkValue = subEntryRow.getDynamicObject("subentry_tenlist").getPkValue();
					  map.put(pkValue, j);
					  //第一行表头数据
					  XSSFCell cell = row0.createCell(j);
					  cell.setCellValue(name+"-第"+offerrounds+"次报价");
					  cell.setCellStyle(headerStyle);
					  
					  CellRangeAddress cra = new CellRangeAddress(0, 0, j, j+2);
					  meaPriceCom.addMergedRegion(cra);
					  
					  XSSFCell cell1 = row1.createCell(j++);
					  cell1.setCellValue("金额");
					  cell1.setCellStyle(headerStyle);
					  XSSFCell cell2 = row1.createCell(j++);
					  cell2.setCellValue("偏差值");
					  cell2.setCellStyle(headerStyle);
					  XSSFCell cell3 = row1.createCell(j++);
					  cell3.setCellValue("偏差率");
					  cell3.setCellStyle(headerStyle);
					  
				  }
				  //it begins the second row data(dataentry)
				  int index=0;
				  //存放分组信息
				  Map<Integer,Integer> groupMap = new LinkedHashMap<Integer,Integer>();
				  // index counts the rows skipped so far, because only 合价汇总 and 综合单价 rows produce
				  // Excel rows.
				  for(int i=0;i<dataEntry.size();i++) {
					  DynamicObject dataEntryCurRow = dataEntry.get(i);
					  String priceName = dataEntry.get(i).getString("dataentry_pricename");
					  //只输出综合单价或合价汇总的行，其余行仅计数
					  if(!"合价汇总".equals(priceName)&&!"综合单价".equals(priceName)) {
						  index++;
						  continue;
					  }


					  Long id = dataEntry.get(i).getLong("id");
					  //当没有报价汇总类型节点时，获取到的i就是当前行序号
					  int order = dataEntryCurRow.getInt("seq");  
					  //否则需考虑
					  int rowNumber = order-(index)+1;   

					  
					  //当前行存取数量和序号等信息
					  baseCount = rowNumber+1;

					  // rowNumber is seq minus the skipped rows plus one, and baseCount is its
					  // 1-based Excel number. Example: seq 4 with one row skipped gives rowNumber
					  // 4 (zero-based, after the two header rows) and baseCount 5.
					  XSSFRow row = meaPriceCom.createRow(rowNumber);  
					 
					  // getchildData fills the childList field, so the count is this row's priced
					  // descendants only if the list is empty on entry. It is cleared after every
					  // non-zero count and is left empty when the count is zero.
					  int size = getchildData(dataEntry,id).size();
					  // The group covers the size rows directly below this one, so it matches only
					  // when the descendants were written right after it. Example: rowNumber 2
					  // with three descendants groups rows 3 to 5.
					  if(size>0) {
						  groupMap.put(rowNumber+1, rowNumber+size);
						  childList = new ArrayList<Long>();
					  }
					  
					  //at the first, re the serial numbers
					  for(int n=0;n<m;n++) {
						  XSSFCell cell = row.createCell(n);
						  if(n==0) {
							  // The serial is the number of output rows so far: i=3 with one
							  // skipped row gives 3.
							  cell.setCellValue(String.valueOf(i-index+1));
							  cell.setCellStyle(setBorder);
						  }else if(fields.get(n).equals("dataentry_count")){//数量
							  BigDecimal count = dataEntry.get(i).getBigDecimal(fields.get(n));
							  if(count != null) {
								  cell.setCellValue(count.doubleValue());
								  cell.setCellStyle(priceStyle);
							  }else {
								  // A missing quantity is written as 0 so that the base cell that
								  // formulas divide by is numeric.
								  cell.setCellValue(0);
								  cell.setCellStyle(priceStyle);
							  }
						  }else if(fields.get(n).equals("dataentry_totalquantity")) {
								  BigDecimal count = dataEntry.get(i).getBigDecimal(fields.get(n));
								  if(count != null) {
									  cell.setCellValue(count.doubleValue());
									  cell.setCellStyle(nonPriceStyle);
								  }else {
									  // A missing total quantity leaves an empty text cell with no
									  // style set.
									  cell.setCellValue("");								 
								  }
						  }else if(fields.get(n).equals("dataentry_unit")) {
							  DynamicObject unit = dataEntry.get(i).getDynamicObject(fields.get(n));
							  if(unit != null) {
								  cell.setCellValue(unit.get("name").toString());
								  cell.setCellStyle(nonPriceStyle);
							  }else {
								  cell.setCellValue("");
								  cell.setCellStyle(nonPriceStyle);
							  }
						  }else{
							  // Any other listed field is written as text through getString.
							  cell.setCellValue(dataEntry.get(i).getString(fields.get(n)));
							  cell.setCellStyle(nonPriceStyle);
						  }
					  }

					  //当前行存取有效数据
					  DynamicObjectCollection curSubEntry = dataEntryCurRow.getDynamicObjectCollection("subentry");
					  for(DynamicObject curSubEntryRow:curSubEntry) {
						  int n = 0;
						  // The lookup finds only quotes that appear in the first entry row's
						  // subentry, because map was built from that row alone.
						  Object pkValue = curSubEntryRow.getDynamicObject("subentry_tenlist").getPkValue();
						  //该厂商报价在当前行的起始列
						  Integer col = map.get(pkValue);
						  for(int s=col;s<col+3;s++) {
							  //超过26列的数据不处理
							  if(s>26) {
								  break;
							  }
							  XSSFCell cell = row.createCell(s);
							  //获取行数据
							  BigDecimal value = curSubEntryRow.getBigDecimal(subentryfiled[n]);
							  //如需要公式可插入公式，此时按value的个数n来判断循环        
							  NumberFormat percent = NumberFormat.getPercentInstance();   
							  percent.setMinimumFractionDigits(2);
							  String formulaA="";
							  String formulaB="";
							  // n=0 is the amount, n=1 the deviation and n=2 the rate. The
							  // deviation is the cell to its left minus the base cell, and the
							  // rate is the deviation cell over the base cell, passed through
							  // proofingErrorFormula. Example: a block at F with base E on Excel
							  // row 5 gives G5 = F5-E5 and H5 = G5/E5.
							  if(n==1) {
								  formulaA = letters[s-1]+baseCount;
								  formulaB = baseLetter+baseCount;
								  cell.setCellFormula(formulaA+"-"+formulaB);
							  }else if(n==2) {
								  formulaA = letters[s-1]+baseCount;
								  formulaB = baseLetter+baseCount;
								  String formula = formulaA+"/"+formulaB;
								  cell.setCellFormula(ReExportExcelUtil.proofingErrorFormula(formula));
							  }
							  
							  if(value!=null) {
								  //偏差率的设置
								  if(n==2) {
									  //偏差率需乘100
									  BigDecimal newValue = value.multiply(new BigDecimal(100));
									  // The rate is written as a two-decimal percent string, so
									  // 0.1234 becomes 12.34%, while the colour check receives
									  // 12.34. Each rate cell gets its own style object from
									  // getRateStyle, which is then handed to setRowForeColor.
									  cell.setCellValue(percent.format(value.doubleValue()));
									  XSSFCellStyle rateStyle = ReExportRateColorServicePlugin.getRateStyle(workbook);
									  ReExportRateColorServicePlugin.setRowForeColor(reaBiasLowLow,reaSonableLow,reaSonableHigh,reaBiasHighHigh,newValue,rateStyle);
									  cell.setCellStyle(rateStyle);
								  }else {
									  cell.setCellValue(value.doubleValue());
									  cell.setCellStyle(priceStyle);
								  }
							  }else {
								  // A null value in any of the three columns, amount included, is
								  // shown as a formatted zero percent with the border style.
								  cell.setCellValue(percent.format(0));
								  cell.setCellStyle(setBorder);
							  }
							  n++;
						  }	  
					  }
				  }
				  for(int i=1;i<j;i++) {
					  // The width is in 1/256 of a character, so 5100 is about 20 characters;
					  // column 0 keeps its default width.
					  meaPriceCom.setColumnWidth(i, 5100);
				  }
				  for (Map.Entry<Integer, Integer> entry : groupMap.entrySet()) {
					  // The keys and values are zero-based first and last rows, collected in the
					  // order the data rows were written.
					  meaPriceCom.groupRow(entry.getKey(), entry.getValue());
				  }  
				  meaPriceCom.setRowSumsBelow(false);//汇总行显示在分组的上方
			 }	  
		 }
		return workbook;
	}
	//获取需要导出的清单字段列表
	protected List<String> getCostFieldInList(String bidClearSettingId){
		//获取费用项的表头数组
		DynamicObject bidClearSetting = BusinessDataServiceHelper.loadSingle(bidClearSettingId,"npbm_bidclearsetting");
		List<Long> tenListBillIdList = BidClearSettingServiceHelper.getTenListBillIdList(bidClearSetting);
		// Only the first tender list bill linked to the setting decides the optional columns.
		Long tenListBillId = tenListBillIdList.get(0);
		DynamicObject tenListBill = BusinessDataServiceHelper.loadSingle(tenListBillId,RELIS_TENLISTBILL);
		DynamicObjectCollection setEntry = tenListBill.getDynamicObjectCollection("setentry");
		//只取页签类型为C的表头设置
		List<String> headNameList = new ArrayList<String>();
		// The list only decides which properties become columns, while the column order comes from
		// the entity type in exportUnitPrice. The same tag on several C tabs adds duplicates,
		// which contains ignores.
		headNameList.add("dataentry_number");
		headNameList.add("dataentry_name");
		headNameList.add("dataentry_profeatures");
		for(DynamicObject setEntryRow:setEntry) {
			String tabtype = setEntryRow.getString("setentry_tabtype");
			if("C".equals(tabtype)) {	
				DynamicObjectCollection headSettings = setEntryRow.getDynamicObjectCollection("setentry_headsetting");
				//里层的当前列表头
				for(DynamicObject headSetting:headSettings) {
					// The referenced base data's fieldtag decides whether the work-content or
					// calculation-rule column is shown.
					DynamicObject headsetting = (DynamicObject)headSetting.get("fbasedataid");
					String tagName = headsetting.getString("fieldtag");
					//用于将工程内容还是规则作为参数传进去获取值
					if("workcontent".equals(tagName)) {
						headNameList.add("dataentry_workcontent");
					}else if("calcrules".equals(tagName)) {
						headNameList.add("dataentry_calcrules");
					}
				}			
			}
		}
		//用于辨别这一列是单价还是类型
		//数量和单价是固定列加上的
		headNameList.add("dataentry_unit");
		headNameList.add("dataentry_totalquantity");
		headNameList.add("dataentry_pricename");
		headNameList.add("dataentry_count");
		return headNameList;
	}
	/**
	 * getchildData appends to this list on every call, recursive ones included, and never clears
	 * it; only exportUnitPrice replaces it.
	 */
	List<Long> childList =new ArrayList<Long>();
	/**
	 * The walk is depth-first: for each priced row whose pid equals pid, it first collects that
	 * row's priced descendants and then appends the row itself, so ids come in post-order. A
	 * non-priced child stops the walk below it, and the shared field itself is returned.
	 */
	protected List<Long> getchildData(DynamicObjectCollection dataEntry,Long pid){
		for(DynamicObject entry:dataEntry) {
			Long id = entry.getLong("id");
			Long parentId = entry.getLong("pid");
			String priceName = entry.getString("dataentry_pricename");
			if(pid.longValue()==parentId.longValue()&&("合价汇总".equals(priceName)||"综合单价".equals(priceName))) {
				getchildData(dataEntry, id);
				childList.add(id);  
			}  
 
		}
		return childList;
	}
	
}
