/*
 * Edits the bid rule set (rebm_bidruleset) of one org from a list form, where each entry row pairs
 * a purchase type with two boolean control flags. On new data, on a search-panel search and on
 * dorefresh, dataQuery copies that org's stored rows into the form's entryentity. When the org has
 * no rule set, dataQuery puts in one row holding a fixed purchase type with both flags off. The
 * isedit field switches between view and edit: doedit opens editing, and dosave writes the rows
 * back through saveBidRuleSet and returns to view mode. Search, refresh and save share the org id
 * through the page cache key "orgid", and fall back to the request's current org.
 */
package kd.repc.npbm.formplugin.basedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.repc.common.util.MetaDataUtil;

public class BidRuleSetListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * 操作标识与控件标识
     */
    private static final String  DOEDIT         = "doedit";
    private static final String  DONEWENTRY     = "donewentry";
    private static final String  DODELENTRY     = "dodelentry";
    private static final String  DOSQVE         = "dosave";
    private static final String  DOREFRESH      = "dorefresh";
    /**
     * The model field read by setButton and written on doedit and save to track edit mode.
     */
    private static final String  ISEDIT         = "isedit";
    private static final String  ENTRYENTITY    = "entryentity";
    private static final String  BIDSAVE        = "bidsave";
    private static final String  EDITMAP        = "editmap";
    private static final String  ADVCONAP       = "advconap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The purtype control gets this plugin as its F7 listener, so beforeF7Select can narrow
        // the choices.
        BasedataEdit materialtype = (BasedataEdit) this.getView().getControl("purtype");
        materialtype.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        switch(key){
            case "purtype":
                // Gathers the purchase types already used on any row; rows with no type are
                // skipped.
                DynamicObjectCollection purTypeCol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                Set<Object> objectIdSet = new HashSet<>(16);
                for(DynamicObject dy : purTypeCol){
                    DynamicObject purtype = dy.getDynamicObject("purtype");
                    if(purtype!=null){
                        objectIdSet.add(purtype.getPkValue());
                    }
                }
                // Excluding the used ids keeps each purchase type on at most one row. The current
                // row's own type is excluded too.
                QFilter purtypeIdFilter = new QFilter("id", "not in", objectIdSet.toArray());
                event.addCustomQFilter(purtypeIdFilter);
                break;
        }
    }
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // The first filter in the search panel is taken as the org id. A panel with no filters
        // makes get(0) throw.
        Object orgId = args.getFilterParameter().getQFilters().get(0).getValue();
        // The org is cached so that a later dorefresh or dosave works on the same org as the
        // search.
        this.getPageCache().put("orgid",orgId.toString());
        dataQuery(orgId);
        // Row 0's purchase type is locked, just as dodelentry refuses to delete row 0.
        this.getView().setEnable(Boolean.FALSE,0,new String[]{"purtype"});
        super.filterContainerSearchClick(args);
    }

    /**
     * 不设置列表过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setButton();
    }
    /**
     * 按钮设置
     */
    private void setButton() {
        // isedit must hold a Boolean, because unboxing null would throw.
        Boolean isEdit = (Boolean) this.getModel().getValue(ISEDIT);
        // Only view mode is set here, by disabling advconap, hiding the save button, showing
        // editmap and locking the view. doedit reverses each of these steps.
        if (!isEdit) {
            this.getView().setEnable(Boolean.FALSE,new String[]{ADVCONAP});
            this.getView().setVisible(Boolean.FALSE,new String[]{BIDSAVE});
            this.getView().setVisible(Boolean.TRUE,new String[]{EDITMAP});
            this.getView().setStatus(OperationStatus.VIEW);

        }
    }

    /**
     * 操作动作---编辑/添加分录/删除分录/刷新
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //分录操作接口
        IEntryOperate entryOperate = this.getModel();
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey){
            case DOEDIT:
                this.getView().setVisible(Boolean.TRUE,new String[]{ADVCONAP});
                this.getView().setEnable(Boolean.TRUE,new String[]{ADVCONAP});
                this.getView().setVisible(Boolean.TRUE,new String[]{BIDSAVE});
                this.getView().setVisible(Boolean.FALSE,new String[]{EDITMAP});
                // isedit is set to true so that a later afterBindData keeps the edit layout
                // instead of reverting to view mode.
                this.getModel().setValue(ISEDIT,true);
                this.getView().setStatus(OperationStatus.EDIT);
                // Row 0's purchase type stays locked even while editing.
                this.getView().setEnable(Boolean.FALSE,0,new String[]{"purtype"});
                break;
            case DONEWENTRY:
                this.getModel().createNewEntryRow(ENTRYENTITY);
                break;
            case DODELENTRY:
                //删除前获取当前被点击行（可多选）
                EntryGrid grid1 = this.getControl(ENTRYENTITY);
                int[] selectRows1 = grid1.getSelectRows();
                // Deleting with no row selected only shows a tip.
                if(selectRows1.length<1){
                    this.getView().showTipNotification("请选中要执行的分录行");
                    return;
                }
                // A selection whose first index is 0 is refused as a whole, which keeps row 0 in
                // place.
                if(selectRows1[0]==0){
                    this.getView().showTipNotification("第一行不可以删除，请选中要执行的分录行");
                    return;
                }
                entryOperate.deleteEntryRows(ENTRYENTITY,selectRows1);
                break;
            case DOREFRESH:
                // Before any search, the cache has no org, so the request's current org is used
                // instead.
                Object orgId = this.getPageCache().get("orgid");
                if(orgId==null){
                    Long currentUserId = UserServiceHelper.getCurrentUserId();
                    orgId = RequestContext.get().getOrgId();
                }
                dataQuery(orgId);
            default:
                break;
        }
    }
    /**
     * 数据查询
     */
    private void dataQuery(Object orgId) {
        //查询对应组织下的单据定义数据
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Only the number is loaded here, to learn whether the org has a rule set. The full record
        // with its entries is loaded by pk below.
        DynamicObject billObject = BusinessDataServiceHelper.loadSingle("rebm_bidruleset", String.join(",", "number"),
                new QFilter[]{(new QFilter("org", "=", orgId))});
        //判断对应的单据定义单据是否存在
        if(billObject!=null){
            //获取表单数据对象
            DynamicObject loadDY = this.getModel().getDataEntity();
            DynamicObjectCollection formCol = loadDY.getDynamicObjectCollection("entryentity");
            // The form rows are cleared first, so rows from an earlier org never mix with the new
            // ones.
            formCol.clear();
            //单据不为空，获取分录数据
            //通过id获取单据数据对象
            DynamicObject bidDynamicObject = BusinessDataServiceHelper.loadSingle(billObject.getPkValue(), EntityMetadataCache.getDataEntityType("rebm_bidruleset"));
            //获取分录集合
            DynamicObjectCollection bidCol = bidDynamicObject.getDynamicObjectCollection("entryentity");
            for(DynamicObject dy : bidCol){
                if(dy!=null){
                    // Only purtype and the two flags are copied into each new form row.
                    DynamicObject bidEntry = formCol.addNew();
                    bidEntry.set("purtype",dy.getDynamicObject("purtype"));
                    bidEntry.set("controlpurplan",dy.getBoolean("controlpurplan"));
                    bidEntry.set("controlprocontract",dy.getBoolean("controlprocontract"));
                    this.getModel().getDataEntity(true).set("entryentity",formCol);
                }
            }

        }else{
            //单据为空重新添加一行数据，并设置采购类型
            //获取表单数据对象
            DynamicObject loadDY = this.getModel().getDataEntity();
            DynamicObjectCollection formCol = loadDY.getDynamicObjectCollection("entryentity");
            formCol.clear();
            //通过id获取采购类型
            DynamicObject purtype= BusinessDataServiceHelper.loadSingle("rebm_purtype", String.join(",", "billno","name"),
                    new QFilter[]{(new QFilter("id", "=", (long)1010818617006240768L))});
            DynamicObject bidEntry = formCol.addNew();
            bidEntry.set("purtype",purtype);
            bidEntry.set("controlpurplan",false);
            bidEntry.set("controlprocontract",false);
            this.getModel().getDataEntity(true).set("entryentity",formCol);
        }
        // The grid is redrawn because the rows were changed on the data entity directly rather
        // than through the model.
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取默认组织
        Long orgId = RequestContext.get().getOrgId();
        // A new form starts on the request's current org before any search has run.
        dataQuery(orgId);
    }

    /**
     * 单据保存
     *
     */
    private boolean saveBidRuleSet(Object orgId) {
        //查询对应组织下的单据定义数据
        DynamicObject billObject = BusinessDataServiceHelper.loadSingle("rebm_bidruleset", "number",
                new QFilter[]{(new QFilter("org", "=", orgId))});
        //判断对应的单据定义单据是否存在
        if(billObject!=null){
            //通过id获取单据数据对象
            DynamicObject bidDynamicObject = BusinessDataServiceHelper.loadSingle(billObject.getPkValue(), EntityMetadataCache.getDataEntityType("rebm_bidruleset"));
            //获取分录集合
            DynamicObjectCollection bidEntry = bidDynamicObject.getDynamicObjectCollection("entryentity");
            //获取表单数据对象
            DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRYENTITY);
            //先清空原来的分录集合
            bidEntry.clear();
            //使用getDynamicObjectType方法获取动态对象类型
            DynamicObjectType dynamicObjectType = bidEntry.getDynamicObjectType();
            // The stored rows were cleared above, so after this loop they match the form rows one
            // for one, and rows deleted in the form are dropped.
            for( DynamicObject dy : entry){
                //使用DynamicObjectType新建动态对象
                DynamicObject bidentry = new DynamicObject(dynamicObjectType);
                // Each stored row reuses the pk of its form row as its id.
                bidentry.set("id",dy.getPkValue());
                bidentry.set("purtype",dy.getDynamicObject("purtype"));
                bidentry.set("controlpurplan",dy.getBoolean("controlpurplan"));
                bidentry.set("controlprocontract",dy.getBoolean("controlprocontract"));
                bidentry.getDataEntityState().setPushChanged(true);
                bidEntry.add(bidentry);
            }
            SaveServiceHelper.save(new DynamicObject[]{bidDynamicObject});
        }else{
            //单据不存在时新建单据保存
            //获取实体数据类型
            DynamicObjectType entityType = MetaDataUtil.getDT("rebm","bidruleset");
            DynamicObject newBid = new DynamicObject(entityType);
            ORM create = ORM.create();
            newBid.set("org", orgId);
            DynamicObjectCollection bidREntry = newBid.getDynamicObjectCollection("entryentity");
            //获取表单数据对象
            DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRYENTITY);
            //先清空原来的分录集合
            bidREntry.clear();
            //使用getDynamicObjectType方法获取动态对象类型
            DynamicObjectType dynamicObjectType = bidREntry.getDynamicObjectType();
            for(DynamicObject dy : entry){
                //使用DynamicObjectType新建动态对象
                DynamicObject bidentry = new DynamicObject(dynamicObjectType);
                bidentry.set("purtype",dy.getDynamicObject("purtype"));
                bidentry.set("controlpurplan",dy.getBoolean("controlpurplan"));
                bidentry.set("controlprocontract",dy.getBoolean("controlprocontract"));
                bidREntry.add(bidentry);
            }
            SaveServiceHelper.save(new DynamicObject[]{newBid});
        }
        // The method returns true whenever the save call returns, so a failure shows only as an
        // exception from the service calls.
        return true;
    }
    /**
     * 点击操作后动作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //获取操作的标识并赋值给 optKey
        String optKey = args.getOperateKey();
        //单据规则保存
        if(DOSQVE.equals(optKey)){
            // The org is resolved the same way as on dorefresh: the cached search org first, then
            // the request org.
            Object orgId = this.getPageCache().get("orgid");
            if(orgId==null){
                Long currentUserId = UserServiceHelper.getCurrentUserId();
                orgId = RequestContext.get().getOrgId();
            }
            boolean isSuccess = saveBidRuleSet(orgId);
            if(isSuccess){
                this.getView().showSuccessNotification("保存成功");
                // Clearing isedit before setButton lets setButton switch the form back to view
                // mode.
                this.getModel().setValue(ISEDIT,false);
                setButton();
            }
        }
    }

}
