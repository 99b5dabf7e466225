/*
 * A dialog that collects an organization, a plan period type (year, season or month) and the
 * period values before a purchase plan is made. On bind it fills the year and month lists around
 * today's date and sets their defaults. It then applies an org id passed in by the opener and
 * fills the type and season lists. Changing the type shows and requires only the matching period
 * fields. On confirm it asks the purchase plan service for plans with that org and period. If
 * there are none, it stores the choices as return data and closes, and beforeClosed passes them to
 * the parent; otherwise it shows an error.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.repc.npbm.business.bill.IPurPlanService;
import kd.repc.npbm.business.bill.serviceImpl.PurPlanServiceImpl;
import kd.repc.npbm.common.constant.entity.PurPlanConstant;
import kd.repc.npbm.common.constant.entity.PurPlanConstant.PurType;
import kd.repc.npbm.common.constant.entity.PurPlanConstant.SeasonEnum;

/**
 * 采购计划导航界面
 */
public class BidPurPlanGuideUI extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Maps a month to its season and looks up existing plans by org, type and period values; used
     * by the defaults, the type switch and the confirm check.
     */
    private IPurPlanService purPlanService = new PurPlanServiceImpl();
    /**
     * Joined with a PurType alias in afterDoOperation to form the duplicate message: errorPurType
     * + alias + purplanString + errorExist + "。".
     */
    private static final String errorPurType = "当前组织的当前";
    private static final String purplanString = "采购计划";
    private static final String errorExist = "已存在";
    
    @Override
    public void afterBindData(EventObject e) {
        // Defaults run before the org parameter and the type/season lists, and setDefaultValue
        // fills the year and month lists before it sets their values.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        super.afterBindData(e);
        //设置一些默认值
        this.setDefaultValue();
        //从页面自定义参数中获取组织
        String id = (String)view.getFormShowParameter().getCustomParam("orgparam");
        if (id!=null) {
            // The "orgparam" value is a string id, so one that is not a number makes
            // Long.parseLong throw NumberFormatException.
            model.setValue("org",Long.parseLong(id));
            this.getView().updateView("org");
        }
        //设置采购方式 年，季，月 及季度下拉框的值
        this.setComboItem();
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Acts only on enumpurtype and reads only the first change entry. A null new value, such
        // as a cleared list, returns and leaves field visibility as it was.
        super.propertyChanged(e);
        String fieldName=null;
        ChangeData[] datas=e.getChangeSet();
        if(e.getProperty()!=null) {
            fieldName=e.getProperty().getName();
        }
        if(fieldName!=null&&StringUtils.equals(fieldName, "enumpurtype")) {
             String newValue=(String)datas[0].getNewValue();
             if(newValue == null) {
                 return;
             }
             // The value is upper-cased for the PurType name check. changeByPurType then gets the
             // lower-cased form to compare with PurType values.
             newValue = newValue.toUpperCase();
             if(PurPlanConstant.contains(newValue, PurType.values())) {
                 changeByPurType(newValue.toLowerCase());
             }
        }
    }
    
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin on the org control so that beforeF7Select can narrow the org
        // picker.
        super.registerListener(e);
        IFormView view=this.getView();
        OrgEdit org=(OrgEdit)view.getControl("org");
        org.addBeforeF7SelectListener(this);
    }
    
    @Override
	public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        String fieldKey = paramBeforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, "org")) {
            // Limits the org picker to orgs the current user holds purplan permission on. A null
            // result leaves the list unfiltered.
            List<Long> pos = getHasPermOrgs(); 
            if(pos == null){
                return;
            }
            QFilter qFilter = new QFilter("id","in",pos);
            ListShowParameter showParameter = (ListShowParameter)paramBeforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if(StringUtils.equals(fieldKey, "purproject")) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            QFilter qFilter = new QFilter("org","=",org.get("id"));
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // A new map on each call, filled only when confirm finds no existing plan.
        Map<String, Object> returnData = new HashMap<>();
        // Confirm expects an org to be chosen, since its id is read from obj without a null check.
        DynamicObject obj = (DynamicObject)model.getValue("org");
        if (StringUtils.equals(key, "confirm")) {
            String orgId = obj.getString("id");
            Long orgLongId = Long.parseLong(orgId);
            String purType = (String) model.getValue("enumpurtype");
            String year = (String) model.getValue("year");
            String season = (String) model.getValue("season");
            String month = (String) model.getValue("month");
            //若此组织该期间不存在采购计划, 则返回所选数据并关闭页面
            DynamicObjectCollection colls = null;
            // The period array depends on the type: year gives [year], season gives [year,
            // season], month gives [year, month]. For example, with month type and month "7" the
            // service gets [year, "7"]. Any other type leaves colls null, which the next check
            // treats as no plan existing.
            if(StringUtils.equals(purType, PurType.YEAR.value())) {
                colls = purPlanService.queryPurPlanByOrgAndDate(orgLongId, purType, new String[] {year});
            } else if(StringUtils.equals(purType, PurType.SEASON.value())) {
                colls = purPlanService.queryPurPlanByOrgAndDate(orgLongId, purType, new String[] {year,season});
            } else if(StringUtils.equals(purType, PurType.MONTH.value())) {
                colls = purPlanService.queryPurPlanByOrgAndDate(orgLongId, purType, new String[] {year,month});
            }
            // All six fields are returned, so the period field the type does not use goes back as
            // null. Invoking close then fires beforeClosed, which sends this map to the parent.
            if(colls == null || colls.size()<1) {
                returnData.put("confirm", true);
                returnData.put("org", orgId);
                returnData.put("enumpurtype",purType);
                returnData.put("year",year);
                returnData.put("season",season);
                returnData.put("month",month);
                view.setReturnData(returnData);
                view.invokeOperation("close");
            }
            //提示已存在采购计划
            if(colls != null && colls.size()>=1 ) {
                // PurType.valueOf takes the upper-cased constant name; alias() supplies the
                // display name used in the message.
                String errorMess = errorPurType + PurType.valueOf(purType.toUpperCase()).alias() + purplanString + errorExist;
                view.showErrorNotification(errorMess+"。");
            } 
            
        } else if (StringUtils.equals(key, "close")) {
            if(returnData.get("confirm")!=null && (boolean) returnData.get("confirm") == false) {
                returnData.put("confirm", false);
                view.setReturnData(returnData);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Hands the parent whatever return data the view holds; after a successful confirm this is
        // the map set in afterDoOperation.
        super.beforeClosed(e);
        IFormView view = this.getView();
        Map<String, Object> returnData = (Map<String, Object>) view.getReturnData();
        view.returnDataToParent(returnData);
    }
    
    /**
     * desc: 设置默认值
     */
    private void setDefaultValue() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Calendar months start at zero, so 1 is added; for example, June gives 6.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH)+1;
        ComboEdit yearCombo = (ComboEdit)view.getControl("year");
        ComboEdit monthCombo = (ComboEdit)view.getControl("month");
        // The year list covers the current year from ten years back to ten ahead, so 21 items.
        // Each shows the number plus "年" and has the number as its value.
        List<ComboItem> items = this.getComboItemsByIntMessage(year-10,year+10, "年");
        yearCombo.setComboItems(items);
        items = this.getComboItemsByIntMessage(1,12, "月");
        monthCombo.setComboItems(items);
        // Year and month are set as ints while the list values are strings. The season comes from
        // the service for the current month.
        model.setValue("year",year);
        model.setValue("month",month);
        model.setValue("season", purPlanService.getSeasonByMonth(String.valueOf(month)));
        this.getView().updateView("year");
        this.getView().updateView("month");
        this.getView().updateView("season");
    }
    /**
     * Makes one item per integer from start to end, both included, with label number+format and
     * value the number as a string. If start is greater than end, the list is empty.
     */
    private List<ComboItem> getComboItemsByIntMessage(int start,int end,String format){
        List<ComboItem> items = new ArrayList<>();
        ComboItem item = null;
        for(int i=start;i<=end;i++) {
            item = new ComboItem(new LocaleString(i+format), i+"");
            items.add(item);
        }
        return items;
    }
    /**
     * desc: 设置采购方式 年，季，月下拉框选项
     */
    private void setComboItem() {
        IFormView view = this.getView();
        //采购方式下拉框
        List<ComboItem> purTypes = new ArrayList<>();
        // Items are added in display order: year, season, month, then the four seasons.
        purTypes.add(new ComboItem(new LocaleString(PurType.YEAR.alias()), PurType.YEAR.value()));
        purTypes.add(new ComboItem(new LocaleString(PurType.SEASON.alias()), PurType.SEASON.value()));
        purTypes.add(new ComboItem(new LocaleString(PurType.MONTH.alias()), PurType.MONTH.value()));
        ComboEdit purType = (ComboEdit)view.getControl("enumpurtype");
        purType.setComboItems(purTypes);
        //季度下拉框
        List<ComboItem> seasonTypes = new ArrayList<>();
        seasonTypes.add(new ComboItem(new LocaleString(SeasonEnum.FIRST.alias()), SeasonEnum.FIRST.value()));
        seasonTypes.add(new ComboItem(new LocaleString(SeasonEnum.SECOND.alias()), SeasonEnum.SECOND.value()));
        seasonTypes.add(new ComboItem(new LocaleString(SeasonEnum.THIRD.alias()), SeasonEnum.THIRD.value()));
        seasonTypes.add(new ComboItem(new LocaleString(SeasonEnum.FORTH.alias()), SeasonEnum.FORTH.value()));
        ComboEdit season = (ComboEdit)view.getControl("season");
        season.setComboItems(seasonTypes);
    }
    /**
     * desc: 当更改采购方式时，控制年月季的显示 
     */
    private void changeByPurType(String purType){
        // Year is required for every type. The season and month fields the type does not use are
        // cleared and hidden, so confirm returns null for them. The one that is used is made
        // required and set to a default: the current month, or the season of the current month. A
        // type that matches none of the three changes nothing.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        ComboEdit year = (ComboEdit)view.getControl("year");
        ComboEdit season = (ComboEdit)view.getControl("season");
        ComboEdit month = (ComboEdit)view.getControl("month");
        Calendar cal = Calendar.getInstance();
        int monthVal = cal.get(Calendar.MONTH) + 1;
        if(StringUtils.equals(purType, PurType.YEAR.value())) { 
            year.setMustInput(true);
            season.setMustInput(false);
            month.setMustInput(false);
            model.setValue("season", null);
            model.setValue("month", null);
            view.setVisible(true, new String[] {"year"});
            view.setVisible(false, new String[] {"season","month"});
        } else if(StringUtils.equals(purType, PurType.SEASON.value())) {
            year.setMustInput(true);
            season.setMustInput(true);
            month.setMustInput(false);
            model.setValue("season", purPlanService.getSeasonByMonth(String.valueOf(monthVal)));
            model.setValue("month", null);
            view.setVisible(true, new String[] {"year","season"});
            view.setVisible(false, new String[] {"month"});
        } else if(StringUtils.equals(purType, PurType.MONTH.value())) {
            year.setMustInput(true);
            season.setMustInput(false);
            month.setMustInput(true);
            model.setValue("season", null);
            model.setValue("month", monthVal);
            view.setVisible(true, new String[] {"year","month"});
            view.setVisible(false, new String[] {"season"});
        }
    }
    /**
     * 获取当前用户有权限的组织
     * @return
     */
    private List<Long> getHasPermOrgs() {
        // The user id from the request context is parsed to long to query the orgs allowed for the
        // npbm_purplan entity under the given permission item.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId,"npbm_purplan","47156aff000000ac");
        return hasPermOrgs;
    }
}
