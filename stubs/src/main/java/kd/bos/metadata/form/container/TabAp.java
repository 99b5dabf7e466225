// Stand-in for the host platform's TabAp (the metadata of a tab control), with only the members that this project calls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabAp {

    private final List<Object> items = new ArrayList<>();
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public List<Object> getItems() {
        return items;
    }

    /** The tab as the client receives it: its key and its pages under "items". */
    public Map<String, Object> createControl() {
        List<Map<String, Object>> pages = new ArrayList<>();
        for (Object item : items) {
            pages.add(((TabPageAp) item).createControl());
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", key);
        map.put("items", pages);
        return map;
    }
}
