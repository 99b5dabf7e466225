/*
 * Checks the purchase-type tree with npbm integration mode "2". The seed holds non-leaf type 2001,
 * which carries contract type 900, and its leaf child 2002. The tests cover how a new child takes
 * its contract type, the refusal to save a non-leaf that has a contract type, the refusal to add
 * under a type a plan references, and the list column that changes with the mode.
 */
package kd.repc.npbm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Runner;
import standin.Store;

class PurTypeTest extends FormsTestBase {

    @BeforeEach
    void seed() {
        Store.seed("{\"bos_sysparam\": [{\"app\": \"npbm\", \"integratetactics\": \"2\"}, {\"app\": \"rebm\", \"integratetactics\": \"1\"}],"
                + "\"rebm_eascontracttype\": [{\"id\": 900, \"name\": \"施工合同\"}],"
                + "\"npbm_purtype\": [{\"id\": 2001, \"number\": \"01\", \"isleaf\": false, \"contracttype\": {\"_entity\": \"rebm_eascontracttype\", \"id\": 900}},"
                + " {\"id\": 2002, \"number\": \"0101\", \"isleaf\": true, \"parent\": {\"_entity\": \"npbm_purtype\", \"id\": 2001}}]}");
    }

    @Test
    void newChildTakesParentsContractTypeAndOnlyLeavesKeepOne() {
        // A new child of 2001 takes contract type 900 from it. In mode 2 only the plain
        // contracttype field shows, and its _cq and _ec variants stay hidden.
        Runner.exec("list npbm_purtype", "node 2001", "op new");
        assertEquals(900L, ((kd.bos.dataentity.entity.DynamicObject) form().getModel().getValue("contracttype")).getPkValue());
        assertFalse(form().isVisible("contracttype_cq"));
        assertFalse(form().isVisible("contracttype_ec"));
        assertTrue(form().isVisible("contracttype"));
        // Saving the leaf child adds a second list row that shows the contract type name. Parent
        // 2001 is left with no contract type in the store, so only the leaf keeps one.
        Runner.exec("set number 0102", "set isleaf true", "op save", "close");
        ListView list = (ListView) form();
        assertEquals(2, list.getPage().size());
        assertEquals("施工合同", list.getPage().get(1).getString("contracttypename"));
        assertNull(load("npbm_purtype", 2001).get("contracttype"));
    }

    @Test
    void nonLeafTypeWithContractTypeIsNotSaved() {
        // 2001 is non-leaf and carries a contract type, so the save is refused and the stored
        // number stays "01".
        Runner.exec("open npbm_purtype 2001", "set number 01X", "op save");
        assertTrue(shown("01：非明细节点不允许对应合同类型。"));
        assertEquals("01", load("npbm_purtype", 2001).getString("number"));
    }

    @Test
    void referencedNodeGetsNoChildAndColumnFollowsTheMode() {
        // A plan entry referencing 2002 marks that type as referenced.
        Store.seed("{\"npbm_purplan\": [{\"entryentity\": [{\"purtype\": {\"_entity\": \"npbm_purtype\", \"id\": 2002}}]}]}");
        Runner.exec("list npbm_purtype", "node 2002", "op new");
        assertTrue(shown("该节点已被引用，无法新增下级节点。"));
        assertTrue(form() instanceof ListView);
        // mode 1 reads contracttype_cq, which no type has
        Store.seed("{\"bos_sysparam\": [{\"id\": " + Store.select("bos_sysparam", null, null).get(0).getPkValue()
                + ", \"app\": \"npbm\", \"integratetactics\": \"1\"}]}");
        // After the parameter is re-seeded to mode 1, contracttypename reads the _cq field, which
        // is empty for type 2001.
        Runner.exec("node 2001");
        assertEquals("", ((ListView) form()).getPage().get(0).getString("contracttypename"));
    }
}
