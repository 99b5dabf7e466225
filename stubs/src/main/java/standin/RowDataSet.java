// Part of the host stand-in: a DataSet over rows that a query gave.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

public class RowDataSet implements DataSet {

    private final List<DynamicObject> rows;

    public RowDataSet(List<DynamicObject> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public boolean hasNext() {
        return !rows.isEmpty();
    }
}
