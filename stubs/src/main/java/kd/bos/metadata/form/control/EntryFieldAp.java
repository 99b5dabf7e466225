// Stand-in for the host platform's EntryFieldAp (the metadata of an entry grid's column), with only the members that this project calls.
package kd.bos.metadata.form.control;

import java.util.HashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.DecimalField;

public class EntryFieldAp {

    private String id;
    private String key;
    private LocaleString name;
    private LocaleString width;
    private String textAlign;
    private String mask;
    private String lock;
    private boolean noDisplayScaleZero;
    private boolean fireUpdEvt;
    private DecimalField field;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setField(DecimalField field) {
        this.field = field;
    }

    /** The column as the client receives it. */
    HashMap<String, String> createColumn(String group) {
        // The column carries key, caption, group, width, mask, lock and scale; the id, text
        // alignment, hiding of scale zeros and update-event settings are stored but never sent.
        HashMap<String, String> column = new HashMap<>();
        column.put("id", key);
        column.put("caption", name == null ? key : name.toString());
        column.put("group", group);
        column.put("width", width == null ? null : width.toString());
        column.put("mask", mask);
        column.put("lock", lock);
        column.put("scale", field == null ? null : String.valueOf(field.getScale()));
        return column;
    }

    /** The column's control at run time. */
    FieldEdit buildRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setKey(key);
        return edit;
    }
}
