/*
 * Builds the bid-clearing result workbook when the "excelport" operation runs, then stores it as
 * an attachment of the bid clear setting. beginOperationTransaction resolves the setting, its
 * project/section title and its set entries. exportAllSheets then calls exportWorkbook to build
 * the sheets and downLoadExcel to serialise and upload the file. exportWorkbook starts with the
 * return-bid summary sheet from npbm_tenbackview. It then lets each set entry's analysis dimension
 * add a sheet, either here (exportTotalCost, exportSummaryDetail) or in the unit-price,
 * measure-cost and indirect-rate exporters; every builder receives and returns the same workbook.
 * Uploading first deletes the setting's existing attachments, then saves a new bos_attachment
 * record pointing at the uploaded file.
 */
package kd.repc.npbm.opplugin.bill.bidclear.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.repc.npbm.common.constant.enums.AnalysisDimeEnum;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Operation service plugin whose only hook is beginOperationTransaction; the sheet builders are
 * public methods that take and return the workbook being filled.
 */
public class ReDetailComTempExcelPort extends AbstractOperationServicePlugIn
{

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first selected entity is read, and the setting id comes from its
        // bidclearsettingid field as a string.
        DynamicObject dataEntitie = dataEntities[0];
        String bidclearsettingid = (String) dataEntitie.get("bidclearsettingid");	// 清标设置主键
        // The setting supplies the project and section that form the title, e.g.
        // "ProjectA/Section1", and the set entries that decide which comparison sheets follow.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bidclearsettingid,"npbm_bidclearsetting");
        DynamicObject bidproject = dynamicObject.getDynamicObject("bidproject");
        DynamicObject bidsection = dynamicObject.getDynamicObject("bidsection");
        String name = bidproject.getString("name") + "/" + bidsection.getString("sectionname");
        DynamicObjectCollection setEntryColl = dynamicObject.getDynamicObjectCollection("setentry");
        // The setting and its references are loaded before the key check, so they are read for any
        // operation this plugin is bound to, but the export runs only for "excelport".
        if("excelport".equals(operationKey)){
            exportAllSheets(bidclearsettingid,name,setEntryColl);
        }
    }

    /**
    *  * @Description: 导出所有dm的sheet页
    */
    protected void exportAllSheets(String bidclearsettingid,String name,DynamicObjectCollection setEntryColl) {
        XSSFWorkbook workbook = exportWorkbook(bidclearsettingid,name,setEntryColl);
        // The workbook is fully built before anything is uploaded; an IOException from serialising
        // or uploading is only printed, so it does not fail the operation.
        try {
            downLoadExcel(workbook,bidclearsettingid,setEntryColl);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    /**
    *  * @Description: 写入excel文件
    *  * @param bidclearsettingid
    *  * @param name
    *  * @param setEntryColl
    *  *
    */
    public XSSFWorkbook exportWorkbook(String bidclearsettingid,String name,DynamicObjectCollection setEntryColl) {
        // Loads the return-bid view of this setting. Long.parseLong requires the id to be numeric,
        // otherwise a NumberFormatException ends the export. The field list limits loading to the
        // final-ranking and history entries used below.
        DynamicObject tenbackview = BusinessDataServiceHelper.loadSingle("npbm_tenbackview", String.join(",",
                "finalentry_tenunitview", "finalentry_amount", "finalentry_notaxamo", "finalentry_tax", "finalentry_deviation", "finalentry_deviationrate", "finalentry_ranking", "finalentry_tenderunit", "historyentry", "historyentry_tenderunit", "histsubentry", "histsubentry_tenround", "histsubentry_amount", "histsubentry_notaxamo", "histsubentry_tax"),
                new QFilter[]{new QFilter("bidclearsettingid", "=", Long.valueOf(Long.parseLong(bidclearsettingid)))});
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFFont font = workbook.createFont();
        font.setFontName("黑体");
        font.setFontHeightInPoints((short) 12);
        font.setBold(true);
        // This two-decimal style is not applied on the summary sheet; it is handed to the
        // total-cost, unit-price, measure-cost and indirect-rate builders.
        XSSFCellStyle setBorder=workbook.createCellStyle();
        setBorder.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        setBorder.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
        setBorder.setWrapText(true);// 设置自动换行
        XSSFDataFormat df = workbook.createDataFormat();
        setBorder.setDataFormat(df.getFormat("0.00"));
        // Used for sequence numbers and for the ranking column.
        XSSFCellStyle center = workbook.createCellStyle();
        center.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        center.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中

        // 表头样式
        XSSFCellStyle headerStyle = ReExportRateColorServicePlugin.getHeaderStyle(workbook);

        // 价格样式
        XSSFCellStyle priceStyle = ReExportRateColorServicePlugin.getPriceStyle(workbook);

        // 非价格样式
        XSSFCellStyle nonPriceStyle = ReExportRateColorServicePlugin.getNonPriceStyle(workbook);

        // 比率样式
        XSSFCellStyle rateStyle = ReExportRateColorServicePlugin.getRateStyle(workbook);

        // Rows 0 and 1 hold the title (project/section) and caption, each merged across columns A
        // to I; rows 2 and 3 stay empty, row 4 holds the first section heading and row 5 its
        // header.
        XSSFSheet sheet = workbook.createSheet("回标一栏表");
        XSSFRow row = sheet.createRow(0);
        XSSFCell cell = row.createCell(0);
        cell.setCellValue(name);
        CellRangeAddress anumber = new CellRangeAddress(0, 0, 0, 8);
        sheet.addMergedRegion(anumber);

        XSSFRow row1 = sheet.createRow(1);
        XSSFCell cell1 = row1.createCell(0);
        cell1.setCellValue("回标一览表");
        CellRangeAddress anumber1 = new CellRangeAddress(1, 1, 0, 8);
        sheet.addMergedRegion(anumber1);

        XSSFRow row2 = sheet.createRow(2);
        XSSFRow row3 = sheet.createRow(3);

        // 第一个
        XSSFRow row4 = sheet.createRow(4);
        XSSFCell cell4 = row4.createCell(0);
        cell4.setCellValue("1.商务标最终报价排名");
        CellRangeAddress anumber4 = new CellRangeAddress(4, 4, 0, 8);
        sheet.addMergedRegion(anumber4);

        // 第一个
        String[] hglyb = {"序号", "投标单位", "含税总价（元）", "不含税总价（元）","税额（元）","与最低投标价含税价差额（元）","与最低投标价含税价偏差率（%）","排名"};
        XSSFRow hglybRow = sheet.createRow(5);
        for (int i = 0; i < hglyb.length; i++) {
            XSSFCell rowhead = hglybRow.createCell(i);
            rowhead.setCellValue(hglyb[i]);
            // Column 0 (sequence) and column 7 (ranking) keep the default width. The total,
            // difference and deviation-rate columns get 7650, about 30 characters since POI widths
            // are in 1/256 of a character, and the others get 5100.
            if (i != 0 && i!=7) {
                if (i == 2 || i == 5 || i == 6) {
                    // 设置列宽
                    sheet.setColumnWidth(i, 7650);
                } else {
                    sheet.setColumnWidth(i, 5100);
                }
            }
            // 设置表头样式
            rowhead.setCellStyle(headerStyle);
        }
        // Final rows are written in their stored order, not re-sorted by ranking.
        DynamicObjectCollection finalentry = tenbackview.getDynamicObjectCollection("finalentry");
        String[] finalentryfiled = {"", "finalentry_tenunitview", "finalentry_amount", "finalentry_notaxamo", "finalentry_tax", "finalentry_deviation", "finalentry_deviationrate", "finalentry_ranking"};
        double finalentrymin = 0;
        int minIndex = 0;
        // 查找最低含税总价所在行（不含最后两行）
        for (int i= 0; i < finalentry.size() -2; i++){
            double amount = finalentry.get(i).getBigDecimal("finalentry_amount").doubleValue();
            if (i == 0 || amount < finalentrymin) {
                minIndex = i;
                finalentrymin=amount;
            }
        }
        XSSFDataFormat dfc = workbook.createDataFormat();
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setDataFormat(dfc.getFormat("0.00%"));
        cellStyle.setAlignment(HorizontalAlignment.CENTER);
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyle.setWrapText(true);// 设置自动换行
        // Data starts at row index 6, directly under the header. POI row index r is Excel row r+1,
        // which the formulas below rely on.
        int headRow = 6;
        // content counts all final rows, including the last two left out of the minimum search.
        int content = finalentry.size();
        for (int i= 0; i < content; i++){
            XSSFRow hglybcontent = sheet.createRow(headRow + i);
            for (int j = 0; j < hglyb.length; j++) {
                XSSFCell rowcontent = hglybcontent.createCell(j);
                if (j == 0) {
                    rowcontent.setCellValue(i+1);
                    rowcontent.setCellStyle(center);
                } else if (j == 1) {
                    // The linked bidder's name is shown when a tender unit is present; otherwise
                    // the stored text view field is used.
                    DynamicObject tenderunit = finalentry.get(i).getDynamicObject("finalentry_tenderunit");
                    if (tenderunit != null) {
                        rowcontent.setCellValue(tenderunit.getString("name"));

                    } else {
                        rowcontent.setCellValue(finalentry.get(i).getString(finalentryfiled[j]));
                    }
                    rowcontent.setCellStyle(nonPriceStyle);
                } else if(j == 7){
                    // 非报价列
                    rowcontent.setCellValue(finalentry.get(i).getBigDecimal(finalentryfiled[j]).doubleValue());
                    rowcontent.setCellStyle(center);
                } else {
                    // Columns 2 to 6 first get the stored amounts; for every row except the last
                    // two, columns 5 and 6 are then overwritten with formulas.
                    rowcontent.setCellValue(finalentry.get(i).getBigDecimal(finalentryfiled[j]).doubleValue());
                    rowcontent.setCellStyle(priceStyle);
                }
                int con = content - 2;
                if(i<con){
                    if (j==5){
                        // Formulas compare column C (tax-inclusive total) with the minimum row.
                        // Example: i = 0 and minIndex = 1 compare Excel rows 7 and 8, so F7 =
                        // C7-C8 and G7 = (C7-C8)/C8, shown with rateStyle. The last two rows keep
                        // their stored values because they were excluded from the minimum search.
                        String value = "C"+(headRow+i+1)+"-C"+(headRow+minIndex+1);
                        rowcontent.setCellFormula(value);
                    }
                    if (j==6){
                        String value2 = "(C"+(headRow+i+1)+"-C"+(headRow+minIndex+1)+")/C"+(headRow+minIndex+1);
                        rowcontent.setCellFormula(value2);
                        rowcontent.setCellStyle(rateStyle);
                    }
                }

            }
        }
        // 第二个
        int headRow2 = headRow + content + 1;
        XSSFRow swblsbj = sheet.createRow(headRow2);
        XSSFCell cellswblsbj = swblsbj.createCell(0);
        cellswblsbj.setCellValue("2.商务标历史报价");
        CellRangeAddress anumberswblsbj = new CellRangeAddress(headRow2, headRow2, 0, 8);
        sheet.addMergedRegion(anumberswblsbj);

        // 第二个
        String[] hglyb2 = {"序号", "投标单位", ""};
        // 表头行数（因为是合并表头所以需要两个row）再合并的时候后需要用到
        int hhsrow = 2;

        DynamicObjectCollection historyentry = tenbackview.getDynamicObjectCollection("historyentry");
        // 最大数据
        int max = 0;
        // max is the largest number of history quotes any bidder has. It sets how many
        // three-column round groups the header gets, so bidders with fewer rounds leave their
        // trailing groups empty.
        for (int i = 0; i < historyentry.size(); i++){
            DynamicObjectCollection histsubentry = historyentry.get(i).getDynamicObjectCollection("histsubentry");
            if (histsubentry.size() > max){
                max = histsubentry.size();
            }
        }

        // 标题数据
        for (int i= 0; i < hhsrow; i++){
            XSSFRow hglybcontent2 = sheet.createRow(headRow2 + i + 1);
            if (i == 0){
                for (int j = 0; j < hglyb2.length; j++) {
                    if (j < 2) {
                        XSSFCell hglybcellold = hglybcontent2.createCell(j);
                        hglybcellold.setCellValue(hglyb2[j]);
                        // 合并表头序号
                        CellRangeAddress hglybcelloldanumber4 = new CellRangeAddress(headRow2+1, headRow2+2, j, j);
                        sheet.addMergedRegion(hglybcelloldanumber4);
                        hglybcellold.setCellStyle(headerStyle);
                    } else if (j == 2) {
                        int arownumber = 0;
                        for (int a = 0; a < max; a++){
                            // 每次报价需要创建3个单元格
                            XSSFCell tx1 = hglybcontent2.createCell(j + arownumber);
                            XSSFCell tx2 = hglybcontent2.createCell(j + arownumber + 1);
                            XSSFCell tx3 = hglybcontent2.createCell(j + arownumber + 2);
                            tx1.setCellValue("第" + (a + 1 )+"次报价");
                            // 合并表头列
                            CellRangeAddress txanumber = new CellRangeAddress(i + headRow2 + 1, i + headRow2 + 1, j + arownumber, j + arownumber + 2);
                            sheet.addMergedRegion(txanumber);
                            // 每次递增3
                            arownumber=arownumber+3;
                            tx1.setCellStyle(headerStyle);
                        }
                    }
                }
            } else if (i == 1) {
                for (int j = 0; j < hglyb2.length; j++) {
                    if (j < 2) {
                        // Columns 0 and 1 are created empty here because the merged headers above
                        // cover them.
                        hglybcontent2.createCell(j);
                    } else if (j == 2) {
                        int arownumber = 0;
                        for (int a = 0; a < max; a++){
                            // 每次报价需要创建3个单元格
                            XSSFCell tes1 = hglybcontent2.createCell(j + arownumber);
                            XSSFCell tes2 = hglybcontent2.createCell(j + arownumber + 1);
                            XSSFCell tes3 = hglybcontent2.createCell(j + arownumber + 2);
                            tes1.setCellValue("含税总价（元）");
                            tes2.setCellValue("不含税总价（元）");
                            tes3.setCellValue("税额（元）");
                            // 每次递增3
                            arownumber=arownumber+3;
                            tes1.setCellStyle(headerStyle);
                            tes2.setCellStyle(headerStyle);
                            tes3.setCellStyle(headerStyle);
                        }
                    }
                }
            }

        }

        // 数据
        String[] histsubentryfiled = {"histsubentry_amount", "histsubentry_notaxamo", "histsubentry_tax"};
        for (int i= 0; i < historyentry.size(); i++){
            // Bidder rows follow the two header rows, at headRow2 + 3 + i.
            XSSFRow hglybcontenttwo = sheet.createRow(headRow2 + hhsrow + i + 1);
            List<DynamicObject> dyn_listentry = new ArrayList<>();
            DynamicObjectCollection histsubentry = historyentry.get(i).getDynamicObjectCollection("histsubentry");
            for (DynamicObject histsubentryRow : histsubentry) {
                dyn_listentry.add(histsubentryRow);
            }
            // Quotes are ordered by tender round ascending. The k-th quote in that order fills the
            // k-th round group, whatever its round number is.
            dyn_listentry.sort(Comparator.comparing(histsubentryRow -> histsubentryRow.getLong("histsubentry_tenround")));
            // 序号行
            XSSFCell tes1 = hglybcontenttwo.createCell(0);
            tes1.setCellValue(i+1);
            tes1.setCellStyle(center);
            // 设置标题行
            XSSFCell tes2 = hglybcontenttwo.createCell(1);
            DynamicObject tenderunit = historyentry.get(i).getDynamicObject("historyentry_tenderunit");
            tes2.setCellValue(tenderunit.getString("name"));
            tes2.setCellStyle(nonPriceStyle);
            // 设置数据的row的下标
            int indexNum = 0;
            for (int j=0; j<dyn_listentry.size();j++){
                for (int z =0; z<histsubentryfiled.length;z++){
                    // Column = j + 2 + z + 2j = 3j + 2 + z, which matches the header groups: quote
                    // j = 1 fills columns 5, 6 and 7 (F-H) with tax-inclusive total, tax-exclusive
                    // total and tax.
                    XSSFCell tes3 = hglybcontenttwo.createCell(j+2+z+indexNum);
                    tes3.setCellValue(dyn_listentry.get(j).getBigDecimal(histsubentryfiled[z]).doubleValue());
                    tes3.setCellStyle(priceStyle);
                }
                // 各个列随着j的增长,z的循环列如同2，3，4这样，所以需要在结束的时候多增涨2
                indexNum=indexNum+2;
            }

        }
        String analysisDime = "";
        String tabKeyId = "";
        ReMeaCostExcelPort meaCostExcelPort = new ReMeaCostExcelPort();
        ReUnitPriceExcelPort unitPriceExcelPort = new ReUnitPriceExcelPort();
        ReIndirectRateExcelPort indirectRateExcelPort = new ReIndirectRateExcelPort();


        // tabKeyId is the set entry's primary key. Each builder uses it together with the
        // dimension value to load its own saved comparison record for this setting.
        for (DynamicObject setEntryRow : setEntryColl) {
            analysisDime = setEntryRow.getString("setentry_analysisdime");
            tabKeyId = setEntryRow.getPkValue().toString();
            // Both measure-fee dimensions go to the same builder and differ only in the dimension
            // passed. Unmatched dimensions add no sheet, and each builder's returned workbook
            // replaces the current one before the next entry.
            switch (AnalysisDimeEnum.getAnalysisDimeEnumByValue(analysisDime)) {
                case TOTALCOST:
                    // 工程总价对比
                    workbook = exportTotalCost(workbook, bidclearsettingid, setBorder, analysisDime, tabKeyId);
                    break;
                case SUMMARYDETAIL:
                    //汇总明细对比
                    workbook = exportSummaryDetail(workbook, bidclearsettingid, analysisDime, tabKeyId);
                    break;
                case LISTUNITPRICE:
                    // 清单单价对比
                    workbook = unitPriceExcelPort.exportUnitPrice(workbook, bidclearsettingid, setBorder, analysisDime, tabKeyId);
                    break;
                case MEASURESFEE_PRICE:
                    // 措施总费用-按金额
                    workbook =  meaCostExcelPort.exportMeaCostCom(workbook, bidclearsettingid, setBorder, analysisDime, tabKeyId);
                    break;
                case MEASURESFEE_RATE:
                    // 措施总费用-按费率
                    workbook =  meaCostExcelPort.exportMeaCostCom(workbook, bidclearsettingid, setBorder, analysisDime, tabKeyId);
                    break;
                case INDIRECTCOSTSRATE:
                    // 间接费用费率对比
                    workbook =  indirectRateExcelPort.exportIndirectRate(workbook, bidclearsettingid, setBorder, analysisDime, tabKeyId);
                    break;
                default:
                    break;
            }
        }
        return workbook;
    }

    /**
    *  * @Description: 生成Excel并下载
    *  * @param book
    *  * @param bidclearsetting
    *  * @param setEntryColl
    */
    public void downLoadExcel(XSSFWorkbook book,String bidclearsetting,DynamicObjectCollection setEntryColl) throws IOException {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The file name carries the current date in yyyy-MM-dd form. The whole workbook is written
        // into memory and wrapped as an input stream for the upload.
        String name = "清标结果-" + dateFormat.format(date) + ".xlsx";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        ByteArrayInputStream bin = new ByteArrayInputStream(out.toByteArray());
        // out is closed only after downloadExcel, which reads its byte count for the attachment
        // size.
        downloadExcel(name,bin,out,bidclearsetting);
        out.close();
    }



    /**
     * 封装下载Excel的方法
     * @param bin
     */
    private void downloadExcel(String name, ByteArrayInputStream bin, ByteArrayOutputStream out,String bidclearsetting)
            throws FileNotFoundException {
        // Existing attachments are removed before the new file is uploaded, so repeated exports
        // replace the stored result instead of adding copies.
        Delectinventoryaccessory(bidclearsetting);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        // The storage path is built from the current tenant, the account, the "attachmentImport"
        // folder and the file name; upload returns the path kept in FFileId.
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), "attachmentImport", name);
        FileItem item = new FileItem(name, pathParam, bin);
        String path = fileService.upload(item);
        ORM orm = ORM.create();
        List<DynamicObject> objects = new ArrayList<>();
        DynamicObject dynamicObject = orm.newDynamicObject("bos_attachment");
        // The record links the uploaded file to the setting. FInterID holds the setting id, the
        // same value Delectinventoryaccessory deletes by, and id and FNUMBER get freshly generated
        // ids.
        dynamicObject.set("id", DB.genLongId("bos_attachment"));
        dynamicObject.set("FNUMBER", DB.genLongId("bos_attachment_uid"));
        dynamicObject.set("FBillType", "npbm_bidclearsetting");
        dynamicObject.set("FInterID", bidclearsetting); //业务id  FInterID（注意：列名不要写错）
        Date today = new Date();
        dynamicObject.set("FModifyTime", today);//修改时间
        dynamicObject.set("fcreatetime", today);//创建时间
        String name2 = name;
        dynamicObject.set("FaliasFileName", name2);//原文件名称
        dynamicObject.set("FAttachmentName", name2);//本地名称
        // The extension is the text after the last dot, "xlsx" for this name.
        dynamicObject.set("FExtName", name2 != null ? name2.substring(name2.lastIndexOf('.') + 1) : "");//文件格式
        // Size is the byte count of the serialised workbook.
        dynamicObject.set("FATTACHMENTSIZE", out.size());//文件大小
        dynamicObject.set("FCREATEMEN", RequestContext.get().getUserId());//文件上传者
        dynamicObject.set("fattachmentpanel", "inventoryaccessory");//标签  FAttachmentPanel（注意：列名不要写错）
        dynamicObject.set("fdescription", "");//描述
        dynamicObject.set("FFileId",path);//地址  FFileId(注意：列名不要写错)
        objects.add(dynamicObject);
        // The list holds the one record built above, so a single save runs.
        if (objects.size() > 0) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[objects.size()]));
        }
    }

    /**
     * 删除该业务id下原有的附件，以便重新上传
     * @param bidclearsetting
     */
    private void Delectinventoryaccessory(String bidclearsetting) {
        // Matches on finterid alone, so every bos_attachment row carrying this setting id is
        // deleted, whatever its bill type or panel.
        QFilter qf = new QFilter("finterid", "=", bidclearsetting);
        DeleteServiceHelper.delete("bos_attachment", new QFilter[] { qf });
    }

    public XSSFWorkbook exportSummaryDetail(XSSFWorkbook workbook, String bidclearsettingid, String analysisDime, String tabKeyId){
        // Loads the summary-detail comparison saved for this setting, dimension and set-entry key.
        // Its four thresholds later colour the deviation-rate cells.
        DynamicObject summarydetail = BusinessDataServiceHelper.loadSingle("npbm_summarydetail", String.join(",","reabiaslowlow","reasonablelow","reasonablehigh","reabiashighhigh",
                "dataentry","subentry","dataentry_pagedetail", "dataentry_totalprice", "entrystandardgroup", "subentry_amount", "subentry_devivalue", "subentry_rate", "subentry_tenlist"),
                new QFilter[]{new QFilter("bidclearsettingid", "=", Long.valueOf(Long.parseLong(bidclearsettingid))), new QFilter("analysisdime", "=", analysisDime),
                        new QFilter("tabentrykey", "=", tabKeyId)});
        // Only the last SUMMARYDETAIL entry has a record; the others get no sheet.
        if (summarydetail == null) {
            return workbook;
        }
        // POI refuses a second sheet with the same name, so a later SUMMARYDETAIL entry gets a
        // numbered sheet name.
        XSSFSheet sheet = workbook.createSheet(uniqueSheetName(workbook, "汇总明细对比"));

        BigDecimal reaBiasLowLow = summarydetail.getBigDecimal("reabiaslowlow");
        BigDecimal reaSonableLow = summarydetail.getBigDecimal("reasonablelow");
        BigDecimal reaSonableHigh = summarydetail.getBigDecimal("reasonablehigh");
        BigDecimal reaBiasHighHigh = summarydetail.getBigDecimal("reabiashighhigh");

        // 表头样式
        XSSFCellStyle headerStyle = ReExportRateColorServicePlugin.getHeaderStyle(workbook);

        // 价格样式
        XSSFCellStyle priceStyle = ReExportRateColorServicePlugin.getPriceStyle(workbook);

        // 非价格样式
        XSSFCellStyle nonPriceStyle = ReExportRateColorServicePlugin.getNonPriceStyle(workbook);

        // 获取第一个分录数据源来获取标题
        DynamicObjectCollection dataentry = summarydetail.getDynamicObjectCollection("dataentry");
        // 创建一个存储基准列的集合
        List<DynamicObject> subentry = new ArrayList<>();
        // 将基准列数据添加到集合中
        if (dataentry.size() > 0) {
            DynamicObjectCollection subEntry = dataentry.get(0).getDynamicObjectCollection("subentry");
            for (DynamicObject subEntryRow : subEntry) {
                DynamicObject tenlist = subEntryRow.getDynamicObject("subentry_tenlist");
                subentry.add(tenlist);
            }
        }
        // 使用列表进行排序规则，按照基准列的主键的顺序进行排列
        subentry.sort(Comparator.comparing(tenList -> tenList.getLong("id")));

        // 序号样式
        XSSFCellStyle styleXh = workbook.createCellStyle();
        styleXh.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        styleXh.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
        styleXh.setWrapText(true);// 设置自动换行

        XSSFCellStyle setBorder=workbook.createCellStyle();
        setBorder.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        setBorder.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
        setBorder.setWrapText(true);// 设置自动换行
        XSSFDataFormat df = workbook.createDataFormat();
        setBorder.setDataFormat(df.getFormat("0.00"));

        // rownumber is the number of three-column groups; hhsrow is two header rows plus one row
        // per data entry.
        int rownumber = subentry.size();
        String[] headname = new String[3];
        headname[0] = "序号";
        headname[1] = "汇总页签明细";
        headname[2] = "基准列";
        String[] bodyname = {"", "","金额"};
        int hhsrow = dataentry.size() + 2;
        for (int i= 0; i < hhsrow; i++){
            XSSFRow row = sheet.createRow(i);
            // 设置列宽
            sheet.setColumnWidth(i, 5100);
            if (i == 0){
                // j runs up to headname.length inclusive; the extra pass, j = 3, places the groups
                // at columns 3+3a to 5+3a.
                for (int j = 0; j <= headname.length; j++) {
                    if (j < 3) {
                        XSSFCell cell = row.createCell(j);
                        cell.setCellValue(headname[j]);
                        cell.setCellStyle(headerStyle);
                        sheet.setColumnWidth(0, 2550);
                    } else {
                        int arownumber = 0;
                        for (int a = 0; a < rownumber; a++){
                            XSSFCell cell = row.createCell(j + arownumber);
                            XSSFCell cell1 = row.createCell(j + arownumber + 1);
                            XSSFCell cell2 = row.createCell(j + arownumber + 2);
                            // A tenlist with a tender unit is labelled "bidder-第n次报价" from its
                            // offer round; one without, the benchmark, gets an empty label. Each
                            // label is merged across its three columns.
                            DynamicObject tenderunit = subentry.get(a).getDynamicObject("tenderunit");
                            if (tenderunit != null) {
                                int offerrounds = subentry.get(a).getInt("offerrounds");
                                cell.setCellValue(tenderunit.getString("name") + "-" + "第" + offerrounds + "次报价");
                            } else {
                                // 基准列
                                cell.setCellValue("");
                            }
                            CellRangeAddress anumber = new CellRangeAddress(0, 0, j + arownumber, j + arownumber + 2);
                            sheet.addMergedRegion(anumber);
                            arownumber=arownumber+3;
                            cell.setCellStyle(headerStyle);
                        }
                    }

                }
            } else if (i == 1) {
                for (int j = 0; j <= headname.length; j++) {
                    if (j < 3) {
                        XSSFCell cell = row.createCell(j);
                        // Columns 0 and 1 are blank in the second header row; column 2 reads 金额
                        // under 基准列.
                        cell.setCellValue(bodyname[j]);
                        cell.setCellStyle(headerStyle);
                    } else {
                        int arownumber = 0;
                        for (int a = 0; a < rownumber; a++){
                            XSSFCell cell = row.createCell(j + arownumber);
                            XSSFCell cell1 = row.createCell(j + arownumber + 1);
                            XSSFCell cell2 = row.createCell(j + arownumber + 2);
                            cell.setCellValue("金额");
                            cell1.setCellValue("偏差值");
                            cell2.setCellValue("偏差率");
                            arownumber=arownumber+3;
                            cell.setCellStyle(headerStyle);
                            cell1.setCellStyle(headerStyle);
                            cell2.setCellStyle(headerStyle);
                        }
                    }
                }
            } else {
                sheet.setColumnWidth(5, 5100);
                // 从分页明细开始
                DynamicObject dataentryRow = dataentry.get(i-2);
                // 创建一个存储分页明细的集合
                List<DynamicObject> dyn_listentry = new ArrayList<>();
                DynamicObjectCollection subEntry = dataentryRow.getDynamicObjectCollection("subentry");
                for (DynamicObject subEntryRow : subEntry) {
                    dyn_listentry.add(subEntryRow);
                }
                // 使用列表进行排序规则，按照投标单位的主键的顺序进行排列
                dyn_listentry.sort(Comparator.comparing(subEntryRow -> subEntryRow.getDynamicObject("subentry_tenlist").getLong("id")));

                // 写入数据行
                for (int j = 0; j < 4; j++) {
                    if (j == 0){
                        XSSFCell cell = row.createCell(j);
                        cell.setCellValue(i-1);
                        cell.setCellStyle(styleXh);
                    } else if (j == 1) {
                        XSSFCell cell = row.createCell(j);
                        cell.setCellValue(dataentryRow.getString("dataentry_pagedetail"));
                        cell.setCellStyle(nonPriceStyle);
                    } else if (j == 2) {
                        XSSFCell cell = row.createCell(j);
                        // Column 2 holds this summary line's benchmark total.
                        cell.setCellValue(dataentryRow.getBigDecimal("dataentry_totalprice").doubleValue());
                        cell.setCellStyle(priceStyle);
                    } else if (j == 3) {
                        int arownumber = 0;
                        // 对投标单位的数据进行遍历
                        for (int a = 0; a < dyn_listentry.size(); a++) {
                            DynamicObject dynamicObject = dyn_listentry.get(a);
                            // 金额
                            BigDecimal sub_amount = BigDecimal.ZERO;
                            // 偏差值
                            BigDecimal sub_devivalue = BigDecimal.ZERO;
                            // 偏差率
                            BigDecimal rate = BigDecimal.ZERO;
                            // 判空
                            if(dynamicObject.getBigDecimal("subentry_amount") != null){
                                sub_amount = dynamicObject.getBigDecimal("subentry_amount");
                            }
                            if(dynamicObject.getBigDecimal("subentry_devivalue") != null){
                                sub_devivalue = dynamicObject.getBigDecimal("subentry_devivalue");
                            }
                            if(dynamicObject.getBigDecimal("subentry_rate") != null){
                                rate = dynamicObject.getBigDecimal("subentry_rate");
                            }
                            XSSFCell cell = row.createCell(j + arownumber);
                            XSSFCell cell1 = row.createCell(j + arownumber + 1);
                            XSSFCell cell2 = row.createCell(j + arownumber + 2);
                            // 金额
                            cell.setCellValue(sub_amount.doubleValue());
                            // 偏差值
                            cell1.setCellValue(sub_devivalue.doubleValue());

                            arownumber=arownumber+3;
                            cell.setCellStyle(priceStyle);
                            cell1.setCellStyle(priceStyle);

                            // 偏差率*100后进行区间值比较
                            BigDecimal newValue = rate.multiply(new BigDecimal(100));
                            // 偏差率
                            XSSFCellStyle style = setRateStyle(workbook);
                            NumberFormat percent = NumberFormat.getPercentInstance();
                            percent.setMinimumFractionDigits(2);
                            cell2.setCellValue(percent.format(rate.doubleValue()));
                            ReExportRateColorServicePlugin.setRowForeColor(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh,newValue,style);
                            cell2.setCellStyle(style);
                        }
                    }
                }
            }
        }

        // Merges A1:A2 and B1:B2 so the sequence and detail headers span both header rows. Column
        // C stays unmerged, showing 基准列 above 金额.
        CellRangeAddress cra = new CellRangeAddress(0,1,0,0);
        CellRangeAddress cra1 = new CellRangeAddress(0,1,1,1);

        sheet.addMergedRegion(cra);
        sheet.addMergedRegion(cra1);
        return workbook;
    }

    /**
     * @description 设置偏差率单元格的样式
     **/
    protected XSSFCellStyle setRateStyle(XSSFWorkbook workbook) {
        // Creates a new style on every call and leaves sharing to the callers: right-aligned,
        // 0.00% format, thin light-grey borders.
        XSSFCellStyle style = workbook.createCellStyle();

        style.setAlignment(HorizontalAlignment.RIGHT);// 水平居右
        style.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
        style.setWrapText(true);// 设置自动换行
        XSSFDataFormat df = workbook.createDataFormat();
        style.setDataFormat(df.getFormat("0.00%"));

        // 边框样式,灰色
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setBorderTop(BorderStyle.THIN);
        style.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        return style;
    }

    /**
     * Returns base, or base followed by a number in brackets when a sheet of that name exists.
     */
    static String uniqueSheetName(XSSFWorkbook workbook, String base) {
        String sheetName = base;
        // Example: if 汇总明细对比 already exists the result is 汇总明细对比(2), and if that exists too,
        // 汇总明细对比(3). POI's getSheet returns null when no sheet has the name, which ends the loop.
        for (int n = 2; workbook.getSheet(sheetName) != null; n++) {
            sheetName = base + "(" + n + ")";
        }
        return sheetName;
    }

    public XSSFWorkbook exportTotalCost(XSSFWorkbook workbook, String bidclearsettingid,XSSFCellStyle setBorder,String analysisDime,String tabKeyId) {
        // Loaded by setting id, dimension and set-entry key. With no record the workbook is
        // returned unchanged and no sheet is added.
        DynamicObject totalcostcom = BusinessDataServiceHelper.loadSingle("npbm_totalcostcom", String.join(",",
                        "dataentry","dataentry_unitname", "dataentry_tenlistbill", "dataentry_tenderprice", "dataentry_deviation", "dataentry_devirate", "dataentry_datasource","reabiaslowlow","reasonablelow","reasonablehigh","reabiashighhigh"),
                new QFilter[]{new QFilter("bidclearsettingid", "=", Long.valueOf(Long.parseLong(bidclearsettingid))), new QFilter("analysisdime", "=", analysisDime),
                        new QFilter("tabentrykey", "=", tabKeyId)});

        if (totalcostcom == null) {
            return workbook;
        }
        // A later TOTALCOST entry gets a numbered sheet name, since POI refuses duplicate names.
        XSSFSheet sheet = workbook.createSheet(uniqueSheetName(workbook, "工程总价对比"));
        XSSFCellStyle styleXh = workbook.createCellStyle();
        styleXh.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        styleXh.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
        styleXh.setWrapText(true);// 设置自动换行

        String[] headgczjdb = {"序号", "单位名称", "投标报价", "偏差值", "偏差率"};

        BigDecimal reaBiasLowLow = totalcostcom.getBigDecimal("reabiaslowlow");
        BigDecimal reaSonableLow = totalcostcom.getBigDecimal("reasonablelow");
        BigDecimal reaSonableHigh = totalcostcom.getBigDecimal("reasonablehigh");
        BigDecimal reaBiasHighHigh = totalcostcom.getBigDecimal("reabiashighhigh");

        // 表头样式
        XSSFCellStyle headerStyle = ReExportRateColorServicePlugin.getHeaderStyle(workbook);

        // 价格样式
        XSSFCellStyle priceStyle = ReExportRateColorServicePlugin.getPriceStyle(workbook);

        // 非价格样式
        XSSFCellStyle nonPriceStyle = ReExportRateColorServicePlugin.getNonPriceStyle(workbook);

        XSSFRow row = sheet.createRow(0);
        // Widths are reset on every pass of the header loop to the same values, and column 0 keeps
        // the default width.
        for (int i= 0; i < headgczjdb.length; i++){
            XSSFCell cell = row.createCell(i);
            cell.setCellValue(headgczjdb[i]);
            // 设置列宽
            sheet.setColumnWidth(1,7650);
            sheet.setColumnWidth(2,5100);
            sheet.setColumnWidth(3,5100);
            sheet.setColumnWidth(4,5100);
            cell.setCellStyle(headerStyle);
        }
        String[] dataentryfiled = {"", "dataentry_unitname", "dataentry_tenderprice", "dataentry_deviation", "dataentry_devirate"};
        // One percent formatter serves all rows of this sheet.
        NumberFormat percent = NumberFormat.getPercentInstance();
        percent.setMinimumFractionDigits(2);
        DynamicObjectCollection dataentry = totalcostcom.getDynamicObjectCollection("dataentry");
        for (int i= 0; i< dataentry.size(); i++){
            XSSFRow dataentryrow = sheet.createRow(i+1);
            for (int j = 0; j< dataentryfiled.length; j++){
                XSSFCell cell = dataentryrow.createCell(j);
                if (j == 0){
                    cell.setCellValue(i+1);
                    cell.setCellStyle(styleXh);
                } else if (j == 1) {
                    // A row with a tenlist bill is a bidder quote, labelled "bidder-第n次报价"; a row
                    // without one is the benchmark price.
                    DynamicObject tenlistbill = dataentry.get(i).getDynamicObject("dataentry_tenlistbill");
                    if (tenlistbill != null) {
                        DynamicObject tenderunit = tenlistbill.getDynamicObject("tenderunit");
                        int offerrounds = tenlistbill.getInt("offerrounds");
                        cell.setCellValue(tenderunit.getString("name")+"-"+"第"+offerrounds+"次报价");
                    } else {
                        cell.setCellValue("基准价");
                    }
                    cell.setCellStyle(nonPriceStyle);
                } else {
                    // 其他列
                    BigDecimal value = BigDecimal.ZERO;
                    // Missing price, deviation or rate values are shown as 0.
                    if (dataentry.get(i).get(dataentryfiled[j]) != null){
                        value = dataentry.get(i).getBigDecimal(dataentryfiled[j]);
                    }
                    // 对偏差率进行单独设置
                    if (j == 4){
                        // 偏差率*100后进行区间值比较
                        BigDecimal newValue = value.multiply(new BigDecimal(100));
                        XSSFCellStyle style = setRateStyle(workbook);
                        cell.setCellValue(percent.format(value.doubleValue()));
                        ReExportRateColorServicePlugin.setRowForeColor(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh,newValue,style);
                        cell.setCellStyle(style);
                    }else {
                        cell.setCellValue(value.doubleValue());
                        cell.setCellStyle(priceStyle);
                    }

                }
            }
        }
        return workbook ;
    }
}
