/*
 * Drives the bid-rule-set list and form through the command runner and reads the results from the
 * form, the store and the shown messages. Before each test the store holds four purchase types and
 * one rule set, 800, for org 100, whose two rows reference types 501 and 502. The first test edits
 * that set by adding a third row through the purtype lookup and saving it. The second searches an
 * org with no set and checks that the grid starts from the default row and that the first row
 * cannot be deleted.
 */
package kd.repc.npbm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Runner;
import standin.Store;

class BidRuleSetTest extends FormsTestBase {

    /**
     * Id of the seeded type named 默认, which the second test expects as the only row of a newly
     * made rule set.
     */
    private static final long DEFAULT_TYPE = 1010818617006240768L;

    @BeforeEach
    void seed() {
        // Opening part of an entity reference, so t + "501}" gives a purtype value that refers to
        // type 501.
        String t = "{\"_entity\": \"rebm_purtype\", \"id\": ";
        Store.seed("{\"rebm_purtype\": [{\"id\": " + DEFAULT_TYPE + ", \"name\": \"默认\"}, {\"id\": 501, \"name\": \"T1\"},"
                + " {\"id\": 502, \"name\": \"T2\"}, {\"id\": 503, \"name\": \"T3\"}],"
                + "\"rebm_bidruleset\": [{\"id\": 800, \"org\": 100, \"entryentity\": ["
                + "{\"purtype\": " + t + "501}, \"controlpurplan\": true, \"controlprocontract\": false},"
                + "{\"purtype\": " + t + "502}, \"controlpurplan\": false, \"controlprocontract\": true}]}]}");
    }

    /**
     * Reads the purtype primary keys of the open form's entryentity rows, in grid order.
     */
    private static List<Object> gridTypes() {
        return form().getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getDynamicObject("purtype").getPkValue()).collect(Collectors.toList());
    }

    @Test
    void searchedOrgsRuleSetIsEditedAndSaved() {
        Runner.exec("list rebm_bidruleset", "search org=100");
        assertEquals(List.of(501L, 502L), gridTypes());
        // Row 0 is read-only before edit mode is entered.
        assertFalse(form().isEnabled("purtype", 0));
        Runner.exec("op doedit", "op donewentry", "f7 purtype 3");
        // The lookup lists only the types not already in the grid. With 501 and 502 used, the
        // default type and 503 remain, in that order.
        assertEquals(List.of(DEFAULT_TYPE, 503L),
                ((ListView) form()).getPage().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Page row 2 is type 503, which becomes grid row 3. Its controlpurplan is then checked
        // after the save, together with row 0, which was seeded true.
        Runner.exec("pick 2", "setrow entryentity 3 controlpurplan true");
        // In edit mode the save button is shown and editmap is hidden. After the save the two swap
        // back.
        assertTrue(form().isVisible("bidsave") && !form().isVisible("editmap"));
        Runner.exec("op dosave");
        assertTrue(shown("[success] 保存成功"));
        DynamicObjectCollection saved = load("rebm_bidruleset", 800).getDynamicObjectCollection("entryentity");
        assertEquals(3, saved.size());
        assertEquals(503L, saved.get(2).getDynamicObject("purtype").getPkValue());
        assertTrue(saved.get(2).getBoolean("controlpurplan") && saved.get(0).getBoolean("controlpurplan"));
        assertTrue(!form().isVisible("bidsave") && form().isVisible("editmap"));
    }

    @Test
    void orgWithoutRuleSetStartsWithTheDefaultRowAndKeepsItsFirstRow() {
        // The second search switches to org 1, which has no rule set, so the grid shows only the
        // default type.
        Runner.exec("list rebm_bidruleset", "search org=100", "search org=1");
        assertEquals(List.of(DEFAULT_TYPE), gridTypes());
        // Deleting with no row selected only shows a tip and removes nothing.
        Runner.exec("op doedit", "op donewentry", "op dodelentry");
        assertTrue(shown("[tip] 请选中要执行的分录行"));
        Runner.exec("selectrows entryentity 1", "op dodelentry");
        assertTrue(shown("[tip] 第一行不可以删除，请选中要执行的分录行"));
        // Removing the added second row leaves just the default row, so the save creates exactly
        // one set for org 1 holding that row.
        Runner.exec("selectrows entryentity 2", "op dodelentry", "op dosave");
        List<DynamicObject> made = Store.select("rebm_bidruleset", new QFilter[]{new QFilter("org", "=", 1L)}, null);
        assertEquals(1, made.size());
        assertEquals(List.of(DEFAULT_TYPE), made.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getDynamicObject("purtype").getPkValue()).collect(Collectors.toList()));
    }
}
