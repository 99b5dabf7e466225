/*
 * Seeds a bid clearing setting with its review and total-price comparison records. It then runs
 * the excelport operation on an npbm_clearresultmain page that carries only the setting id. The
 * workbook is found again through the bos_attachment rows whose finterid is that id, and read back
 * with Apache POI. The first test checks cell text, numbers and fill colours on the review and
 * total-price sheets, and checks that the attachment present before the export is not kept beside
 * the new one. The second test checks sheet names when two total-price tabs exist.
 */
package kd.repc.npbm.opplugin.bill;

import static kd.repc.npbm.opplugin.bill.Ops.run;
import static kd.repc.npbm.opplugin.bill.Ops.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Export of the clearing results: a workbook with the review and comparison sheets, stored as the setting's only attachment. */
class ClearResultExportTest {

    @Test
    void exportWritesTheSheetsWithBandColoursAndReplacesTheAttachment() throws Exception {
        // Template that gives each tender list bill its supplier and one offer round.
        String unit = "'tenderunit':{'_entity':'bd_supplier','id':%d,'name':'%s'},'offerrounds':1";
        // The review record has two ranked bidders (甲 at 100 first, 乙 at 120 second) plus two
        // empty rows with amount 0. The total-price record is tied to setting row 99 through
        // tabentrykey '99' and has bands -10, -5, 5 and 10. Its rows are 甲 at 100 with rate 0, 乙
        // at 107 with rate 0.07, and a row with no tender list bill at 100 with rate -0.12. An
        // attachment row for setting 10 exists before the export.
        seed("{'bd_supplier':[{'id':80,'name':'甲'},{'id':81,'name':'乙'}],'npbm_project':[{'id':5,'name':'项目A'}],'npbm_bidsection':[{'id':6,'sectionname':'一标段'}],"
                + "'relis_tenlistbill':[{'id':70," + String.format(unit, 80, "甲") + "},{'id':71," + String.format(unit, 81, "乙") + "}],"
                + "'npbm_bidclearsetting':[{'id':10,'bidproject':{'_entity':'npbm_project','id':5},'bidsection':{'_entity':'npbm_bidsection','id':6},"
                + "'setentry':[{'id':99,'setentry_analysisdime':'totalcost'}]}],"
                + "'npbm_tenbackview':[{'bidclearsettingid':10,'finalentry':[{'finalentry_tenderunit':{'_entity':'bd_supplier','id':80,'name':'甲'},"
                + "'finalentry_amount':100,'finalentry_ranking':1},{'finalentry_tenderunit':{'_entity':'bd_supplier','id':81,'name':'乙'},"
                + "'finalentry_amount':120,'finalentry_ranking':2},{'finalentry_amount':0},{'finalentry_amount':0}]}],"
                + "'npbm_totalcostcom':[{'bidclearsettingid':10,'analysisdime':'totalcost','tabentrykey':'99','reabiaslowlow':-10,"
                + "'reasonablelow':-5,'reasonablehigh':5,'reabiashighhigh':10,'dataentry':["
                + "{'dataentry_tenlistbill':{'_entity':'relis_tenlistbill','id':70},'dataentry_tenderprice':100,'dataentry_devirate':0},"
                + "{'dataentry_tenlistbill':{'_entity':'relis_tenlistbill','id':71},'dataentry_tenderprice':107,'dataentry_deviation':7,'dataentry_devirate':0.07},"
                + "{'dataentry_tenderprice':100,'dataentry_devirate':-0.12}]}],"
                + "'bos_attachment':[{'finterid':'10','fattachmentpanel':'inventoryaccessory'}]}");
        DynamicObject page = new DynamicObject(EntityMetadataCache.getDataEntityType("npbm_clearresultmain"));
        // The page holds the setting id as the string "10", the same string the attachment queries
        // match on finterid.
        page.set("bidclearsettingid", "10");
        assertTrue(run("excelport", "npbm_clearresultmain", page).isSuccess());

        DynamicObjectCollection attachments = QueryServiceHelper.query("bos_attachment", "ffileid,fbilltype,fattachmentsize",
                new QFilter[]{new QFilter("finterid", "=", "10")});
        // Exactly one attachment after the export means the earlier one was replaced. The stored
        // size must equal the number of bytes read back.
        assertEquals(1, attachments.size());
        byte[] file = FileServiceFactory.read(attachments.get(0).getString("ffileid"));
        assertEquals(file.length, attachments.get(0).getInt("fattachmentsize"));
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(file))) {
            XSSFSheet review = book.getSheet("回标一栏表");
            // The review sheet's title joins the project name and the section name with a slash.
            // Row 7, column 1 holds the second-ranked bidder.
            assertEquals("项目A/一标段", review.getRow(0).getCell(0).getStringCellValue());
            assertEquals("乙", review.getRow(7).getCell(1).getStringCellValue());
            XSSFSheet total = book.getSheet("工程总价对比");
            // On the total-price sheet, column 4 is the deviation rate. Row 2 is 乙's first offer
            // with price 107, and row 3 is the base price row, the one with no tender list bill.
            assertEquals("偏差率", total.getRow(0).getCell(4).getStringCellValue());
            assertEquals("乙-第1次报价", total.getRow(2).getCell(1).getStringCellValue());
            assertEquals("基准价", total.getRow(3).getCell(1).getStringCellValue());
            assertEquals(107.0, total.getRow(2).getCell(2).getNumericCellValue());
            // The expected fills are TAN for 乙's rate of 0.07 and SEA_GREEN for the base row's
            // -0.12, and 乙's cell uses a solid foreground fill.
            assertEquals(IndexedColors.TAN.getIndex(), fill(total.getRow(2).getCell(4)));
            assertEquals(IndexedColors.SEA_GREEN.getIndex(), fill(total.getRow(3).getCell(4)));
            assertEquals(FillPatternType.SOLID_FOREGROUND, total.getRow(2).getCell(4).getCellStyle().getFillPattern());
        }
    }

    @Test
    void twoTotalPriceRowsExportToTwoNumberedSheets() throws Exception {
        // Template for one total-price record per tabentrykey, each with a single price row of
        // 100.
        String record = "{'bidclearsettingid':10,'analysisdime':'totalcost','tabentrykey':'%d','dataentry':[{'dataentry_tenderprice':100}]}";
        // Two setting rows, 98 and 99, both totalcost, plus a review record with no rows.
        seed("{'npbm_project':[{'id':5,'name':'项目A'}],'npbm_bidsection':[{'id':6,'sectionname':'一标段'}],'npbm_bidclearsetting':[{'id':10,"
                + "'bidproject':{'_entity':'npbm_project','id':5},'bidsection':{'_entity':'npbm_bidsection','id':6},'setentry':["
                + "{'id':98,'setentry_analysisdime':'totalcost'},{'id':99,'setentry_analysisdime':'totalcost'}]}],'npbm_tenbackview':[{'bidclearsettingid':10}],"
                + "'npbm_totalcostcom':[" + String.format(record, 98) + "," + String.format(record, 99) + "]}");
        DynamicObject page = new DynamicObject(EntityMetadataCache.getDataEntityType("npbm_clearresultmain"));
        page.set("bidclearsettingid", "10");
        assertTrue(run("excelport", "npbm_clearresultmain", page).isSuccess());
        String file = QueryServiceHelper.queryOne("bos_attachment", "ffileid", new QFilter[]{new QFilter("finterid", "=", "10")}).getString("ffileid");
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(FileServiceFactory.read(file)))) {
            // Excel needs distinct sheet names, and the second total-price sheet carries the
            // suffix (2). Only sheets 1 and 2 are checked.
            assertEquals(List.of("工程总价对比", "工程总价对比(2)"), List.of(book.getSheetName(1), book.getSheetName(2)));
        }
    }

    /**
     * Returns the foreground fill colour index of a cell's style, which is the colour a solid fill
     * shows.
     */
    private static short fill(XSSFCell cell) {
        return cell.getCellStyle().getFillForegroundColor();
    }
}
