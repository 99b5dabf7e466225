// Stand-in for the host platform's EntryFieldGroupAp (the metadata of a group of entry columns), with only the members that this project calls.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class EntryFieldGroupAp {

    private final List<Object> items = new ArrayList<>();
    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public List<Object> getItems() {
        return items;
    }
}
