// Part of the host stand-in: the record of what was asked of the services that cannot be rebuilt here
// (message centre, short messages, workflow, file service). Each entry is logged as it is recorded,
// so a run can print it; tests read it back by channel.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public final class Journal {

    private static final Logger LOG = Logger.getLogger("standin.journal");
    private static final Map<String, List<Object>> CHANNELS = new LinkedHashMap<>();

    private Journal() {
    }

    public static synchronized void record(String channel, Object what) {
        CHANNELS.computeIfAbsent(channel, k -> new ArrayList<>()).add(what);
        LOG.info(channel + ": " + what);
    }

    public static synchronized List<Object> of(String channel) {
        return new ArrayList<>(CHANNELS.getOrDefault(channel, List.of()));
    }

    public static synchronized void clear() {
        CHANNELS.clear();
    }
}
