// Stand-in for the host platform's EntryAp (the metadata of an entry grid), with only the members that this project calls.
// createControl gives the grid as the client receives it: "columns" starts with the grid's own
// row-number and selection columns, then one column for each field of each group ("group" names
// it, "caption" is "group caption/field caption").
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class EntryAp {

    private final List<Object> items = new ArrayList<>();
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public List<Object> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        ArrayList<HashMap<String, String>> columns = new ArrayList<>();
        for (String own : new String[]{"seq", "rowselect"}) {
            HashMap<String, String> column = new HashMap<>();
            column.put("id", own);
            columns.add(column);
        }
        for (Object item : items) {
            if (item instanceof EntryFieldGroupAp) {
                EntryFieldGroupAp group = (EntryFieldGroupAp) item;
                for (Object field : group.getItems()) {
                    HashMap<String, String> column = ((EntryFieldAp) field).createColumn(group.getKey());
                    column.put("caption", group.getName() + "/" + column.get("caption"));
                    columns.add(column);
                }
            } else {
                columns.add(((EntryFieldAp) item).createColumn(null));
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", key);
        map.put("columns", columns);
        return map;
    }

    /** The grid's controls at run time: a container for each group, holding its fields' controls. */
    public Control buildRuntimeControl() {
        Container grid = new Container();
        grid.setKey(key);
        for (Object item : items) {
            if (item instanceof EntryFieldGroupAp) {
                EntryFieldGroupAp group = (EntryFieldGroupAp) item;
                Container c = new Container();
                c.setKey(group.getKey());
                for (Object field : group.getItems()) {
                    c.getItems().add(((EntryFieldAp) field).buildRuntimeControl());
                }
                grid.getItems().add(c);
            } else {
                grid.getItems().add(((EntryFieldAp) item).buildRuntimeControl());
            }
        }
        return grid;
    }
}
