// Stand-in for the base bidding module's MessageCenterHelper, with only the members that this project calls. The
// message centre cannot be rebuilt here: each message is recorded (journal "message") with its receivers.
package kd.scm.bid.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import standin.Journal;

public class MessageCenterHelper {

    public static void sendMessages(Map<String, Object> msgParam, boolean flag, Set<Long> supplierIds,
                                    Map<Long, Long> supplierToUser) {
        Map<String, Object> m = new LinkedHashMap<>(msgParam);
        m.put("suppliers", supplierIds);
        m.put("users", supplierToUser);
        Journal.record("message", m);
    }
}
