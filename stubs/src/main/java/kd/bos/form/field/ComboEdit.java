// Stand-in for the host platform's ComboEdit (a combo field's control), with only the members that this project calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The items the client offers. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
