package kd.repc.npbm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Runner;
import standin.Store;

class BidProjectEditTest extends FormsTestBase {

    static String ref(String entity, long id) {
        return "{\"_entity\": \"" + entity + "\", \"id\": " + id + "}";
    }

    @BeforeEach
    void seed() {
        Store.seed("{\"bos_org\": [{\"id\": 100, \"name\": \"Org\"}],"
                + "\"bos_org_structure\": [{\"view\": \"02\", \"isfreeze\": false, \"org\": " + ref("bos_org", 100) + "}],"
                + "\"perm_userpermission\": [{\"user\": 1, \"entity\": \"rebm_purplan\", \"permitem\": \"47150e89000000ac\"}],"
                + "\"bos_sysparam\": [{\"app\": \"npbm\", \"integratetactics\": \"1\"}, {\"app\": \"rebm\", \"integratetactics\": \"1\"}],"
                + "\"npbm_purproject\": [{\"id\": 12, \"name\": \"Lot1\", \"number\": \"L1\", \"longnumber\": \"L1\"}],"
                + "\"repmd_project_f7\": [{\"id\": 901, \"purprojectid\": 12, \"mainprojectid\": 900, \"isleaf\": true}],"
                + "\"recos_conplan_tree_f7\": [{\"id\": 801, \"name\": \"C\", \"ctrlamt\": 1130000, \"ctrnotaxamt\": 1000000, \"group\": " + ref("repmd_project_f7", 901) + "}],"
                + "\"npbm_purplan\": [{\"id\": 60, \"org\": " + ref("bos_org", 100) + ", \"billstatus\": \"C\", \"islatestversion\": true,"
                + " \"entryentity\": [{\"id\": 61, \"planname\": \"土建\", \"planstatus\": \"unused\", \"prucontrolamount\": 1200000,"
                + " \"drawingdate\": \"2024-05-01\", \"purentryproject\": " + ref("npbm_purproject", 12) + ", \"cqprogcon\": " + ref("recos_conplan_tree_f7", 801) + "}]}],"
                + "\"npbm_purplanentry_f7\": [{\"id\": 61, \"planstatus\": \"unused\", \"purplan\": " + ref("npbm_purplan", 60) + "}],"
                + "\"resm_official_supplier\": [{\"id\": 701, \"name\": \"Off\", \"regsupplier\": " + ref("resm_regsupplier", 601) + ", \"createorg\": " + ref("bos_org", 100) + ","
                + " \"entry_linkman\": [{\"isdefault_linkman\": true, \"contactperson\": \"Li\"}]}],"
                + "\"resm_regsupplier\": [{\"id\": 601, \"name\": \"Reg\"}],"
                + "\"npbm_project\": [{\"id\": 500, \"org\": " + ref("bos_org", 100) + ", \"purmodel\": \"01\", \"billstatus\": \"A\","
                + " \"bidsection\": [{\"id\": 510, \"projectentry\": []}],"
                + " \"bidrollsection\": [{\"id\": 520, \"supplierentry\": [{\"id\": 521, \"suppliersource\": \"resm_regsupplier\", \"suppliername\": " + ref("resm_regsupplier", 601) + "},"
                + " {\"id\": 522}]}]}]}");
    }

    @Test
    void milestoneDatesKeepTheirOrder() {
        Runner.exec("open npbm_project 500", "set biddocument true", "set technicaldocenddate 2024-05-01", "set designdrawingenddate 2024-05-10");
        assertTrue(shown("[tip] 设计图纸完成日期须早于技术标编制完成日期。"));
        assertNull(form().getModel().getValue("designdrawingenddate"));
        Runner.exec("set designdrawingenddate 2024-04-10");
        assertTrue(form().getModel().getValue("designdrawingenddate") != null);
    }

    @Test
    void potentialSuppliersBecomeOfficialOnSave() {
        Runner.exec("open npbm_project 500", "op comparesupplier");
        assertTrue(shown("[tip] 请先选择供应商"));
        Runner.exec("op save");
        assertTrue(shown("[tip] 该立项单中的潜在供应商已审查通过，成为正式供应商"));
        DynamicObject row = form().getModel().getDataEntity().getDynamicObjectCollection("bidrollsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("resm_official_supplier", row.getString("suppliersource"));
        assertEquals(701L, row.getLong("supplier"));
        assertEquals("Li", row.getString("suppliercontact"));
        assertEquals(1, form().getModel().getDataEntity().getDynamicObjectCollection("bidrollsection").get(0)
                .getDynamicObjectCollection("supplierentry").size());
    }

    @Test
    void layoutFollowsTheTacticAndThePurchaseModel() {
        Runner.exec("open npbm_project 500");
        assertTrue(form().isVisible("cqprogcon") && !form().isVisible("programcontract"));
        Runner.exec("set purmodel 02");
        assertTrue(form().isVisible("addprojectentry"));
    }
}
