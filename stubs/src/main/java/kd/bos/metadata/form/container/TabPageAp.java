// Stand-in for the host platform's TabPageAp (the metadata of a tab page), with only the members that this project calls.
package kd.bos.metadata.form.container;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {

    private String id;
    private String key;
    private LocaleString name;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The page as the client receives it: id, key and caption. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("key", key);
        map.put("name", name == null ? null : name.toString());
        return map;
    }
}
