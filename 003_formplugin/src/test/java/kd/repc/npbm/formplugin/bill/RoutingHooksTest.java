/*
 * Opens npbm forms and lists as user 1 and checks how they open, which forms operations lead to,
 * default values and which rows show. One test goes through every metadata file whose plugin lists
 * name a class in a .formplugin.bill. package. It opens each as a bill, a list, or both, and
 * counts the plugins attached. Other tests check which form each operation key opens, the default
 * decide way of new bills, and list rows and save rights before and after the role is seeded.
 * Seeds stay in place for the rest of a test, so a role granted midway changes what the later
 * steps see.
 */
package kd.repc.npbm.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.repc.npbm.formplugin.FormsTestBase;
import standin.FormMeta;
import standin.FormView;
import standin.Runner;
import standin.Store;

/** The base module's screens, run under npbm: forms of a type, role, decide way and ids come from the hooks. */
class RoutingHooksTest extends FormsTestBase {

    /**
     * Gives user 1 the role with this id and sets the npbm integration parameter. A test seeds it
     * to get the wider rights checked in the last test.
     */
    private static final String ROLE = "{\"perm_userrole\": [{\"user\": 1, \"role\": \"/V6OAY0JH+8R\"}],"
            + " \"bos_sysparam\": [{\"app\": \"npbm\", \"integratetactics\": \"1\"}]}";
    /**
     * Reference to bid project 200 in the seed JSON format.
     */
    private static final String PROJECT = "{\"_entity\": \"npbm_project\", \"id\": 200}";

    /** The custom params that the forms opened by other forms are given. */
    private static final Map<String, Object[]> PARAMS = Map.of(
        "rebm_confirmsigninfo", new Object[]{"decisionId", 500L},
        "npbm_belongsingleproject", new Object[]{"bidProjectId", 200L, "bidDecisionId", 500L, "enableMultiSection", false},
        "npbm_belongmultiproject", new Object[]{"bidProjectId", 200L, "bidDecisionId", 500L, "enableMultiSection", true},
        "npbm_extract_history", new Object[]{"sectionId", 1L, "supplierInvitationId", 1L},
        "npbm_annoattachment", new Object[]{"annoId", 5L},
        "npbm_bidcenter", new Object[]{"bidProjectId", 200L});

    @Test
    void eachFormAndListOfTheBillPackageOpensWithItsPlugins() {
        // Project 200 and decision 500 back the ids passed as custom params in PARAMS.
        Store.seed("{\"npbm_project\": [{\"id\": 200}], \"npbm_decision\": [{\"id\": 500, \"bidproject\": " + PROJECT + "}]}");
        Store.seed(ROLE);
        // Form ids come from the file names under src/main/resources/metadata, minus .properties.
        // The path is relative to the working directory.
        File[] files = new File("src/main/resources/metadata").listFiles();
        int opened = 0;
        for (File f : files) {
            String id = f.getName().replace(".properties", "");
            FormMeta meta = new FormMeta(id);
            // Only forms whose plugins or listplugins name a class with .formplugin.bill. in its
            // package are opened; all others are skipped.
            if (!(meta.get("plugins", "") + meta.get("listplugins", "")).contains(".formplugin.bill.")) {
                continue;
            }
            // A form can be opened up to twice: once as a bill for its plugins and once as a list
            // for its listplugins, for each list that is not empty.
            for (String kind : new String[]{"plugins", "listplugins"}) {
                List<String> classes = FormMeta.list(meta.get(kind, ""));
                if (!classes.isEmpty()) {
                    FormShowParameter p = "plugins".equals(kind) ? new BillShowParameter() : new ListShowParameter();
                    p.setFormId(id);
                    // PARAMS arrays alternate name and value, so they are read two at a time. A
                    // form not in PARAMS opens with no custom params.
                    Object[] params = PARAMS.getOrDefault(id, new Object[0]);
                    for (int i = 0; i < params.length; i += 2) {
                        p.setCustomParam((String) params[i], params[i + 1]);
                    }
                    FormView.open(p, null);
                    // The view must hold exactly as many AbstractFormPlugin instances as the
                    // metadata lists, and the form id is passed as the failure message.
                    assertEquals(classes.size(), form().plugins(AbstractFormPlugin.class).size(), id);
                    assertEquals(id, form().getMeta().id);
                    Runner.exec("close");
                    opened++;
                }
            }
        }
        // At least 55 openings are expected, so losing forms from the metadata folder makes this
        // test fail.
        assertTrue(opened >= 55, "opened " + opened);
    }

    @Test
    void aTypeOfFormOpensTheNpbmForm() {
        // Each bill type gets one record on project 200, so each list has a row to select. Bid
        // opening 1, evaluation 2 and announcement 3 are opened by id.
        StringBuilder seed = new StringBuilder("{\"npbm_project\": [{\"id\": 200}], \"npbm_bidopen\": [{\"id\": 1, \"bidproject\": " + PROJECT
                + "}], \"npbm_bidevaluation\": [{\"id\": 2}], \"npbm_announcement\": [{\"id\": 3}]");
        for (String e : new String[]{"npbm_biddocument_edit", "npbm_answerquestion", "npbm_bidpublish", "npbm_supplierinvitation", "npbm_decision"}) {
            seed.append(", \"").append(e).append("\": [{\"bidproject\": ").append(PROJECT).append("}]");
        }
        // Here the integration parameter is seeded under app rebm.
        Store.seed(seed + ", \"bos_sysparam\": [{\"app\": \"rebm\", \"integratetactics\": \"1\"}]}");
        Store.seed(ROLE);
        // Each case gives the command that opens the source form, an operation key, and the form
        // id that key must open. The same key, projectprocess, opens the same form from several
        // sources.
        String[][] cases = {
            {"list npbm_bidopen", "bidopen_proadjust", "npbm_bidopen_proadjust"},
            {"list npbm_bidopen", "projectprocess", "npbm_projectprocess"},
            {"list npbm_bidevaluation", "priceclarify", "npbm_priceclarify"},
            {"list npbm_biddocument_edit", "biddocument_edit", "npbm_biddocument_edit"},
            {"list npbm_answerquestion", "answerquestion_reco", "npbm_answerquestion_rec"},
            {"list npbm_bidpublish", "projectprocess", "npbm_projectprocess"},
            {"list npbm_supplierinvitation", "projectprocess", "npbm_projectprocess"},
            {"list npbm_decision", "annosection", "npbm_annosection"},
            {"list npbm_project_list", "adjustpromsg", "npbm_adjustpromsg"},
            {"open npbm_bidopen 1", "supplier_file", "npbm_supplier_file"},
            {"open npbm_bidevaluation 2", "expertgrading", "npbm_expertgrading"},
            {"open npbm_announcement 3", "announcement_preview", "npbm_announcement_preview"},
            {"open npbm_onlinebideval", "onlinebidevalscore", "npbm_onlinebidevalscore"},
            {"open npbm_bidopen_proadjust", "proficient_f7", "npbm_proficient_f7"},
            {"open npbm_supplier_file", "mytender", "resp_mytender"},
            {"open npbm_decision", "decisionentryfile", "npbm_decisionentryfile"}};
        for (String[] c : cases) {
            Runner.exec(c[0]);
            // A list needs a selected row before the operation runs, while a bill does not.
            if (form() instanceof ListView) {
                Runner.exec("select 1");
            }
            Runner.exec("op " + c[1]);
            assertEquals(c[2], form().getMeta().id, c[1]);
            // The two closes leave the target form and then the source form.
            Runner.exec("close", "close");
        }
        // projectprocess from a bid opening row passes that row's bid project, 200, as custom
        // param bidProjectId.
        Runner.exec("list npbm_bidopen", "select 1", "op projectprocess");
        assertEquals(200L, form().getFormShowParameter().getCustomParam("bidProjectId"));
        // After the close the bid opening list is on screen again. extract_proficient_x then
        // leaves a list on screen.
        Runner.exec("close", "op extract_proficient_x");
        assertTrue(form() instanceof ListView);
    }

    @Test
    void newBillsTakeTheNpbmDecideWayAndTheDecisionHidesItsScore() {
        // Id of the decide way that new bills of these three types must default to.
        long way = 500440646276878336L;
        for (String f : new String[]{"npbm_bidopen", "npbm_bidpublish", "npbm_biddocument_edit"}) {
            Runner.exec("open " + f);
            assertEquals(way, ((DynamicObject) form().getModel().getValue("decideway")).getPkValue(), f);
        }
        // With project 200 using that decide way, decision 500 opens with its score field hidden.
        Store.seed("{\"npbm_project\": [{\"id\": 200, \"decideway\": {\"_entity\": \"npbm_evaluatedecideway\", \"id\": " + way + "}}],"
                + "\"npbm_decision\": [{\"id\": 500, \"bidproject\": " + PROJECT + "}]}");
        Runner.exec("open npbm_decision 500");
        assertFalse(form().isVisible("score"));
    }

    @Test
    void theNpbmAdministratorsSeeAndEditEverything() {
        // User 1 is a member of project 200 only. Each list has one row per project, 200 and 201.
        Store.seed("{\"npbm_project\": [{\"id\": 200, \"billno\": \"P-1\", \"memberentity\": [{\"user\": {\"_entity\": \"bos_user\", \"id\": 1}}]},"
                + " {\"id\": 201, \"billno\": \"P-2\"}], \"npbm_onlinebideval\": [{\"bidproject\": " + PROJECT + "}, {\"bidproject\": "
                + PROJECT.replace("200", "201") + "}]}");
        // Without the role, both lists show only the row of the project user 1 belongs to.
        Runner.exec("list npbm_onlinebideval");
        assertEquals(1, ((ListView) form()).getPage().size());
        Runner.exec("list npbm_bidcenter");
        assertEquals(1, ((ListView) form()).getPage().size());
        // Without the role, saving a new bid document is refused with a tip about edit rights.
        Runner.exec("open npbm_biddocument_edit", "op save");
        assertTrue(shown("[tip] 当前用户没有标书编制的编辑权限。"));
        // After the role is seeded, the same save stores one record, and both lists show the rows
        // of both projects.
        Store.seed(ROLE);
        Runner.exec("op save");
        assertEquals(1, Store.select("npbm_biddocument_edit", null, null).size());
        Runner.exec("list npbm_onlinebideval");
        assertEquals(2, ((ListView) form()).getPage().size());
        Runner.exec("list npbm_bidcenter");
        assertEquals(2, ((ListView) form()).getPage().size());
    }
}
