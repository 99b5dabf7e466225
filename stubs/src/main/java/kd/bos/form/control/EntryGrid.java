// Stand-in for the host platform's EntryGrid (the grid of an entry), with only the members that this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;

public class EntryGrid extends AbstractGrid {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The rows the user selected in the grid. */
    public void selectRows(int[] rows) {
        this.selectRows = rows;
        getEntryState().setFocusRow(rows.length == 0 ? -1 : rows[0]);
        if (rows.length > 0 && view.getModel() instanceof kd.bos.entity.datamodel.AbstractFormDataModel) {
            ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int r : rows) {
            view.setEnable(!lock, r, key);
        }
    }

    private final Map<String, Object> columnProperties = new LinkedHashMap<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<String> hiddenOperateItems = new ArrayList<>();

    /**
     * Only stored here under "field.property"; the platform's grid sends the property to the
     * client.
     */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
        styles.forEach(s -> standin.Client.show("  [cell " + key + " " + (s.getRow() + 1) + " " + s.getFieldKey()
                + " " + (s.getBackColor() != null ? s.getBackColor() : s.getForeColor()) + "]"));
    }

    /** The cell styles sent to the client, in order. */
    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    /**
     * Only recorded here as "column#row.item"; the platform's grid hides these items on the
     * client.
     */
    public void hideOperateItems(String operateColumnKey, int row, List<String> itemKeys) {
        itemKeys.forEach(k -> hiddenOperateItems.add(operateColumnKey + "#" + row + "." + k));
    }

    public IDataModel getModel() {
        return view.getModel();
    }
}
