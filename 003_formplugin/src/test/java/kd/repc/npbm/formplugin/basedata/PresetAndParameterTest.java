/*
 * Checks two base-data behaviours. In three forms, a record with a fixed preset id keeps its name
 * after an edit and a save, while an ordinary record takes the new name. The npbm integration-mode
 * parameter asks for a yes/no confirmation before it changes. On No it restores the value the
 * field held before, and setting the current value again asks nothing.
 */
package kd.repc.npbm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.repc.npbm.formplugin.FormsTestBase;
import standin.Runner;
import standin.Store;

class PresetAndParameterTest extends FormsTestBase {

    @Test
    void presetRecordsKeepTheirNameOthersStayEditable() {
        // Each pair gives a form id and the id of its preset record. Record 77 is seeded beside it
        // as an ordinary one.
        String[][] forms = {{"npbm_bidmode", "500436230379409408"}, {"npbm_valuationmode", "500551970830956544"},
            {"npbm_evaluatedecideway", "500440646276878336"}};
        for (String[] f : forms) {
            Store.seed("{\"" + f[0] + "\": [{\"id\": " + f[1] + ", \"name\": \"preset\"}, {\"id\": 77, \"name\": \"own\"}]}");
            Runner.exec("open " + f[0] + " " + f[1], "set name renamed", "op save", "close");
            // The form id is the assertion message, so a failure names the form.
            assertEquals("preset", load(f[0], Long.parseLong(f[1])).getString("name"), f[0]);
            Runner.exec("open " + f[0] + " 77", "set name renamed", "op save", "close");
            assertEquals("renamed", load(f[0], 77).getString("name"), f[0]);
        }
    }

    @Test
    void integrationModeChangeAsksAndNoSetsItBack() {
        Store.seed("{\"bos_sysparam\": [{\"id\": 1, \"app\": \"npbm\", \"integratetactics\": \"1\"}]}");
        // Moving the mode from "1" to "2" opens a yes/no confirmation whose text mentions the EAS
        // source.
        Runner.exec("open npbm_param 1", "set integratetactics 2");
        assertTrue(shown("[confirm YesNo]") && shown("来源于EAS"));
        Runner.exec("answer no");
        assertEquals("1", form().getModel().getValue("integratetactics"));
        // After No, the field is "1" again, and moving to "3" asks once more with a different
        // message.
        Runner.exec("set integratetactics 3");
        assertTrue(shown("来源于建筑"));
        Runner.exec("answer yes", "op save");
        assertEquals("3", load("bos_sysparam", 1).getString("integratetactics"));
        // from "3", No goes back to "3"; setting the same value again asks nothing
        Runner.exec("set integratetactics 2", "answer no");
        assertEquals("3", form().getModel().getValue("integratetactics"));
        // Confirm lines are counted before "3" is set again, so equal counts afterwards prove that
        // no new question was asked.
        int asked = (int) standin.Client.lines().stream().filter(l -> l.startsWith("[confirm")).count();
        Runner.exec("set integratetactics 3");
        assertEquals(asked, standin.Client.lines().stream().filter(l -> l.startsWith("[confirm")).count());
    }
}
