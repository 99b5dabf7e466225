package kd.repc.npbm.formplugin.bidlist.f7;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料自定义F7查询过滤器回调
 */
public interface F7CustomQFilter {

    /**
     * 自定义F7数据查询过滤器回调
     */
    void customQFilters(BeforeF7SelectEvent evt, List<QFilter> qFilters);
}
