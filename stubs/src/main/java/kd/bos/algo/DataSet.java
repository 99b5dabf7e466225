// Stand-in for the host platform's DataSet (rows computed in memory), with only the members that this project calls.
// Expressions (filters, fields) are evaluated by standin.Expr; standin.RowSet is the implementation.
package kd.bos.algo;

import java.util.Map;

public interface DataSet extends AutoCloseable {

    DataSet filter(String expr);

    DataSet filter(String expr, Map<String, Object> params);

    JoinDataSet leftJoin(DataSet other);

    DataSet addField(String expr, String alias);

    DataSet orderBy(String[] fields);

    boolean hasNext();

    @Override
    void close();
}
