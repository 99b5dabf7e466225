// Stand-in for the host platform's analytics ITableDataProvider (a custom table of the analytics service), with only the members that this project calls.
package com.kingdee.bos.qing.data.domain.source.api;

import java.util.List;

import com.kingdee.bos.qing.data.model.runtime.api.APITable;

public interface ITableDataProvider {

    APITable getTableStructure();

    Long getRowCount();

    List<Object[]> getData(Integer pageNo, Integer pageSize, String selectFields);
}
