// Stand-in for the host platform's EntryGrid (the grid of an entry), with only the members that this project calls.
package kd.bos.form.control;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;

public class EntryGrid extends AbstractGrid {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The rows the user selected in the grid. */
    public void selectRows(int[] rows) {
        this.selectRows = rows;
        getEntryState().setFocusRow(rows.length == 0 ? -1 : rows[0]);
        if (rows.length > 0 && view.getModel() instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public IDataModel getModel() {
        return view.getModel();
    }
}
