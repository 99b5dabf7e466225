/*
 * Checks revising, auditing and unauditing purchase plans, importing contract plans into plan
 * rows, and sending plan rows to an Excel workbook and back. The shared seed holds audited plan 1,
 * the latest version at V1.0 with unused rows 11 and 12. It also holds unaudited plan 2, plus the
 * project, bid mode and purchase type names that workbook cells are matched against. The revision
 * test carries one revised copy through submit and audit, so its later steps rely on what the
 * earlier steps saved. The other tests each start from the seed.
 */
package kd.repc.npbm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Client;
import standin.Runner;
import standin.Store;

class PurPlanVersionTest extends FormsTestBase {

    /**
     * Reference to org 100 in the seed JSON format, embedded in the seeded plans.
     */
    static final String ORG = "{\"_entity\": \"bos_org\", \"id\": 100}";

    @BeforeEach
    void seed() {
        // Plan 1 has billstatus C and islatestversion true, so it can be revised. Plan 2 has
        // billstatus A, so revising it is refused.
        Store.seed("{\"bos_org\": [{\"id\": 100, \"name\": \"Org\"}], \"bos_user\": [{\"id\": 1, \"name\": \"U\"}],"
                + "\"bos_sysparam\": [{\"app\": \"npbm\", \"integratetactics\": \"1\"}],"
                + "\"npbm_purproject\": [{\"id\": 12, \"name\": \"Lot1\", \"number\": \"L1\"}],"
                + "\"npbm_bidmode\": [{\"id\": 21, \"name\": \"邀请招标\"}], \"npbm_purtype\": [{\"id\": 31, \"name\": \"土建\"}],"
                + "\"npbm_purplan\": [{\"id\": 1, \"org\": " + ORG + ", \"enumpurtype\": \"year\", \"year\": \"2024\", \"month\": \"1\", \"season\": \"first\", \"billstatus\": \"C\","
                + " \"islatestversion\": true, \"baseversionid\": 0, \"versionnum\": \"V1.0\", \"name\": \"P\", \"billno\": \"B1\","
                + " \"entryentity\": [{\"id\": 11, \"planname\": \"A\", \"planstatus\": \"unused\"}, {\"id\": 12, \"planname\": \"B\", \"planstatus\": \"unused\"}]},"
                + " {\"id\": 2, \"org\": " + ORG + ", \"enumpurtype\": \"year\", \"year\": \"2023\", \"billstatus\": \"A\", \"baseversionid\": 0, \"islatestversion\": true}]}");
    }

    @Test
    void revisionIsANewVersionWithItsChangeLog() {
        // Revising two selected plans at once is refused with a tip.
        Runner.exec("list npbm_purplan", "select 1,2", "op revise");
        assertTrue(shown("[tip] 不支持批量修订，请重新选择数据。"));
        Runner.exec("select 2", "op revise");
        assertTrue(shown("[tip] 只能修订已审批的采购计划。"));
        // Revising plan 1 opens rebm_purplanrevise with a copy one version up, V1.0 to V2.0. The
        // copy's baseversionid points at plan 1, and each copied row keeps its source row id in
        // sourceentryid.
        Runner.exec("select 1", "op revise");
        assertEquals("rebm_purplanrevise", form().getMeta().id);
        DynamicObject bill = form().getModel().getDataEntity();
        assertEquals("V2.0", bill.getString("versionnum"));
        assertEquals(1L, bill.getLong("baseversionid"));
        assertEquals(11L, bill.getDynamicObjectCollection("entryentity").get(0).getLong("sourceentryid"));
        // A revision with no change in its rows cannot be submitted.
        Runner.exec("op submit");
        assertTrue(shown("[tip] 计划明细没有发生变化，不允许提交。"));
        // Editing a cell adds a revise log row that names the row, the field and the old and new
        // values, and the cell is coloured #ff0000.
        Runner.exec("setrow entryentity 1 planname A2");
        assertEquals("计划明细第1行的采购名称从“A”修改为“A2”",
                bill.getDynamicObjectCollection("reviseentry").get(0).getString("rev_content"));
        assertTrue(shown("[cell entryentity 1 planname #ff0000]"));
        // Setting the value back removes the log row, so the log follows the net change rather
        // than each edit.
        Runner.exec("setrow entryentity 1 planname A");
        assertTrue(bill.getDynamicObjectCollection("reviseentry").isEmpty());
        // On submit, names must be unique across rows: row 2 renamed to A clashes with row 1.
        Runner.exec("setrow entryentity 2 planname A", "op submit");
        assertTrue(shown("[submit failed] [采购计划分录中第2行采购名称重复。]"));
        // After a valid change the revision is submitted and closed. Plan 1 then has a revision in
        // progress, so a second revision of it is refused.
        Runner.exec("setrow entryentity 2 planname B2", "op submit", "close");
        Runner.exec("select 1", "op revise");
        assertTrue(shown("[tip] 存在修订中的采购计划单，不允许再次修订。"));
        // The submitted revision is list row 3. It is not yet audited, so it cannot itself be
        // revised.
        Runner.exec("select 3", "op revise");
        assertTrue(shown("[tip] 只能修订已审批的采购计划。"));
        // Auditing it succeeds, and the stored V2.0 bill gets billstatus C.
        Runner.exec("select 3", "op audit");
        assertTrue(shown("[success] 审核成功。"));
        assertEquals("C", Store.select("npbm_purplan", new QFilter[]{new QFilter("versionnum", "=", "V2.0")}, null)
                .get(0).getString("billstatus"));
        // Plan 4 is audited, but its row already has status month. Unaudit is then stopped by a
        // KDBizException naming row 1, not by a tip.
        Store.seed("{\"npbm_purplan\": [{\"id\": 4, \"billstatus\": \"C\", \"islatestversion\": true, \"entryentity\": [{\"id\": 41, \"planstatus\": \"month\"}]}]}");
        Runner.exec("list npbm_purplan", "select 4");
        assertEquals("采购计划分录中第1行被月度引用，不允许反审核。",
                assertThrows(KDBizException.class, () -> Runner.exec("op unaudit")).getMessage());
    }

    @Test
    void contractPlansAreImportedAndUniqueInTheirCycle() {
        // Project 900 is a main project under org 100, and 901 is its leaf with purchase project
        // 12. Contract plans 801 and 803 are audited leaves under 901, while 802 is in status A.
        // Yearly plan 70 already uses 801.
        Store.seed("{\"repmd_project_f7\": [{\"id\": 900, \"purchaseorg\": " + ORG + ", \"parent\": 0},"
                + " {\"id\": 901, \"mainprojectid\": 900, \"parent\": 900, \"isleaf\": true, \"purprojectid\": 12}],"
                + "\"recos_conplan_tree_f7\": [{\"id\": 801, \"name\": \"Piling\", \"number\": \"C1\", \"ctrlamt\": 1000, \"status\": \"C\", \"refflag\": false,"
                + " \"notextflag\": false, \"isleaf\": true, \"group\": {\"_entity\": \"repmd_project_f7\", \"id\": 901}},"
                + " {\"id\": 802, \"name\": \"Draft\", \"ctrlamt\": 5, \"status\": \"A\", \"group\": {\"_entity\": \"repmd_project_f7\", \"id\": 901}},"
                + " {\"id\": 803, \"name\": \"Frame\", \"ctrlamt\": 7, \"status\": \"C\", \"refflag\": false, \"notextflag\": false, \"isleaf\": true,"
                + " \"group\": {\"_entity\": \"repmd_project_f7\", \"id\": 901}}],"
                + "\"npbm_purplan\": [{\"id\": 70, \"enumpurtype\": \"year\", \"entryentity\": [{\"id\": 71, \"cqprogcon\": {\"_entity\": \"recos_conplan_tree_f7\", \"id\": 801}}]}]}");
        // importprogramcontract opens the contract plan picker. Picking its first row fills a plan
        // row with the name, purchase project 12 from group 901, and control amount 1000.
        Runner.exec("open npbm_purplan", "set org 100", "set enumpurtype year", "set year 2025", "op importprogramcontract");
        assertEquals("recos_conplan_tree_f7", form().getMeta().id);
        Runner.exec("pick 1");
        DynamicObject row = form().getModel().getEntryEntity("entryentity").get(0);
        assertEquals("Piling", row.getString("planname"));
        assertEquals(12L, row.getLong("purentryproject"));
        assertEquals(0, new java.math.BigDecimal("1000").compareTo(row.getBigDecimal("prucontrolamount")));
        // Save is cancelled with a tip because yearly plan 70 already uses contract plan 801.
        Runner.exec("op save");
        assertTrue(shown("[tip] 在第1行，存在合约规划已被相同周期的采购计划使用，请重新选择"));
        assertTrue(shown("[save cancelled]"));
        // a row's own lookup leaves out the plan on row 1 and fills that row, project included
        Runner.exec("op addplan", "op addplan", "f7 cqprogcon 2", "pick 1");
        // Row 2's lookup gets 803 and project 12, because 801 is already on row 1 and 802 is not
        // audited.
        List<DynamicObject> rows = form().getModel().getEntryEntity("entryentity");
        assertEquals(List.of(803L, 12L), List.of(rows.get(1).getLong("cqprogcon"), rows.get(1).getLong("purentryproject")));
        // Only the row whose lookup was used is filled. Row 3, added in the same step, keeps a
        // null project.
        assertNull(rows.get(2).get("purentryproject"));
    }

    @Test
    void rowsGoToAWorkbookAndComeBack() throws Exception {
        // Exporting plan 1 writes the workbook to the temp file cache and reports it on a line
        // starting "[download] ".
        Runner.exec("open npbm_purplan 1", "op exportlist_expt");
        // substring(11) drops the 11 characters of "[download] ", leaving the cache URL. The file
        // name is the plan name P followed by 分录明细.xlsx.
        String url = Client.lines().stream().filter(l -> l.startsWith("[download] ")).findFirst().get().substring(11);
        assertTrue(url.endsWith("P分录明细.xlsx"));
        // Sheet row 0 holds the headers, and rows 1 and 2 hold entries A and B, with the purchase
        // name in column 3.
        XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
        Sheet sheet = book.getSheetAt(0);
        assertEquals("采购名称", sheet.getRow(0).getCell(3).getStringCellValue());
        assertEquals("B", sheet.getRow(2).getCell(3).getStringCellValue());
        // Column 0 is hidden. The upload below shows it ties a sheet row to an existing entry.
        assertTrue(sheet.isColumnHidden(0));
        // Rows 1 and 2 get project, bid mode, purchase type and date as names. These must match
        // the seeded records: Lot1 is 12, 邀请招标 is 21, 土建 is 31.
        for (int r = 1; r <= 2; r++) {
            sheet.getRow(r).createCell(2).setCellValue("Lot1");
            sheet.getRow(r).createCell(6).setCellValue("邀请招标");
            sheet.getRow(r).createCell(7).setCellValue("土建");
            sheet.getRow(r).createCell(8).setCellValue("2024/03/01");
        }
        // Row 2 is renamed to B2 and its column 0 is blanked, so the import adds it as a third
        // entry. Row 1 still updates entry A, giving 3 rows, the last named B2, with bid mode 21
        // on the first.
        sheet.getRow(2).getCell(3).setCellValue("B2");
        sheet.getRow(2).createCell(0).setCellValue("");
        Path file = upload(book, "plan.xlsx");
        Runner.exec("op uploadentry", "upload attachmentpanelap " + file, "click btnok");
        List<DynamicObject> rows = form().getModel().getEntryEntity("entryentity");
        assertEquals(3, rows.size());
        assertEquals("B2", rows.get(2).getString("planname"));
        assertEquals(21L, rows.get(0).getLong("bidmode"));
        // A bid mode name with no matching record is refused with a tip.
        sheet.getRow(1).getCell(6).setCellValue("公开招标");
        Runner.exec("op uploadentry", "upload attachmentpanelap " + upload(book, "bad.xlsx"), "click btnok");
        assertTrue(shown("[tip] 拟采购方式不存在"));
        // A changed header cell fails the template check. After both failed uploads the row count
        // is still 3.
        sheet.getRow(0).getCell(3).setCellValue("名称");
        Runner.exec("op uploadentry", "upload attachmentpanelap " + upload(book, "bad2.xlsx"), "click btnok");
        assertTrue(shown("[tip] 导入数据模板错误,请在采购明细导出模板！！！"));
        assertEquals(3, form().getModel().getEntryEntity("entryentity").size());
    }

    /**
     * Saves the workbook as it now stands into a new temp directory under the given name. The same
     * in-memory book is written on each call, so cell edits made between uploads reach the next
     * file.
     */
    private static Path upload(XSSFWorkbook book, String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        Path file = Files.createTempDirectory("plan").resolve(name);
        Files.write(file, out.toByteArray());
        return file;
    }
}
