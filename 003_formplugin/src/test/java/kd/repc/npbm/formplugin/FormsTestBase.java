package kd.repc.npbm.formplugin;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Client;
import standin.FormView;
import standin.Store;

/** Each test starts on an empty store with no form open, and drives the forms as the runner does. */
public abstract class FormsTestBase {

    @BeforeEach
    protected void reset() {
        Store.clear();
        Client.clear();
    }

    protected static FormView form() {
        return Client.current();
    }

    protected static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    protected static boolean shown(String text) {
        List<String> lines = Client.lines();
        return lines.stream().anyMatch(l -> l.contains(text));
    }
}
