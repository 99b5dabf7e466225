/*
 * Runs the bid project operations from start to finish through Ops. Each test seeds the store from
 * JSON, builds or loads an npbm_project, runs save, delete, submit, audit or unaudit, and reloads
 * the touched records to check their fields. Seeding also empties Journal, so the SMS and message
 * checks see only what that test's operations recorded. BASE holds the orgs, contracts, plans and
 * purchase types that all tests share, and project() builds a bill on top of them. Each test sets
 * the bos_sysparam value integratetactics to '1', '2' or '3'. Error checks compare the whole
 * message list in order, so an extra or reordered message fails.
 */
package kd.repc.npbm.opplugin.bill;

import static kd.repc.npbm.opplugin.bill.Ops.errors;
import static kd.repc.npbm.opplugin.bill.Ops.load;
import static kd.repc.npbm.opplugin.bill.Ops.run;
import static kd.repc.npbm.opplugin.bill.Ops.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Journal;

/** Bid projects: contract and plan usage, bid rule sets, supplier admission on audit and its rollback. */
class BidProjectOperationTest {

    /**
     * Org 2 sits under org 1 in structure view '02'. Contract 300 starts free ('0') and 301 starts
     * used ('1'). Plan entry 400 points at entry 401 through sourceentryid, and both start as
     * 'unused'. Purchase type 501 is a child of 500. Seed strings use single quotes, which seed
     * turns into double quotes.
     */
    private static final String BASE = "'bos_org':[{'id':1,'name':'总部'},{'id':2,'name':'城市公司'}],'bos_org_structure':[{'view':'02','org':2,'parent':1}],"
            + "'rebm_programingcontractf7':[{'id':300,'name':'PC1','isused':'0'},{'id':301,'name':'PC2','isused':'1'}],"
            + "'npbm_purplan':[{'id':398,'entryentity':[{'id':401,'planstatus':'unused'}]},"
            + "{'id':399,'entryentity':[{'id':400,'planstatus':'unused','sourceentryid':401}]}],"
            + "'npbm_purtype':[{'id':500,'name':'土建'},{'id':501,'name':'桩基','parent':{'_entity':'npbm_purtype','id':500}},"
            + "{'id':1010818617006240768,'name':'默认'},{'id':999,'name':'其他'}]";

    /**
     * Builds an unsaved project (id 0) numbered ZB-1 with one section holding one row. The
     * contract fills both programcontract and cqprogcon. planEntry is loaded as an
     * npbm_purplan_plandetail, so 400 names the entry seeded inside plan 399. A null argument
     * leaves that field null.
     */
    private static DynamicObject project(long org, long purtype, Long contract, Long planEntry) {
        DynamicObject p = new DynamicObject(EntityMetadataCache.getDataEntityType("npbm_project"));
        p.set("id", 0L);
        p.set("billno", "ZB-1");
        p.set("org", load("bos_org", org));
        p.set("purmodel", "01");
        p.set("enablemultisection", false);
        p.set("purtype", load("npbm_purtype", purtype));
        DynamicObject section = p.getDynamicObjectCollection("bidsection").addNew();
        section.set("sectionname", "一标段");
        DynamicObject row = section.getDynamicObjectCollection("projectentry").addNew();
        row.set("programcontract", contract == null ? null : load("rebm_programingcontractf7", contract));
        row.set("cqprogcon", contract == null ? null : load("rebm_programingcontractf7", contract));
        row.set("purplanentry", planEntry == null ? null : load("npbm_purplan_plandetail", planEntry));
        return p;
    }

    @Test
    void saveTakesContractAndPlanEntryAndDeleteReleasesThem() {
        // Under integratetactics '2', contract 301 is already marked used, so this save fails with
        // exactly one message, which names PC2.
        seed("{" + BASE + ",'bos_sysparam':[{'app':'npbm','integratetactics':'2'}]}");
        assertEquals(List.of("合约规划:PC2已经被使用了，请重选。"), errors(run("save", "npbm_project", project(1, 500, 301L, 400L))));
        DynamicObject p = project(1, 500, 300L, 400L);
        // Saving with the free contract 300 marks it used and moves both plan entry 400 and its
        // source entry 401 to 'project'.
        assertTrue(run("save", "npbm_project", p).isSuccess());
        assertEquals("1", load("rebm_programingcontractf7", 300).getString("isused"));
        assertEquals("project", load("npbm_purplan_plandetail", 400).getString("planstatus"));
        assertEquals("project", load("npbm_purplan_plandetail", 401).getString("planstatus"));

        // Reloads the bill by the id that the save wrote back into p, deletes it, and expects the
        // contract flag back at '0' and both entries back at 'unused'.
        assertTrue(run("delete", "npbm_project", load("npbm_project", p.getLong("id"))).isSuccess());
        assertNull(load("npbm_project", p.getLong("id")));
        assertEquals("0", load("rebm_programingcontractf7", 300).getString("isused"));
        assertEquals("unused", load("npbm_purplan_plandetail", 400).getString("planstatus"));
        assertEquals("unused", load("npbm_purplan_plandetail", 401).getString("planstatus"));
    }

    @Test
    void frameworkModeFindsContractsOfOtherProjectsBySql() {
        // Under integratetactics '1', a second new project that takes contract 300 is refused
        // because the first saved project already holds it. Re-saving the first project itself
        // succeeds, so a project does not clash with its own rows.
        seed("{" + BASE + ",'bos_sysparam':[{'app':'npbm','integratetactics':'1'}]}");
        DynamicObject other = project(1, 500, 300L, 400L);
        assertTrue(run("save", "npbm_project", other).isSuccess());
        assertEquals(List.of("合约规划:PC1已经被使用了，请重选。"), errors(run("save", "npbm_project", project(1, 500, 300L, 400L))));
        assertTrue(run("save", "npbm_project", load("npbm_project", other.getLong("id"))).isSuccess());
    }

    @Test
    void ruleSetOfTheNearestOrgAndPurchaseTypeDecides() {
        // The only rule set belongs to org 1 and has entries for types 500 and
        // 1010818617006240768. These projects use org 2, which has no rule set of its own and sits
        // under org 1.
        seed("{" + BASE + ",'bos_sysparam':[{'app':'npbm','integratetactics':'2'}],"
                + "'rebm_bidruleset':[{'org':{'_entity':'bos_org','id':1},'entryentity':["
                + "{'purtype':{'_entity':'npbm_purtype','id':500},'controlprocontract':true,'controlpurplan':true},"
                + "{'purtype':{'_entity':'npbm_purtype','id':1010818617006240768},'controlprocontract':true,'controlpurplan':false}]}]}");
        // Type 501 has no entry, but its parent 500 requires both a contract and a plan. Leaving
        // out the plan, or leaving out the contract, each gives one message about the purchase
        // type.
        assertEquals(List.of("该采购类型必须关联采购计划，请重新操作"), errors(run("save", "npbm_project", project(2, 501, 300L, null))));
        assertEquals(List.of("该采购类型必须关联合约规划，请重新操作"), errors(run("save", "npbm_project", project(2, 501, null, 400L))));
        // Type 999 has no entry and no parent. The expected message speaks of the organisation
        // instead of the type. A save with a contract but no plan then succeeds, which matches the
        // other entry (contract required, plan not).
        assertEquals(List.of("该组织下的招标立项必须关联合约规划，请重新操作"), errors(run("save", "npbm_project", project(2, 999, null, null))));
        assertTrue(run("save", "npbm_project", project(2, 999, 300L, null)).isSuccess());
    }

    @Test
    void submitChecksNumberAndProjectsOfTheSection() {
        // Integratetactics '3', with an existing project 900 already numbered ZB-1 and in status
        // B.
        seed("{" + BASE + ",'bos_sysparam':[{'app':'npbm','integratetactics':'3'}],"
                + "'npbm_project':[{'id':900,'billno':'ZB-1','billstatus':'B'}]}");
        DynamicObject p = project(1, 500, null, null);
        // Adds a second row with purentryproject set, so only row 1 lacks it and the message names
        // row 1.
        p.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("projectentry").addNew()
                .set("purentryproject", load("bos_org", 1));
        // One submit reports both problems, the number clash first.
        assertEquals(List.of("“招标编号”已存在，请修改。", "采购列表信息中第1行“项目”不能为空。"), errors(run("submit", "npbm_project", p)));
        // With no sections and a fresh number, the only message left is that the section is empty.
        p.getDynamicObjectCollection("bidsection").clear();
        p.set("billno", "ZB-2");
        assertEquals(List.of("“标段”不能为空。"), errors(run("submit", "npbm_project", p)));
    }

    @Test
    void auditAdmitsRegisteredSuppliersAndUnauditRollsBack() throws Exception {
        // Project 600 is in status B with one supplier row taken from registered supplier 700.
        // Supplier 700's group 800 has passed review, and it has one default and one non-default
        // contact. Bid list 101 is a revision of 100 (baseversionid 100); both point at project
        // 600 and have user 7 as handler.
        seed("{" + BASE + ",'bos_sysparam':[{'app':'npbm','integratetactics':'3'}],"
                + "'resm_suppliergroup':[{'id':800,'name':'土建类'}],"
                + "'resm_regsupplier':[{'id':700,'name':'甲公司','number':'S700','group_entry':[{'sgroup':{'_entity':'resm_suppliergroup','id':800},'groupstatus':'PASS_EXAM'}],"
                + "'entry_linkman':[{'isdefault_linkman':true,'contactphone':'13800000000'},{'isdefault_linkman':false,'contactphone':'13900000000'}]}],"
                + "'relis_bidlistbill':[{'id':100,'billname':'清单A','bidproject':{'_entity':'npbm_project','id':600},'handler':{'_entity':'bos_user','id':7}},"
                + "{'id':101,'billname':'清单A','baseversionid':100,'bidproject':{'_entity':'npbm_project','id':600},'handler':{'_entity':'bos_user','id':7}}],"
                + "'npbm_project':[{'id':600,'billno':'ZB-6','billstatus':'B','org':{'_entity':'bos_org','id':1},'bidrollsection':[{'supplierentry':["
                + "{'id':610,'suppliersource':'resm_regsupplier','isfromregsupplier':true,'suppliername':{'_entity':'resm_regsupplier','id':700}}]}]}]}");
        assertTrue(run("audit", "npbm_project", load("npbm_project", 600)).isSuccess());
        // Reloads the project after audit because the operation rewrote this row.
        DynamicObject row = load("npbm_project", 600).getDynamicObjectCollection("bidrollsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        // After audit, suppliername points at a newly created official supplier instead of at 700.
        DynamicObject official = load("resm_official_supplier", row.getLong("suppliername"));
        assertEquals("C", load("npbm_project", 600).getString("billstatus"));
        assertEquals("resm_official_supplier", row.getString("suppliersource"));
        assertEquals("甲公司", official.getString("name"));
        // The row links a supplier statistic record whose supplier is that official supplier.
        assertEquals(official.getPkValue(), load("npbm_supplierstatistic", row.getLong("supplierstatistic")).get("supplier"));
        DynamicObject reg = load("resm_regsupplier", 700);
        assertEquals("OFFICIAL_SUPPLIER", reg.getDynamicObjectCollection("group_entry").get(0).getString("groupstatus"));
        DynamicObject stock = load("resm_reqsupplier_stock", row.getLong("reqsupplierstock"));
        // The stock bill number is parsed as a yyyyMMddHHmmssSSS timestamp and must lie within 5
        // seconds of now. The bill number is shown if the check fails.
        long stamped = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").parse(stock.getString("billno")).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - stamped) < 5000, stock.getString("billno"));
        // Only the default contact's phone gets the SMS, and the text names org 1.
        ShortMessageInfo sms = (ShortMessageInfo) Journal.of("sms").get(0);
        assertEquals(List.of("13800000000"), sms.getPhone());
        assertEquals("您好，恭喜贵司成为总部的正式供应商。", sms.getMessage());

        // Unaudit puts registered supplier 700 back into both suppliername and supplier. It also
        // deletes the base supplier linked from the official supplier, clears stockorg on 700, and
        // unlinks revision 101 from the project.
        assertTrue(run("unaudit", "npbm_project", load("npbm_project", 600)).isSuccess());
        row = load("npbm_project", 600).getDynamicObjectCollection("bidrollsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("resm_regsupplier", row.getString("suppliersource"));
        assertEquals(700L, row.getLong("suppliername"));
        assertEquals(700L, row.getLong("supplier"));
        assertNull(load("bd_supplier", official.getLong("syssupplier")));
        assertNull(load("resm_regsupplier", 700).get("stockorg"));
        assertNull(load("relis_bidlistbill", 101).get("bidproject"));
        // Exactly one message goes to handler 7, and its link opens bill 100, the base version,
        // not revision 101.
        MessageInfo msg = (MessageInfo) Journal.of("message").get(0);
        assertEquals(List.of(7L), msg.getUserIds());
        assertEquals("http://localhost:8080/local/index.html?formId=relis_bidlistbill&pkId=100", msg.getContentUrl());
        assertEquals(1, Journal.of("message").size());
        // official was loaded before unaudit, so it still holds syssupplier. This shows the
        // earlier null check looked up a real id, not a null one.
        assertNotNull(official.get("syssupplier"));
    }

    @Test
    void auditGivesEachRegisteredSupplierItsOwnStockBill() {
        // Both registered suppliers share group 800 in PASS_EXAM.
        String group = "'group_entry':[{'sgroup':{'_entity':'resm_suppliergroup','id':800},'groupstatus':'PASS_EXAM'}]";
        seed("{" + BASE + ",'bos_sysparam':[{'app':'npbm','integratetactics':'3'}],'resm_suppliergroup':[{'id':800,'name':'土建类'}],"
                + "'resm_regsupplier':[{'id':700,'name':'甲公司'," + group + "},{'id':701,'name':'乙公司'," + group + "}],"
                + "'npbm_project':[{'id':600,'billstatus':'B','org':{'_entity':'bos_org','id':1},'bidrollsection':[{'supplierentry':["
                + "{'suppliersource':'resm_regsupplier','suppliername':{'_entity':'resm_regsupplier','id':700}},"
                + "{'suppliersource':'resm_regsupplier','suppliername':{'_entity':'resm_regsupplier','id':701}}]}]}]}");
        assertTrue(run("audit", "npbm_project", load("npbm_project", 600)).isSuccess());
        Set<String> billnos = new HashSet<>();
        // For each row, the first registered-supplier line of its stock bill carries the name of
        // the official supplier the row now points at.
        for (DynamicObject row : load("npbm_project", 600).getDynamicObjectCollection("bidrollsection").get(0)
                .getDynamicObjectCollection("supplierentry")) {
            DynamicObject stock = load("resm_reqsupplier_stock", row.getLong("reqsupplierstock"));
            assertEquals(load("resm_official_supplier", row.getLong("suppliername")).getString("name"),
                    stock.getDynamicObjectCollection("regsupplierentry").get(0).getString("name"));
            billnos.add(stock.getString("billno"));
        }
        // Two distinct bill numbers show that each supplier got its own stock bill instead of
        // sharing one.
        assertEquals(2, billnos.size());
    }

    @Test
    void auditRefusesGroupsAlreadyAdmitted() {
        // Supplier 700's group 800 is already OFFICIAL_SUPPLIER, and an audited stock bill (status
        // C) already lists 700 with group 800.
        seed("{" + BASE + ",'bos_sysparam':[{'app':'npbm','integratetactics':'3'}],"
                + "'resm_suppliergroup':[{'id':800,'name':'土建类'}],"
                + "'resm_regsupplier':[{'id':700,'name':'甲公司','group_entry':[{'sgroup':{'_entity':'resm_suppliergroup','id':800},'groupstatus':'OFFICIAL_SUPPLIER'}]}],"
                + "'resm_reqsupplier_stock':[{'billstatus':'C','regsupplierentry':[{'regsupplier':{'_entity':'resm_regsupplier','id':700},'group':[{'fbasedataid':800}]}]}],"
                + "'npbm_project':[{'id':600,'billstatus':'B','org':{'_entity':'bos_org','id':1},'bidrollsection':[{'supplierentry':["
                + "{'suppliersource':'resm_regsupplier','suppliername':{'_entity':'resm_regsupplier','id':700}}]}]}]}");
        List<String> errors = errors(run("audit", "npbm_project", load("npbm_project", 600)));
        // The message lists one CRLF-ended line per supplier and group, the name followed by the
        // group in brackets. The project stays in status B because the audit is refused.
        assertEquals(List.of("以下供应商分类已核准入库或者已存在核准入库单中:\r\n甲公司【土建类】\r\n"), errors);
        assertEquals("B", load("npbm_project", 600).getString("billstatus"));
    }
}
