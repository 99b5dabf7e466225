/*
 * Base listener for base-data picker (F7) fields that lets a form plugin add its own query filters
 * and can replace the picker's detail view with a bill form. The constructor takes the view and
 * page cache from the plugin, fluent setters configure the instance, and registerListener then
 * attaches it to a picker control. Before a selection, beforeF7Select hands the picker's filter
 * list to the registered F7CustomQFilter callback. Subclasses override it and the hooks
 * getF7ViewFormId and getF7ViewBillId to choose which form and record open.
 */
package kd.repc.npbm.formplugin.bidlist.f7;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public abstract class AbstractF7SelectListener implements AfterF7SelectListener,BeforeF7SelectListener{

    // 插件实例
    protected AbstractFormPlugin plugin;

    // 模型实例
    protected IDataModel dataModel;

    // 视图实例
    protected IFormView view;

    // 缓存实例
    protected IPageCache pageCache;

    // 自定义F7过滤实例
    protected F7CustomQFilter customQFilter;

    // 是否启用状态
    protected boolean onlyEnable = true;

    // 是否叶子节点
    protected boolean onlyLeaf = true;

    // 是否包含系统预置
    protected boolean includeSysPreSet = true;

    // 是否需要自定义F7View界面
    protected boolean needCustomF7ViewFlag = false;

    // 选择器构造方法
    public AbstractF7SelectListener(AbstractFormPlugin plugin,IDataModel dataModel) {
        this.plugin = plugin;
        this.dataModel = dataModel;
        this.view = plugin.getView();
        this.pageCache = plugin.getPageCache();
    }

    /**
     * Reads the app id from the show parameter of the view captured at construction.
     */
    protected String getAppId() {
        return this.view.getFormShowParameter().getAppId();
    }

    /**
     * 注册自定义F7的QFilters实例
     */
    public final AbstractF7SelectListener setCustomQFilter(F7CustomQFilter f7CustomQFilter){
        this.customQFilter = f7CustomQFilter;
        return this;
    }

    /**
     * 注册筛选基础资料启用状态数据
     */
    public final AbstractF7SelectListener setOnlyEnable(boolean onlyEnable) {
        this.onlyEnable = onlyEnable;
        return this;
    }

    /**
     * 注册筛选基础资料叶子节点数据
     */
    public final AbstractF7SelectListener setOnlyLeaf(boolean onlyLeaf) {
        this.onlyLeaf = onlyLeaf;
        return this;
    }

    /**
     * 注册筛选基础资料系统预制数据
     */
    public final AbstractF7SelectListener setIncludeSysPreSet(boolean includeSysPreSet) {
        this.includeSysPreSet = includeSysPreSet;
        return this;
    }

    /**
     * 注册选择器View查看事件
     */
    public final AbstractF7SelectListener setNeedCustomF7View(boolean needCustomF7ViewFlag){
        this.needCustomF7ViewFlag = needCustomF7ViewFlag;
        return this;
    }

    /**
     * 监听选择器事件
     */
    public final AbstractF7SelectListener registerListener(BasedataEdit bdCtrl) {
        // A missing control is ignored, and the listener is returned unchanged so chained calls
        // still work.
        if (null == bdCtrl) {
            return this;
        }
        // 注册选择前监听器
        bdCtrl.addBeforeF7SelectListener(this);
        // The flag is read when the listener is registered, so setNeedCustomF7View must be called
        // before registerListener to take effect.
        if (this.needCustomF7ViewFlag){
            // 注册选择器详情查看监听器
            bdCtrl.addBeforeF7ViewDetailListener(this::showF7FormBill);
        }
        return this;
    }

    /**
     * 选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // With no callback registered, no custom filters are added here.
        if(null != customQFilter){
            customQFilter.customQFilters(evt,qFilters);
        }
    }

    /**
     * 选择后事件
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {

    }

    /**
     * 选择器详情查看事件
     */
    protected void showF7FormBill(BeforeF7ViewDetailEvent  evt){
        // Cancelling the event stops the picker's own detail view, and the record opens instead as
        // a read-only bill in a new main tab.
        evt.setCancel(true);
        BillShowParameter param = new BillShowParameter();
        // The form id and the bill id both come from the selected picker record's key, through the
        // hooks that subclasses can override.
        param.setFormId(getF7ViewFormId(evt.getPkId()));
        param.setPkId(getF7ViewBillId(evt.getPkId()));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        this.view.showForm(param);
    }

    protected Object getF7ViewBillId(Object f7Id){
        // By default the picker record's key is used as the bill id.
        return f7Id;
    }

    protected String getF7ViewFormId(Object f7Id){
        // No form id is given here; ReBidListBillF7SelectListener overrides this to name the form
        // it opens.
        return null;
    }


}
