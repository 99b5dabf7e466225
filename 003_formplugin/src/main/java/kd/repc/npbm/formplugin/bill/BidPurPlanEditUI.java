/*
 * Drives the purchase-plan bill edit page. It sets header defaults and field visibility by cycle
 * type (year, season, month or full cycle), keeps detail rows consistent when header values
 * change, narrows the F7 pickers, and checks and links contract plans on save and submit. Header
 * edits flow through propertyChanged, which rebuilds the plan name, reloads unused rows from
 * enclosing-cycle plans and enforces date order within each row. Contract plans come from one of
 * two sources picked by a system parameter, and the pickers, the rows added and the visible column
 * follow that choice. Page-cache keys (newOrg, UPDATE_PROG, hasChangePurPrjName, isClearEntry)
 * carry state between handlers, and detail rows can be exported to and re-imported from a
 * 20-column workbook that both directions lay out the same way.
 */
package kd.repc.npbm.formplugin.bill;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ListExporter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.repc.common.util.ReDynamicObjectUtil;
import kd.repc.npbm.business.bill.IPurPlanService;
import kd.repc.npbm.business.bill.serviceImpl.PurPlanServiceImpl;
import kd.repc.npbm.business.utils.ProgramContractUtils;
import kd.repc.npbm.common.constant.entity.PurPlanConstant;
import kd.repc.npbm.common.constant.enums.VerStatusEnum;
import kd.repc.npbm.formplugin.basedata.ProgrammingContractPlugin;
import kd.scm.bid.business.util.OrgViewUtils;
import kd.scm.bid.common.constant.entity.DefaultOrgReg;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.DefaultOrgUtil;
import kd.scm.bid.common.util.SystemParamHelper;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONArray;

/**
 * Registered as its own F7 listener in registerListener, so beforeF7Select receives picker events
 * for the five fields hooked there.
 */
public class BidPurPlanEditUI extends AbstractBillPlugIn  implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(BidPurPlanEditUI.class);


	/**
	 * Used only to derive a default season from a month number, in changeByPurType and
	 * setDefaultValue.
	 */
	private IPurPlanService purPlanService = new PurPlanServiceImpl();

	/**
	 * Day pattern shared by export formatting, numeric-cell conversion and import parsing;
	 * imported text is normalised to slashes first so it fits this pattern.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * Date-time pattern, used for the opendate column on export and for any imported date text
	 * that contains a colon.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * Page-cache key set just before a contract-plan change writes the row's project, so the
	 * purentryproject change that follows keeps the plan instead of clearing it; that handler
	 * removes the key once seen.
	 */
	protected static final String UPDATE_PROG = "updateProg";

	/**
	 * Defaults org to the request's current org when empty, and records the org id in page cache
	 * as newOrg, the value an org switch later writes back; combo items and project display names
	 * are prepared before binding.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 设置组织的默认值
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		IPageCache pageCache = getPageCache();
		if (org == null) {
			model.setItemValueByID("org", RequestContext.get().getOrgId(), 0);
			pageCache.put("newOrg", String.valueOf(RequestContext.get().getOrgId()));
		} else {
			pageCache.put("newOrg", org.getString("id"));
		}
        //设置默认值
		setDefaultValue();
		setProjectDisplayName();
	}

	/**
	 * 设置采购条目上显示的采购项目名
	 */
	protected void setProjectDisplayName(){
		// Each row's project reference is reloaded as rebm_purproject and its in-memory name
		// replaced by parent name, a dot and its own name, e.g. parent P with child C shows as
		// P.C; rows without a project are skipped.
		DynamicObjectCollection planEntryColl = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < planEntryColl.size(); i++) {
			DynamicObject planEntry = planEntryColl.get(i);
			DynamicObject purProject = planEntry.getDynamicObject("purentryproject");
			if (null != purProject) {
				DynamicObject tempPurentryProject = BusinessDataServiceHelper.loadSingle(purProject.getPkValue(), "rebm_purproject");
				String name = tempPurentryProject.getString("name");
				DynamicObject parentProject = tempPurentryProject.getDynamicObject("parent");
				if (parentProject != null) {
					String parentName = parentProject.getString("name");
					name = parentName + "." + name;
				}
				purProject.set("name", name);
				planEntry.set("purentryproject", purProject);
			}
		}
	}

	/**
	 * Existing bills get their view mode and modifier from their status; new bills may take header
	 * values from the show parameter, and a copy without a source bill drops period, project, name
	 * and row links. Visibility setup runs last so it sees the final type and rows.
	 */
	@Override
	public void afterBindData(EventObject e) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		super.afterBindData(e);
		// 已有单据
		Long id = (Long)model.getValue("id");
		if(id != null && id.longValue() != 0){  //查询
			String status = (String)model.getValue("billstatus");
			// A bill in the auditing state is switched to view mode so it cannot be edited from
			// this page.
			if(StringUtils.equals(status,BillStatusEnum.AUDITING.getVal())){
				//若是已提交单据 设置为查看页面
				((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
			}
			// Saved bills are stamped with the current user and time as modifier;
			// setDataChanged(false) below keeps this stamping from marking the bill as changed.
			if(StringUtils.equals(status,BillStatusEnum.SAVE.getVal())){
				String user = RequestContext.get().getUserId();
				model.setItemValueByID("modifier", user, 0);
				model.setValue("modifytime", new Date());
			}
			model.setDataChanged(false);
		}else{  // 新增
			// The org custom parameter arrives as a string id; when it is present, the period
			// combos are also narrowed to the single values passed in, through setComboItemByName.
			String orgId = (String) view.getFormShowParameter().getCustomParam("org");
			if (orgId != null) {
				model.setItemValueByID("org", Long.parseLong(orgId), 0);
				setComboItemByName("enumpurtype", "");
				setComboItemByName("year", "年");
				setComboItemByName("season", "");
				setComboItemByName("month", "月");
			}
			String user = RequestContext.get().getUserId();
			model.setItemValueByID("modifier", user, 0);
			model.setValue("modifytime", new Date());
			FormShowParameter param = view.getFormShowParameter();
			Boolean copy = (Boolean)param.getCustomParam("iscopy");
			Object sourceBillId = param.getCustomParam("sourcebillid");
			// A copy without a source bill starts as a fresh plan: period, project and name are
			// cleared, and every row is reset to unused with no contract plan.
			if(copy != null && null == sourceBillId){//点击了复制，需要清空新单据的部分字段
				model.setValue("year", null);
				model.setValue("season", null);
				model.setValue("month", null);
				model.setValue("purproject", null);
				model.setValue("name", null);

				String purType = (String) model.getValue("enumpurtype");
				// For full-cycle copies the project cell is locked on every existing row.
				if(StringUtils.equals(purType,PurPlanConstant.PurType.FULLCYCLE.value())){
					changeEntryPurPorject(view,false);
				}

				DynamicObjectCollection entry = model.getEntryEntity("entryentity");
				for(int i = 0;i < entry.size();i ++){
					model.setValue("planstatus", "unused",i);
					// 清空合约规划
					model.setValue("contract", null,i);
				}
			}
		}
		initPurTypeVisible();
		setProgConVisible();
	}
	
	/**
	 * Rebuilds required flags and visibility from enumpurtype. A null type hides all four period
	 * and project fields, and no branch below matches it.
	 */
	public void initPurTypeVisible(){
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		ComboEdit year = (ComboEdit) view.getControl("year");
		ComboEdit season = (ComboEdit) view.getControl("season");
		ComboEdit month = (ComboEdit) view.getControl("month");
		BasedataEdit purporject = (BasedataEdit) view.getControl("purproject");
		//根据采购类型判断显示的组件
		String purType = (String) this.getModel().getValue("enumpurtype");
		if(purType == null) {
			view.setVisible(false, "year");
			view.setVisible(false, "season");
			view.setVisible(false, "month");
			view.setVisible(false, "purproject");
		}
		// Resets to the layout shared by the non-full-cycle types before the type branches: header
		// project optional and hidden, and each row's project editable.
		purporject.setMustInput(false);
		view.setVisible(false,"purproject");
		int purPlanEntrySize = model.getEntryEntity("entryentity").size();
		changeEntryPurPorject(view,true,purPlanEntrySize);
		if(StringUtils.equals(purType,PurPlanConstant.PurType.YEAR.value())){
			year.setMustInput(true);
			season.setMustInput(false);
			month.setMustInput(false);
			view.setVisible(true, "year");
			view.setVisible(false,"season","month");
		}else if(StringUtils.equals(purType,PurPlanConstant.PurType.SEASON.value())){
			year.setMustInput(true);
			season.setMustInput(true);
			month.setMustInput(false);
			view.setVisible(true, "year","season");
			view.setVisible(false,"month");
		}else if(StringUtils.equals(purType,PurPlanConstant.PurType.MONTH.value())){
			year.setMustInput(true);
			season.setMustInput(false);
			month.setMustInput(true);
			view.setVisible(true, "year","month");
			view.setVisible(false,"season");
		}else if(StringUtils.equals(purType,PurPlanConstant.PurType.FULLCYCLE.value())){
			// Full cycle hides the period fields and requires the header project; the existing
			// rows are locked again after the reset above.
			year.setMustInput(true);
			season.setMustInput(false);
			month.setMustInput(true);
			purporject.setMustInput(true);
			view.setVisible(true, "purproject");
			view.setVisible(false,"year","month","season");
			// Existing rows are locked here; rows added later are locked in afterAddRow.
			changeEntryPurPorject(view,false,purPlanEntrySize);
		}
	}

	// 根据年 季 月 采购项目动态填充采购计划名称
	public void createAndSetName(){
		// The name is org name + period text + the type's alias + 采购计划, and it is left unchanged
		// whenever a part it needs is missing. Period text is the project name for full cycle,
		// otherwise year+年, with month+月 added for monthly plans. E.g. a monthly plan with year Y
		// and month 3 gives org + Y年3月 + the monthly alias + 采购计划.
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if(org == null){
			return;
		}
		ILocaleString name = org.getLocaleString("name");
		DynamicObject purproject =  (DynamicObject) model.getValue("purproject");
		Object year = model.getValue("year");
		Object season = model.getValue("season");
		Object month = model.getValue("month");
		String type = (String) model.getValue("enumpurtype");
		String date = null;
		String totalName = null;
		if(StringUtils.isEmpty(type)){
			return;
		}
		if(StringUtils.equals(type,PurPlanConstant.PurType.FULLCYCLE.value())){
			// 项目名称添加到计划名称前面
			if(purproject ==  null){
				return;
			}
			ILocaleString projectName = purproject.getLocaleString("name");
			date = projectName.toString();
		}else{// 非全周期项目
            if (year == null) {
                return;
            }
			date = (String) year + "年"; //年
		}
		if(StringUtils.equals(type,PurPlanConstant.PurType.MONTH.value())){ //月度
			if(month == null){
				return;
			}
			date += (String) month + "月"; // 月
		}else if(StringUtils.equals(type,PurPlanConstant.PurType.SEASON.value())){ //季度
			if(season == null){
				return;
			}
            // Seasonal plans end here: the season code is upper-cased to find its SeasonEnum
            // constant, whose alias takes the place of the type alias.
            totalName = name.getLocaleValue() + date + PurPlanConstant.SeasonEnum.valueOf(season.toString().toUpperCase()).alias() + "采购计划";
			this.getModel().setValue("name", totalName);
			return ;
		}

			// Year, month and full-cycle types reach this line; the stored type code is
			// upper-cased to look up its PurType constant.
			totalName = name.getLocaleValue() + date + PurPlanConstant.PurType.valueOf(type.toUpperCase()).alias() + "采购计划";

		this.getModel().setValue("name", totalName);
	}
	//根据单据标识和分录标识得到分录类型
	public  DynamicObjectType getEntryType(String parentBillId,String entryId){
		// Builds an empty instance of the bill type only to read the dynamic type of the named
		// entry collection.
		DynamicObjectType parentDT = EntityMetadataCache.getDataEntityType(parentBillId);
		DynamicObject parent = new DynamicObject(parentDT);
		DynamicObjectCollection entryCol = parent.getDynamicObjectCollection(entryId);
		DynamicObjectType entryDT = entryCol.getDynamicObjectType();
		return entryDT;
	}
	// 根据字段取值设置下拉项，无值时隐藏该字段
	public void setComboItemByName(String name,String format){
		// For a saved bill the value comes from the model; for a new one it comes from the custom
		// show parameter of the same name and is then written to the model. An empty value hides
		// the field. Otherwise the combo is narrowed to one item: season uses its enum alias as
		// caption, enumpurtype keeps its items, and other fields use value+format, e.g. 3 with 月
		// shows 3月.
		IDataModel model = this.getModel();
		Long id = (Long)model.getValue("id");
		String value = null;
		Boolean isNull = false;
		if(id != null && id.longValue() !=0 ){  //查询
			value = (String)model.getValue(name);
		}else{  // 新增
			isNull = true;
			FormShowParameter newPara = this.getView().getFormShowParameter();
			value = (String) newPara.getCustomParam(name);
		}
		IFormView view = this.getView();
		ComboEdit edit = (ComboEdit) view.getControl(name);
		List<ComboItem> combos = new ArrayList<ComboItem> ();
		ComboItem item = null;
		if(value == null || StringUtils.equals(value.trim(), "")){
			view.setVisible(false, name);
			return ;
		}else{
			if(StringUtils.equals(name, "season")){
				item = new ComboItem(new LocaleString(PurPlanConstant.SeasonEnum.valueOf(value.toUpperCase()).alias()),value);
				combos.add(item);
				edit.setComboItems(combos);
			}else if(StringUtils.equals(name, "enumpurtype")){
				// 采购类型不重设下拉项
			}else{
				item = new ComboItem(new LocaleString(value+format),value);
				combos.add(item);
				edit.setComboItems(combos);
			}
			if(isNull){
				model.setValue(name, value);
			}
		}

	}
	/**
	 * Dispatches on the field key, and each branch narrows the list the picker will show.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String fieldKey = event.getProperty().getName();
		ListShowParameter param = (ListShowParameter) event.getFormShowParameter();

		if (StringUtils.equals(fieldKey, "org")) {
			// The org picker is limited to orgs the user holds permission on; a null result leaves
			// it unfiltered and without the switchOrg callback.
			List<Long> pos = getHasPermOrgs();
			if (pos == null) {
				return;
			}
			QFilter qFilter = new QFilter("id", "in", pos);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			// Choosing an org does not change the field directly; closedCallBack under switchOrg
			// caches the pick and asks for confirmation first.
			showParameter.setCloseCallBack(new CloseCallBack(this, "switchOrg"));
			showParameter.getListFilterParameter().setFilter(qFilter);
			return;
		}
		if (StringUtils.equals(fieldKey, "purentryproject")) {
			DynamicObject org = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("org");
			if (org == null) {
				this.getView().showTipNotification("采购组织不能为空。");
				event.setCancel(true);
				return;
			}
			List<Long> projects = getProjects();
			QFilter qFilter = null;
			// With no projects, the always-false 1 != 1 filter makes the list empty rather than
			// running an in filter over an empty list.
			if (projects.isEmpty()) {
				qFilter = new QFilter("1", "!=", 1);
			} else {
				qFilter = new QFilter("id", "in", projects);
			}
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
			// param and showParameter are both casts of the same show parameter, so this leaf
			// filter is added on top of the filter just set.
			param.getListFilterParameter().getQFilters()
			.add(new QFilter("isleaf", "=", true));
		} else if (StringUtils.equals(fieldKey, "bidmode")) {
			// 拟采购方式不加过滤
		} else if (StringUtils.equals(fieldKey, "enumpurtype")) {
			// 采购类型不加过滤
		} else if (StringUtils.equals(fieldKey, "purproject")) {
			IDataModel model = getModel();
			DynamicObject org = (DynamicObject) model.getValue("org");
			if (org == null) {
				return;
			}

			// The header project picker lists leaf projects whose org is the header org or any org
			// returned by getAllSubordinateOrgs for it.
			List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("02",
					Arrays.asList((Long) org.getPkValue()), true);

			List<QFilter> qFilters = new ArrayList<QFilter>();
			qFilters.add(new QFilter("org", "in", subOrgIds));
			qFilters.add(new QFilter("isleaf", "=", true));

			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().setQFilters(qFilters);

		}else if(StringUtils.equals(fieldKey, "contract")){
			// Contract-plan pickers are filtered per row, by the row's project or else by the org;
			// which field is used depends on isEASControl.
			setEASProgFilter(event.getRow(), param);
		}else if(StringUtils.equals(fieldKey, "cqprogcon")){
			setCQProgFilter(event.getRow(),param);
		}
	}

	/**
	 * Hooks this plugin as the before-F7 listener of the five picker fields; beforeF7Select
	 * handles each one by its key.
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		BasedataEdit purentryproject = this.getView().getControl("purentryproject");
		purentryproject.addBeforeF7SelectListener(this);
		BasedataEdit contract = this.getView().getControl("contract");
		contract.addBeforeF7SelectListener(this);
		BasedataEdit cqProgF7 = (BasedataEdit)this.getView().getControl("cqprogcon");
		cqProgF7.addBeforeF7SelectListener(this);
		BasedataEdit org =  this.getView().getControl("org");
		org.addBeforeF7SelectListener(this);
		BasedataEdit purproject =  this.getView().getControl("purproject");
		purproject.addBeforeF7SelectListener(this);
	}

	/**
	 * Last step of an org switch: only on Yes are all detail rows deleted, org set to the id
	 * cached as newOrg and the plan name rebuilt; on No the old org and rows stay.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		String fieldKey = messageBoxClosedEvent.getCallBackId();
		if ("switchOrg".equals(fieldKey)
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			this.getModel().deleteEntryData("entryentity");
			this.getModel().setValue("org", this.getPageCache().get("newOrg"));
			createAndSetName();// 切换组织后需要重新获取计划名称
		}
	}

	/**
	 * Only the first change in the change set is examined. An unchanged non-null value returns at
	 * once, while a change to null always goes on to the field handlers.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		IDataModel model = this.getModel();

		ChangeData cd = e.getChangeSet()[0];
		Object newVal = cd.getNewValue();
		Object oldVal = cd.getOldValue();
		if(newVal != null){
			if(newVal.equals(oldVal)){
				return ;
			}
		}
		// Each date field belongs to step 1 to 7, and step 3 holds three dates. A new date must
		// not be before the nearest earlier step that has any value, nor after the nearest later
		// step that has any value; otherwise it is cleared with a tip.
		if (StringUtils.equals(name, "planprojectdate")
				|| StringUtils.equals(name, "drawingdate")
				|| StringUtils.equals(name, "technicaldate")
				|| StringUtils.equals(name, "commercialdate")
				|| StringUtils.equals(name, "inventiondate")
				|| StringUtils.equals(name, "publishdate")
				|| StringUtils.equals(name, "opendate")
				|| StringUtils.equals(name, "decisiondate")
				|| StringUtils.equals(name, "comeindate")) {
			// 功能描述：各个时间校验 各个时间字段需要按照顺序录入 顺序如下面的Map
			// 指定行的时间不能早于此行之前时间填写的数据，不能晚于此行之后时间填写的数据
			// 开标时间需要做特殊判断，只判断到天，开标日期为8月12日，允许进场日期为8月12日
			Integer rowIndex = cd.getRowIndex();
			Map<Integer, String> map = new HashMap<Integer, String>();
			map.put(1, "planprojectdate"); // 计划立项
			map.put(2, "drawingdate"); // 图纸完成
			map.put(3, "technicaldate,commercialdate,inventiondate"); // 技术标完成日期\商务标完成日期\入围日期
			map.put(4, "publishdate"); // 发标日期
			map.put(5, "opendate"); // 开标时间
			map.put(6, "decisiondate"); // 定标日期
			map.put(7, "comeindate"); // 进场日期
			// Clearing a rejected date fires this handler again with a null value, which the now
			// != null test skips, so the check does not loop.
			int i = getMapSeqByString(map, name);
			Date now = (Date) model.getValue(name, rowIndex);
			if (i != 0 && now != null) {
				getLowerDate(map, i, name, now, rowIndex);
				getHigherDate(map, i, name, now, rowIndex);
			}
		} else if(StringUtils.equals( "purentryproject",name)) {
			// Unless UPDATE_PROG is set, a changed or cleared project clears the row's contract
			// plan, which may belong to another project; when it is set, the key is consumed and
			// the plan kept.
			String progConFieldKey = isEASControl()?"contract":"cqprogcon";
			if(null == this.getPageCache().get(UPDATE_PROG)){
				//项目变动或者清空，清空合约规划
				Object progCon = this.getModel().getValue(progConFieldKey, cd.getRowIndex());
				if(progCon != null){
					this.getModel().setValue(progConFieldKey, null, cd.getRowIndex());
				}
			}else{
				this.getPageCache().remove(UPDATE_PROG);
			}
			DynamicObject purProject = (DynamicObject) cd.getNewValue();
			changeProjectDisplayName(purProject,cd.getRowIndex());
		} else if(StringUtils.equals(name,"purproject")){
			// Key set by chengeProjectFullName; the next purproject change is swallowed and the
			// key removed.
			String hasChangePurPrjName = this.getPageCache().get("hasChangePurPrjName");
			if (null != hasChangePurPrjName) {
				this.getPageCache().remove("hasChangePurPrjName");
				return;
			}
			ChangeData[] datas = e.getChangeSet();
			DynamicObject purproject = (DynamicObject) datas[0].getNewValue();
			if(purproject == null)
				return;
			String projectID = purproject.getString("id");
			// Only one full-cycle plan may exist per project: if any saved plan already uses this
			// project with the full-cycle type, the field is cleared with a tip.
			QFilter[] orgFilter = { new QFilter("purproject", "=", Long.valueOf(projectID)),
					new QFilter("enumpurtype", "=", PurPlanConstant.PurType.FULLCYCLE.value()) };
			DynamicObject[] purplanList = BusinessDataServiceHelper.load("rebm_purplan", "id", orgFilter,
					"createtime desc");
			if(purplanList.length > 0) {
				model.setValue("purproject", null);
				this.getView().showTipNotification("当前项目已经存在项目全周期采购计划，不允许新增");
				return;
			}else {
				// 采购项目改变，则对应采购明细中的采购项目改变
				DynamicObjectCollection purPlanEntryArr = model.getEntryEntity("entryentity");
				// Otherwise every detail row takes the header project, then the header shows the
				// project's full path and the plan name is rebuilt.
				for (int i = 0; i < purPlanEntryArr.size(); i++) {
					model.setValue("purentryproject", purproject, i);
				}
			}
			chengeProjectFullName(purproject);
			createAndSetName();
		}else if(StringUtils.equals(name,"enumpurtype")
				|| StringUtils.equals(name,"year")
				|| StringUtils.equals(name,"season")
				|| StringUtils.equals(name,"month")){
			if(StringUtils.equals(name,"enumpurtype")){
				ChangeData[] datas = e.getChangeSet();
				String newValue = (String) datas[0].getNewValue();
				// A null type becomes an empty string; the controls change only when
				// PurPlanConstant.contains accepts the upper-cased code, and full cycle also
				// empties all detail rows.
				newValue = newValue == null ? "" : newValue.toUpperCase();
				if(PurPlanConstant.contains(newValue,PurPlanConstant.PurType.values())){
					changeByPurType(newValue.toLowerCase());
				}
				if(PurPlanConstant.PurType.FULLCYCLE.value().equals(newValue.toLowerCase())){//	全周期项目
					getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();
					getView().updateView("entryentity");
				}
			}
			// Any type or period change reloads unused rows from enclosing-cycle plans (season and
			// month only) and rebuilds the name.
			autoImportLastCyclData("");
			createAndSetName();
		}else if(StringUtils.equals("contract", name)){
			handleAfterEASProConChg(cd);
		}else if(StringUtils.equals("cqprogcon", name)){
			handleAfterCQProConChg(cd);
		}
	}

	/**
	 * 判断时间填写时候的大小
	 */
	public void getLowerDate(Map<Integer, String> map, int i, String name, Date now, Integer rowIndex){
		// Walks steps from i-1 down to 1 and stops at the first step holding any date, taking that
		// step's latest date; if the edited date is earlier, a tip names both fields and the
		// edited date is cleared. E.g. editing publishdate (step 4) with step 3 empty and
		// drawingdate on the 10th: the 5th is rejected and the 12th passes.
		String nameLower = null;
		Date highest = null;
		for (int j = i - 1; j > 0; j--) {
			String value = map.get(j);
			String[] values = value.split(",");
			for (int k = 0; k < values.length; k++) {
				Date now1 = (Date) this.getModel().getValue(values[k],rowIndex);
				if(now1 != null){
					// The open date is cut to midnight on a copy, so a later step set on the same
					// day is not rejected because of the open time, and the model's value is left
					// alone.
					if(StringUtils.equals("opendate",values[k])){  // 清除开标日期时分秒
						now1 = new Date(now1.getTime());
						now1.setHours(0);
						now1.setMinutes(0);
						now1.setSeconds(0);
					}
					if(highest == null || now1.getTime() > highest.getTime() ){
						nameLower = values[k];
						highest = now1;
					}
				}
			}
			if(highest == null){
				continue;
			}else{
				if(now.getTime() < highest.getTime()){
					this.getView().showTipNotification(getAlias(name) +"需晚于" + getAlias(nameLower)  +"。");
					this.getModel().setValue(name, null,rowIndex);
				}
				return ;
			}
		}
	}

	/**
	 * Maps each ordered date field key to its display label for the tips; any other key gives
	 * null.
	 */
	public String getAlias(String name){
		Map<String,String> map = new HashMap<String,String>();
		map.put("planprojectdate", "计划立项日期");//计划立项日期
		map.put("drawingdate", "图纸完成日期");//图纸完成日期
		map.put("technicaldate", "技术标完成日期");//技术标完成日期
		map.put("commercialdate", "商务标完成日期");//商务标完成日期
		map.put("inventiondate", "入围日期");//入围日期
		map.put("publishdate", "发标日期");//发标日期
		map.put("opendate", "开标日期");//开标日期
		map.put("decisiondate", "定标日期");//定标日期
		map.put("comeindate", "进场日期");//进场日期
		return map.get(name);
	}




	/**
	 * 判断时间填写时候的大小
	 */
	public void getHigherDate(Map<Integer, String> map, int i, String name, Date now, Integer rowIndex){
		// Mirror of getLowerDate: walks steps from i+1 up to the map's size, takes the nearest
		// filled step's earliest date, and clears the edited date if it is later.
		String nameHigher = null;
		Date lowest = null;
		for (int j = i + 1; j <= map.size(); j++) {
			String value = map.get(j);
			String[] values = value.split(",");
			for (int k = 0; k < values.length; k++) {
				Date now1 = (Date) this.getModel().getValue(values[k],rowIndex);
				if(now1 != null){
					if(StringUtils.equals("opendate",values[k])){  // 清除开标日期时分秒
						now1 = new Date(now1.getTime());
						now1.setHours(0);
						now1.setMinutes(0);
						now1.setSeconds(0);
					}
					if(lowest == null || now1.getTime() < lowest.getTime() ){
						nameHigher = values[k];
						lowest = now1;
					}
				}
			}
			if(lowest == null){
				continue;
			}else{
				if(now.getTime() > lowest.getTime()){
					this.getView().showTipNotification(getAlias(name) +"需早于" + getAlias(nameHigher)  +"。");
					this.getModel().setValue(name, null,rowIndex);
				}
				return ;
			}
		}
	}
	//获取key的序号
	public int getMapSeqByString(Map<Integer,String> map,String name){
		// Returns the step whose comma-separated keys contain name, e.g. inventiondate gives 3; 0
		// means the field takes no part in the ordering.
		for(Map.Entry<Integer,String> temp : map.entrySet()){
			int num = temp.getKey();
			String value = temp.getValue();
			String[] values = value.split(",");
			for (int i = 0; i < values.length; i++) {
				if(StringUtils.equals(values[i],name)){
					return num;
				}
			}
		}
		return 0;
	}

	/**
	 * 获取所有对应项目的子项目
	 * @return
	 */
	public List<Long> getProjects() {
		// Ids of enabled npbm_purproject records whose org is the header org or any descendant
		// from OrgViewUtils; empty, with a tip, when no org is set.
		List<Long> list = new ArrayList<Long>();
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if(org == null){
			this.getView().showTipNotification("采购组织不能为空。");
			return list;
		}
		Long orgId = org.getLong("id");
		List<Long> lstChildOrgs = OrgViewUtils.getSubOrgIdIncludeGrand("02", Arrays.asList(new Long[] { orgId }),
				true, null);
		//该组织下及其子组织的项目
		QFilter qFilter = new QFilter("org.id", "in", lstChildOrgs);  
		QFilter qFilterEnable = new QFilter("enable", "=",true);
		DynamicObjectCollection projects = QueryServiceHelper.query("npbm_purproject", "id", new QFilter[]{qFilter,qFilterEnable});
		for(DynamicObject obj:projects) {
			list.add(obj.getLong("id"));
		}
		return list;

	}
	/**
	 * 获取所有有关的采购组织
	 * @return
	 */
	public List<Long> getHasPermOrgs() {
		// Orgs on which the current user holds the given permission item for this form's entity;
		// beforeF7Select applies no filter when the result is null.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		List<Long> hasPermOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, this.getView().getEntityId(),
				"47156aff000000ac");
		return hasPermOrgs;
	}

	/**
	 * Intercepts importprogramcontract, save and submit, deleteplan and addplan; cancelling sets
	 * the args' cancel flag so the operation does not run.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();

		if (StringUtils.equals(operateKey, "importprogramcontract")) {
			// A full-cycle plan needs its header project before contract plans or rows can be
			// added, since both are tied to that project.
			if(!checkFullCyclePrj()){
				this.getView().showTipNotification("项目全周期时，请先选择采购项目");
				args.setCancel(true);
				return;
			}
			// The picker opens here and the chosen plans arrive later in closedCallBack under
			// addContract.
			showProgConForm();
		}else if(StringUtils.equals(operateKey, "save") ||
				StringUtils.equals(operateKey, "submit")){
			DynamicObjectCollection purPlanEntryColl = this.getModel().getEntryEntity("entryentity");
			// Returns true when a contract plan is already used by another plan of the same
			// cycle; save and submit are then cancelled with a message.
			if(checkProgConSameCycle(this.getModel().getDataEntity(), purPlanEntryColl)){
				args.setCancel(true);
                   return;
            }
			//保存单据时需要维护，合约规划所在合约规划下的数据的合约规划
			//获取当前单据所有的合约规划，遍历合约规划，修改此合约规划所在合约规划下的状态
			for(DynamicObject purPlanEntry:purPlanEntryColl) {
				// New rows still have id 0, so an id is generated now; entries of other plans may
				// store it as their parent before this bill is saved.
				Long entryId = (Long)purPlanEntry.get("id");
				if (entryId == 0) {
					MainEntityType mainType = (MainEntityType) EntityMetadataCache
							.getDataEntityType("npbm_purplan");
					EntityType entityMainType = mainType.getAllEntities()
							.get("entryentity");
					ORM orm = ORM.create();
					entryId = orm.genLongId(entityMainType);
					purPlanEntry.set("id", entryId);
				}
				DynamicObject contract = (DynamicObject)purPlanEntry.get("contract");
				if(contract == null) 
					continue;
				// Finds other plans holding the same contract plan; each result row is one plan
				// entry, flattened together with its plan's header fields.
				QFilter contractFilter=new QFilter("entryentity.contract","=",contract.get("id"));
				QFilter idFilter = new QFilter("id","!=",this.getModel().getValue("id"));
				DynamicObjectCollection purPlanColl = QueryServiceHelper.query("npbm_purplan", "id,enumpurtype,year,season,month,entryentity.id,entryentity.planstatus", new QFilter[] {contractFilter,idFilter});
				for(DynamicObject purPlan:purPlanColl) {
					
					String enumPurType = (String)purPlan.get("enumpurtype");
					Long entryEntityId = (Long) purPlan.get("entryentity.id");
					// The link direction follows comparePurType: when true, this row takes the new
					// status and the other entry gets this row as parent if it has none; when
					// false, this row takes the other entry as parent if that entry is unused, and
					// the other entry takes the new status. Each touched plan is saved at once,
					// before this bill's own save runs.
					if(changeStatus(purPlan,purPlanEntry)) {
						String  newStatus = getNewStatus(purPlan);
						if(comparePurType(enumPurType)){
							//保存已引用的合约， 其他的为未使用
							purPlanEntry.set("planstatus", newStatus);
							
							//修改父采购计划的采购合约规划维护为此次合约规划编号
							purPlan = BusinessDataServiceHelper.loadSingle(purPlan.get("id"), "npbm_purplan");
							DynamicObjectCollection entryEntityColl = (DynamicObjectCollection) purPlan.get("entryentity");
							for(DynamicObject entryEntity : entryEntityColl) {
								//修改已引用的合约规划数据
								if(entryEntityId.toString().equals(entryEntity.get("id").toString()) && "0".equals(entryEntity.get("parent").toString())) {
									entryEntity.set("parent", entryId);
								}
							}
							SaveServiceHelper.save(new DynamicObject[] { purPlan });
						}else {
							//加载父采购计划
							purPlan = BusinessDataServiceHelper.loadSingle(purPlan.get("id"), "npbm_purplan");
							//状态改为此次采购计划一致
							DynamicObjectCollection entryEntityColl = (DynamicObjectCollection) purPlan.get("entryentity");
							Long parentId = Long.parseLong("0");
							for(DynamicObject entryEntity:entryEntityColl) {
								if(entryEntityId.toString().equals(entryEntity.get("id").toString())) {
										//修改引用数据的状态
										if(PurPlanConstant.PlanStatus.UNUSED.value().equals(entryEntity.get("planstatus").toString())) {
											//未使用的父ID修改为此次合约规划
											parentId = entryEntity.getLong("id");
											purPlanEntry.set("parent", parentId);
										}
										entryEntity.set("planstatus", newStatus);
										SaveServiceHelper.save(new DynamicObject[] { purPlan });
								}
							}
						}
					}
				}
			}
		}else if (StringUtils.equals(operateKey,"deleteplan")){
			EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			// Delete needs at least one selected row and is cancelled outright if any selected row
			// is not unused.
			if (selectRows.length <= 0) {
				args.setCancel(true);
				this.getView().showTipNotification("请选中一行再进行操作。");
				return;
			}
			// Every selected row is checked; only unused rows may be deleted.
			for (int rowNum : selectRows) {
				DynamicObject currentRow = this.getModel().getEntryRowEntity("entryentity", rowNum);
				String planStatus = (String) currentRow.get("planstatus");
				//对已使用的采购明细行限制删除操作
				if (!PurPlanConstant.PlanStatus.UNUSED.toString().toLowerCase().equals(planStatus)) {
					args.setCancel(true);
					this.getView().showTipNotification("该分录已被引用，不允许删除。");
					return;
				}
			}
		}else if (StringUtils.equals(operateKey,"addplan")){
			// Adding a row to a full-cycle plan likewise needs the header project, which
			// afterAddRow copies into the new row.
			if(!checkFullCyclePrj()){
				this.getView().showTipNotification("项目全周期时，请先选择采购项目");
				args.setCancel(true);
			}
		}
	}
	
	/**
	 * True when the result row belongs to another plan and is not the current entry itself; only
	 * such rows are relinked.
	 */
	public boolean changeStatus(DynamicObject purPlan,DynamicObject purPlanEntry) {
		Long entryEntityId = (Long)purPlan.get("entryentity.id");
		Long planId = (Long)purPlan.get("id");
		//对该合约规划所在的合约规划下的合约规划数据及该数据非此次引用数据都要更新状态
		if(!planId.toString().equals(this.getModel().getValue("id").toString())&&
				!entryEntityId.toString().equals(purPlanEntry.get("id").toString())) 
			return true;
		return false;
	}
	
	/**
	 * Decides which side of a contract link is updated: a yearly current plan gives true; a yearly
	 * other plan gives false; a monthly current plan against a seasonal one gives false; every
	 * other pair gives true.
	 */
	public boolean comparePurType(String enumPurType) {
		String currentEnumPurType = (String)this.getModel().getValue("enumpurtype");
		//直接继承原有
		if(PurPlanConstant.PurType.YEAR.value().equals(currentEnumPurType)) {
			return true;
		}
		//保持原引用
		if(PurPlanConstant.PurType.YEAR.value().equals(enumPurType)) {
			return false;
		}
		//保持原引用属性
		if(PurPlanConstant.PurType.MONTH.value().equals(currentEnumPurType)&&
				PurPlanConstant.PurType.SEASON.value().equals(enumPurType)) {
			return false;
		}
		//当前为季度象其他2种合约规划相同
		if(PurPlanConstant.PurType.SEASON.value().equals(currentEnumPurType)&&
				PurPlanConstant.PurType.MONTH.value().equals(enumPurType)) {
			return true;
		}
		//均为月
		return true;
		
	}
	
	/**
	 * A yearly current plan keeps the other entry's status unless it is unused, in which case the
	 * other plan's type is used; a monthly current plan uses its own type; otherwise a yearly
	 * other plan yields the current type and a monthly one yields monthly; any remaining pair
	 * gives an empty string. E.g. current season with other year gives season.
	 */
	public String getNewStatus(DynamicObject purPlan) {
		String currentEnumPurType = (String)this.getModel().getValue("enumpurtype");
		String enumPurType = (String)purPlan.get("enumpurtype");
		String planStatus = (String)purPlan.get("entryentity.planstatus");
		String newStatus = "";
		//年度引用相关数据
		if(PurPlanConstant.PurType.YEAR.value().equalsIgnoreCase(currentEnumPurType)) {
			if(!PurPlanConstant.PlanStatus.UNUSED.toString().equalsIgnoreCase(planStatus)) {
				newStatus = planStatus;
			}else {
				newStatus = enumPurType;
			}
		}else if(PurPlanConstant.PurType.MONTH.value().equalsIgnoreCase(currentEnumPurType)) {
			//当前为月度引用相关数据
			newStatus = currentEnumPurType;
		}else if(PurPlanConstant.PurType.YEAR.value().equalsIgnoreCase(enumPurType)) {
			//如果为年度 则继承当前采购计划
			newStatus = currentEnumPurType;
		}else if(PurPlanConstant.PurType.MONTH.value().equalsIgnoreCase(enumPurType)) {
			//如果为月度 则继承月度
			newStatus = enumPurType;
		}
		return newStatus;	
	}

	/**
	 * 获取当前项目对应所有合约编号
	 *
	 * @return
	 */
	public Set<Object> getThisProjectContractNumbers() {
		Set<Object> contractIds = new HashSet<>();
		boolean isFromDB = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!isFromDB) {
			return contractIds;
		}
        return contractIds;
	}

	/**
	 * 获取当前采购计划对应合约编号
	 *
	 * @return
	 */
	public Set<Object> getExistProgContractNumber(boolean easControl) {
		// Ids of contract plans already on this bill's rows, read from contract or cqprogcon
		// according to easControl; rows without a plan are skipped.
		String progConFieldKey = easControl?"contract":"cqprogcon";
		Set<Object> programmingIds = this.getModel().getEntryEntity("entryentity").stream()
				.map(purDetail -> (DynamicObject) purDetail.getDynamicObject(progConFieldKey)).filter(Objects::nonNull)
				.map(pc -> pc.get("id")).collect(Collectors.toSet());
		return programmingIds;
	}

	/**
	 * 获取同一采购周期下其他采购计划已引用的合约规划
	 *
	 * @return
	 */
	public Set<Object> getExistOtherProgContractNumber(boolean easControl) {
		// Ids of contract plans used by other saved plans of the same cycle type. The current
		// bill, and any plan sharing its nonzero base version, are excluded so that versions of
		// one plan do not block each other.
		String progConFieldKey = easControl?"entryentity.contract":"entryentity.cqprogcon";
		//只能在同种采购周期内合约规划互斥，不同采购周期采购计划合约规划可重叠
		String enumpurtype = (String)getModel().getValue("enumpurtype");
		QFilter purTypeFilter = new QFilter("enumpurtype", "=", enumpurtype);
		//排除当前单据
		QFilter purPlanIdFilter = new QFilter("id", "!=", getModel().getValue("id"));
		//排除同一基础版本的采购计划
		Object baseVerId = getModel().getValue("baseversionid");
		if(null != baseVerId && Long.parseLong(baseVerId.toString()) != 0){
			purPlanIdFilter.and(new QFilter("baseversionid", "!=", baseVerId));
		}
		
		DynamicObjectCollection purPlanColl = QueryServiceHelper.query("npbm_purplan",
				String.join(",", "id", progConFieldKey), new QFilter[] { purTypeFilter ,purPlanIdFilter});
		Set<Object> programmingIds = new HashSet<Object>();
		for(DynamicObject purPlan :purPlanColl){
			programmingIds.add(purPlan.get(progConFieldKey));
		}
		return programmingIds;
		
	}

	/**
	 * Handles three returns: addContract adds the chosen plans, rebm_purplan_entry_upload imports
	 * the uploaded workbook, and switchOrg caches the picked org and asks for confirmation before
	 * any rows are lost.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if ("addContract".equals(actionId) && returnData != null) {
			handleProgContractData(returnData);
		}
		if ("rebm_purplan_entry_upload".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
			// The upload form returns a map with fileUrl and fileName; the name's suffix later
			// picks the workbook format.
			Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
			String fileUrl = (String) map.get("fileUrl");
			String fileName = (String) map.get("fileName");
			if(StringUtils.isNotEmpty(fileUrl)) {
				loadXLSXFile(fileName,fileUrl);
			}
		}
		if ("switchOrg".equals(actionId) && closedCallBackEvent.getReturnData() != null) {

			ListSelectedRowCollection resultList = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (!CollectionUtils.isEmpty(resultList)) {
				ListSelectedRow listSelectedRow = resultList.get(0);
				getPageCache().put("newOrg", listSelectedRow.getPrimaryKeyValue().toString());
			}
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("switchOrg", this);
			this.getView().showConfirm(
					"切换组织后，计划明细行将被清除，无法恢复，是否确认切换？",
					MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);

		}

	}
	
	/**
	 * Loads the picked rows from the picker entity of the active source, drops those already on
	 * the bill by id, and appends one row per remaining plan; an empty pick or nothing new returns
	 * without change.
	 */
	public void handleProgContractData(Object returnData) {
		ListSelectedRowCollection rds = (ListSelectedRowCollection) returnData;
		if (rds.isEmpty()) {
            return;
        }
        boolean easControl = isEASControl();
		String progConFormId = "rebm_programingcontractf7";
		if(!easControl){
			progConFormId = "recos_conplan_tree_f7";
		}
		DynamicObject[] pcs = BusinessDataServiceHelper.load(rds.getPrimaryKeyValues(),
				EntityMetadataCache.getDataEntityType(progConFormId));
		Set<String> existPcids = getExistProgramContractId(easControl);
		List<DynamicObject> insertPcs = Arrays.stream(pcs)
				.filter(pc -> !existPcids.contains(pc.getPkValue().toString())).collect(Collectors.toList());
		if (insertPcs.size() == 0) {
            return;
        }
        if (easControl) {
            handlePropertyByEASProCon(insertPcs);
        }else{
            handlePropertyByCQProCon(insertPcs);
        }
		//采购明细是全周期，合约规划选了后采购条目上的采购项目也固定
		setEntryPrjEnable();
	}
	/**
	 * Same ids as getExistProgContractNumber but as strings, matching the string keys compared in
	 * handleProgContractData.
	 */
	public Set<String> getExistProgramContractId(boolean easControl) {
		String progConFieldKey = easControl?"contract":"cqprogcon";
		DynamicObjectCollection purDetails = this.getModel().getEntryEntity("entryentity");
		if (purDetails == null) {
			return new HashSet<>();
		}

		return purDetails.stream().map(purDetail -> (DynamicObject) purDetail.getDynamicObject(progConFieldKey))
				.filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Object::toString)
				.collect(Collectors.toSet());
	}
	
	/**
	 * Each plan's billid points to an rebm_easprogramming record; these are loaded in one call and
	 * mapped by id, and a record's project is matched to a purchase project through eascurproject.
	 * New rows get a generated id, the plan's name, link and controlamount, and status unused; the
	 * row project stays empty when no match is found.
	 */
	@SuppressWarnings("unchecked")
	protected void handlePropertyByEASProCon(List<DynamicObject> insertPcs) {
		List<Long> billidList = insertPcs.stream().map(item -> item.getLong("billid")).collect(Collectors.toList());
		MainEntityType easMainType = EntityMetadataCache.getDataEntityType("rebm_easprogramming");
		DynamicObject[] easProjectArr = BusinessDataServiceHelper.load(billidList.toArray(new Object[0]),easMainType);
		Map<Long, DynamicObject> easProjectMap = Stream.of(easProjectArr)
				.collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
		DynamicObjectCollection entryentityList = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		insertPcs.forEach(pc -> {
			DynamicObject newEntry = entryentityList.addNew();
			long entryId = ORM.create().genLongId(newEntry.getDataEntityType());
			newEntry.set("id", entryId);
			DynamicObject programming = easProjectMap.get(pc.getLong("billid"));
			if (null != programming) {
				DynamicObject project = programming.getDynamicObject("project");
				if (project != null) {
					DynamicObject purPro = BusinessDataServiceHelper.loadSingle("npbm_purproject", "id",
							new QFilter[] { new QFilter("eascurproject", "=", project.getPkValue()) });
					if (purPro != null) {
						newEntry.set("purentryproject", purPro);
					}
				}
			}
			newEntry.set("planname", pc.getLocaleString("name"));
			newEntry.set("contract", pc);
			newEntry.set("prucontrolamount", pc.getBigDecimal("controlamount"));
			newEntry.set("planstatus", PurPlanConstant.PlanStatus.UNUSED.value());
		});
		getView().updateView();
	}
	/**
	 * Same row building as the EAS path, but the project comes from the plan's group through its
	 * purprojectid and the amount from ctrlamt; only the entry grid is refreshed.
	 */
	protected void handlePropertyByCQProCon(List<DynamicObject> insertPcs) {
		DynamicObjectCollection entryentityList = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		insertPcs.forEach(pc -> {
			DynamicObject newEntry = entryentityList.addNew();
			long entryId = ORM.create().genLongId(newEntry.getDataEntityType());
			newEntry.set("id", entryId);
			DynamicObject project = pc.getDynamicObject("group");
			if (null != project) {
				Object purProjectId = project.get("purprojectid");
				if(null != purProjectId){
					DynamicObject purPro = BusinessDataServiceHelper.loadSingle("npbm_purproject", "id, name, number",
							new QFilter[] { new QFilter("id", "=", purProjectId) });
					if (purPro != null) { 
						newEntry.set("purentryproject", purPro);
					}
				}
			}
			newEntry.set("planname", pc.getLocaleString("name"));
			newEntry.set("cqprogcon", pc);
			newEntry.set("prucontrolamount", pc.getBigDecimal("ctrlamt"));
			newEntry.set("planstatus", PurPlanConstant.PlanStatus.UNUSED.value());
		});
		getView().updateView("entryentity");
	}
	
	/**
	 * 修改采购 类型 字段的输出格式
	 *
	 * @param purType
	 */
	public void changeByPurType(String purType) {
		// Applies a newly chosen cycle type: resets to the non-full-cycle layout, then shows the
		// type's period fields and fills a default from today's month, 1-based because
		// Calendar.MONTH starts at 0. Full cycle clears the header project so it must be picked
		// again, and locks row projects.
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		ComboEdit year = (ComboEdit) view.getControl("year");
		ComboEdit season = (ComboEdit) view.getControl("season");
		ComboEdit month = (ComboEdit) view.getControl("month");
		BasedataEdit purporject = (BasedataEdit) view.getControl("purproject");

		purporject.setMustInput(false);
		view.setVisible(false, "purproject");
		int purPlanEntrySize = model.getEntryEntity("entryentity").size();
		changeEntryPurPorject(view, true, purPlanEntrySize);
		Calendar cal = Calendar.getInstance();
		int monthVal = cal.get(Calendar.MONTH) + 1;
		if (StringUtils.equals(purType, PurPlanConstant.PurType.YEAR.value())) {
			year.setMustInput(true);
			season.setMustInput(false);
			month.setMustInput(false);
			view.setVisible(true, "year");
			view.setVisible(false, "season", "month");
		} else if (StringUtils.equals(purType, PurPlanConstant.PurType.SEASON.value())) {
			year.setMustInput(true);
			season.setMustInput(true);
			month.setMustInput(false);
			// The season default is derived by the plan service from the current month number
			// passed as a string.
			model.setValue("season",
					purPlanService.getSeasonByMonth(String.valueOf(monthVal)));
			view.setVisible(true, "year", "season");
			view.setVisible(false, "month");
		} else if (StringUtils.equals(purType, PurPlanConstant.PurType.MONTH.value())) {
			year.setMustInput(true);
			season.setMustInput(false);
			month.setMustInput(true);
			model.setValue("month", monthVal);
			view.setVisible(true, "year", "month");
			view.setVisible(false, "season");
		} else if (StringUtils.equals(purType, PurPlanConstant.PurType.FULLCYCLE.value())) {
			year.setMustInput(true);
			season.setMustInput(false);
			month.setMustInput(true);
			purporject.setMustInput(true);
			model.setValue("purproject",null);
			view.setVisible(true, "purproject");
			view.setVisible(false, "year", "month", "season");
			changeEntryPurPorject(view, false,purPlanEntrySize);
			view.setEnable(false, 0, "purentryproject");
		}
	}

	/**
	 * 设置采购明细可编辑的属性，主要作用于采购明细中的采购项目
	 *
	 * @param enable 是否可编辑
	 */
	public void changeEntryPurPorject(IFormView view,boolean enable) {
		// Applies to every current row.
		int length = this.getModel().getEntryEntity("entryentity").size();
		changeEntryPurPorject(view, enable, length);
	}

	/**
	 * 设置指定长度采购明细可编辑的属性，主要作用于采购条目中的采购项目
	 *
	 * @param enable 是否可编辑
	 * @param length 采购条目长度
	 */
	public void changeEntryPurPorject(IFormView view,boolean enable, int length) {
		// Sets the purentryproject cell of rows 0 to length-1; callers pass the size read before
		// any row change.
		for (int i = 0; i < length; i++) {
			view.setEnable(enable, i, "purentryproject");
		}
	}

	/**
	 * 设置年、季、月默认值
	 */
	public void setDefaultValue() {
		// Fills the year combo with 21 items from year-10 to year+10 and the month combo with 1 to
		// 12, then on a new bill fills any empty year, month and season from today. The centre
		// year is the bill's own year when it comes from a source bill or is not new, so a saved
		// year stays inside the list.
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		Object sourceBillId = getView().getFormShowParameter().getCustomParam("sourcebillid");
		//1.生成下推采购计划或者复制；2.修改数据后在复制下推界面中打开，均需使用当前单据年度
		if(null != sourceBillId
                || !OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) { 
            String yearStr = this.getModel().getDataEntity().getString("year");
			year = StringUtils.isEmpty(yearStr) ? year : Integer.parseInt(yearStr);
        }
		ComboEdit yearCombo = (ComboEdit) view.getControl("year");
		ComboEdit monthCombo = (ComboEdit) view.getControl("month");
		List<ComboItem> items = getComboItemsByIntMessage(year - 10, year + 10, "年");
		yearCombo.setComboItems(items);
		items = getComboItemsByIntMessage(1, 12, "月");
		monthCombo.setComboItems(items);
		// Only empty fields get defaults, so values set by a copy or push-down are kept.
		if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
			if (this.getModel().getDataEntity().getString("year") == null) {
				model.setValue("year", year);
				view.updateView("year");
			}
			if (this.getModel().getDataEntity().getString("month") == null) {
				model.setValue("month", month);
				view.updateView("month");
			}
			if (this.getModel().getDataEntity().getString("season") == null) {
				model.setValue("season",
						purPlanService.getSeasonByMonth(String.valueOf(month)));
				view.updateView("season");
			}
		}
	}

	/**
	 * Inclusive range; the caption is number+format and the value the bare number, e.g. 5 with 月
	 * gives caption 5月 and value 5.
	 */
	public List<ComboItem> getComboItemsByIntMessage(int start, int end, String format) {
		List<ComboItem> items = new ArrayList<ComboItem>();
		ComboItem item = null;
		for (int i = start; i <= end; i++) {
			item = new ComboItem(new LocaleString(i + format), i + "");
			items.add(item);
		}
		return items;
	}

	// 全周期时，新增行的采购项目取表头采购项目且不可编辑
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Every row in the event is handled, so adding several rows at once is covered as well.
		super.afterAddRow(e);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		RowDataEntity[] rowData = e.getRowDataEntities();
		DynamicObject purproject = (DynamicObject) model.getValue("purproject");
		String type = (String) this.getModel().getValue("enumpurtype");
		if (StringUtils.equals(type, PurPlanConstant.PurType.FULLCYCLE.value())) {
			for (RowDataEntity rowEntity : rowData) {
				int rowIndex = rowEntity.getRowIndex();
				model.setValue("purentryproject", purproject, rowIndex);
				view.setEnable(false, rowIndex, "purentryproject");
			}
		}
	}
	


	/***** 导出功能 *****/

	public void exportEntry(){
		// Writes the detail rows to an xlsx through ListExporter, then reopens the temp file with
		// POI to hide column 0 and set each data row's height to 400, saves the result as a new
		// temp file and starts the download. Caption and data JSON are also put in the app cache
		// under a random id. Any failure is shown as an error notification.
		IFormView view = this.getView();
		String exportId = UUID.randomUUID().toString();
		Map<String, Object> exportParameters = new HashMap<>();
		String ListFieldCaptions = getListFieldCaptions();
		String Data = getDataString();
		exportParameters.put("ListFieldCaptions", ListFieldCaptions);
		exportParameters.put("Data", Data);
		exportParameters.put("releaseLock", 1);

		String appId = view.getFormShowParameter().getServiceAppId();
		AppCache.get(appId).put(exportId, exportParameters);
		LocalDate.now();
		try{
			Object name = this.getModel().getValue("name");
			String fileName = name+ "分录明细.xlsx";
			ListExporter exporter = new ListExporter(fileName, getListFieldCaptionsObj());
			exporter.write(getDataList());
			String path = exporter.flush(fileName,10000);

			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			InputStream inputStream = cache.getInputStream(path);
			Workbook workbook = new XSSFWorkbook(inputStream);
			Sheet sheet = workbook.getSheetAt(0);
			// Column 0 holds each row's index in the entry; it stays in the file so loadXLSXFile
			// can match rows back on import.
			sheet.setColumnHidden(0, true);
			Row row = null;
			for(int i = 1;i <= sheet.getLastRowNum(); i ++ ){
				row = sheet.getRow(i);
				row.setHeight((short) 400);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			workbook.close();
			inputStream.close();
			byte[] bookByteAry = out.toByteArray();
			inputStream = new ByteArrayInputStream(bookByteAry);
			String newUrl = cache.saveAsFullUrl(fileName, inputStream, 60000);
			view.download(newUrl);
			view.sendFormAction(view);
		}catch (Exception e){
			view.showErrorNotification(e.toString());
		}
	}
	/**
	 * JSON text of the caption list.
	 */
	public String getListFieldCaptions(){
		return getListFieldCaptionsObj().toString();
	}

	/**
	 * These 20 columns, parseRowData's cell order and loadXLSXFile's header list must stay in the
	 * same order; import rejects a file whose header differs.
	 */
	private JSONArray getListFieldCaptionsObj() {
	    JSONArray captions = new JSONArray();
		captions.add( getFieldItem("id","id"));
		captions.add( getFieldItem("planstatus","状态"));
		captions.add( getFieldItem("purentryproject","采购项目"));
		captions.add( getFieldItem("planname","采购名称"));
		captions.add( getFieldItem("contract","合约规划名称"));
		captions.add( getFieldItem("prucontrolamount","采购控制金额"));
		captions.add( getFieldItem("bidmode","拟采购方式"));
		captions.add( getFieldItem("purtype","采购类型"));
		captions.add( getFieldItem("planprojectdate","计划立项日期"));
		captions.add( getFieldItem("drawingdate","图纸完成日期"));
		captions.add( getFieldItem("technicaldate","技术标完成日期"));
		captions.add( getFieldItem("commercialdate","商务标完成日期"));
		captions.add( getFieldItem("inventiondate","入围邀请日期"));
		captions.add( getFieldItem("answerdate","答疑完成日期"));
		captions.add( getFieldItem("publishdate","发标日期"));
		captions.add( getFieldItem("opendate","开标时间"));
		captions.add( getFieldItem("evalbiddingdate","评标完成日期"));
		captions.add( getFieldItem("bustalkdate","商务谈判完成日期"));
		captions.add( getFieldItem("decisiondate","定标日期"));
		captions.add( getFieldItem("comeindate","进场日期"));
		return captions;
	}

	/**
	 * JSON form of the rows, built with the same parseRowData as the exporter's list.
	 */
	public String getDataString(){
		DynamicObject billEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = billEntity
				.getDynamicObjectCollection("entryentity");

		JSONArray data = new JSONArray();

		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			JSONArray row = new JSONArray();
			parseRowData(entry,row,i);
			data.add(row);
		}
		return data.toString();
	}

	/**
	 * Row lists handed to ListExporter, one per entry row in entry order.
	 */
	private List<List<Object>> getDataList() {
		DynamicObject billEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = billEntity
				.getDynamicObjectCollection("entryentity");

		List<List<Object>> data = new ArrayList<>();

		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			List<Object> row = new ArrayList<>();
			parseRowData(entry,row,i);
			data.add(row);
		}
		return data;
	}

	/**
	 * The first cell is the row's index in the entry. Referenced fields give their name, the
	 * amount two decimals, and dates yyyy/MM/dd except opendate, which keeps its time; unset
	 * values become empty strings.
	 */
	private void parseRowData(DynamicObject entry, List row, int i){
		row.add(i);
		String planstatus = getObjectString(entry, "planstatus");
		row.add(getPlanstatusStr(planstatus));
		row.add(getDynamicObjectName(entry,"purentryproject"));
		row.add(getObjectString(entry,"planname"));
		row.add(getDynamicObjectName(entry,"contract"));
		row.add(getObjectDecimalString(entry,"prucontrolamount"));
		row.add(getDynamicObjectName(entry,"bidmode"));
		row.add(getDynamicObjectName(entry,"purtype"));
		row.add(formatDate(entry,"planprojectdate"));
		row.add(formatDate(entry,"drawingdate"));
		row.add(formatDate(entry,"technicaldate"));
		row.add(formatDate(entry,"commercialdate"));
		row.add(formatDate(entry,"inventiondate"));
		row.add(formatDate(entry,"answerdate"));
		row.add(formatDate(entry,"publishdate"));
		row.add(formatDateTime(entry,"opendate"));
		row.add(formatDate(entry,"evalbiddingdate"));
		row.add(formatDate(entry,"bustalkdate"));
		row.add(formatDate(entry,"decisiondate"));
		row.add(formatDate(entry,"comeindate"));
	}

	/**
	 * Caption entry with extend values 1, 0 and default.
	 */
	private KeyValue getFieldItem(String key,String value){
		return getFieldItem(1,0,key,value);
	}

	/**
	 * Status codes are shown as labels and unknown codes pass through; an unset status reaches
	 * here from parseRowData as an empty string.
	 */
	private String getPlanstatusStr(String s){
		String str = "";
		switch (s){
			case "unused":str = "未使用";break;
			case "project":str = "立项引用";break;
			case "season":str = "季度引用";break;
			case "month":str = "月度引用";break;
			default:str = s;
		}
		return str;
	}

	private KeyValue getFieldItem(int h,int  w,String key,String value){
		Object[] extend = new Object[]{h,w,"default"};
		KeyValue map = new KeyValue(key,value,extend);
		return map;
	}

	/**
	 * Empty string when the field is unset, otherwise the referenced object's name as text.
	 */
	private String getDynamicObjectName(DynamicObject entry, String field){
		String target = "";
		if(entry.get(field) != null){
			target = entry.getDynamicObject(field).get("name").toString();
		}
		return target;
	}

	/**
	 * Rounds half up to two places, e.g. 1234.565 becomes 1234.57; an unset field gives an empty
	 * string.
	 */
	public String getObjectDecimalString(DynamicObject entry,String field){
		String target = "";
		if (entry.get(field) != null) {
			target = entry.getBigDecimal(field).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		}
		return target;
	}

	private String getObjectString(DynamicObject entry,String field){
		String target = "";
		if (entry.get(field) != null) {
			target = entry.get(field).toString();
		}
		return target;
	}

	/**
	 * yyyy/MM/dd text, or empty when the date is unset.
	 */
	public String formatDate(DynamicObject entry,String field){
		String target = "";
		if (entry.getDate(field) != null) {
			target = dateFormat.format(entry.getDate(field));
		}
		return target;
	}

	/**
	 * Date-time text, or empty when unset.
	 */
	public String formatDateTime(DynamicObject entry,String field){
		String target = "";
		if (entry.getDate(field) != null) {
			target = dateTimeFormat.format(entry.getDate(field));
		}
		return target;
	}

	/**
	 * exportlist_expt runs the entry export; uploadentry opens the upload form modally as a new
	 * form, whose close returns the file to closedCallBack under the same id.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if( StringUtils.equals("exportlist_expt",e.getOperateKey())){
			exportEntry();
		}else if(StringUtils.equals("uploadentry",e.getOperateKey())){
			Map<String,Object> map = new HashMap<>();
			map.put("formId","rebm_purplan_entry_upload");
			FormShowParameter para = (FormShowParameter)FormShowParameter.createFormShowParameter(map);
			OpenStyle openStyle = para.getOpenStyle();
			openStyle.setShowType(ShowType.Modal);
			para.setStatus(OperationStatus.ADDNEW);
			CloseCallBack callBack = new CloseCallBack(this,"rebm_purplan_entry_upload");
			para.setCloseCallBack(callBack);
			this.getView().showForm(para);
		}
	}

	/**
	 * Only the first sheet is read. The header must match the 20 export captions exactly, and
	 * every data row is checked with checkRowData before any row is written, so one bad row stops
	 * the whole import with nothing changed. Names ending in xlsx are read as XSSF and others as
	 * HSSF; an unreadable or missing file shows a tip.
	 */
	private void loadXLSXFile(String fileName, String url) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		InputStream inputStream = cache.getInputStream(url);
		Workbook workbook = null;
		InputStream input = inputStream;
		if(input!=null) {
			if(fileName.endsWith("xlsx")) {
				try {
					workbook = new XSSFWorkbook(input);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				try {
					workbook = new HSSFWorkbook(input);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(workbook == null){
			this.getView().showTipNotification("导入文件内容为空");
			return;
		}

		DynamicObject billEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryEntity = billEntity
				.getDynamicObjectCollection("entryentity");
		DynamicObject purProject = (DynamicObject) this.getModel().getValue("purproject");
		String type = (String) this.getModel().getValue("enumpurtype");

		for (int numSheet = 0; numSheet < 1; numSheet++) {
			Sheet sheet = workbook.getSheetAt(numSheet);
			if (sheet == null) {
				continue;
			}
			// Fewer than two rows means the sheet holds no data rows.
			if (sheet.getLastRowNum() < 1) {
				this.getView().showTipNotification("请使用正确的模板,请在采购明细导出模板！！！");
				return;
			}
			String[] headList = {"id", "状态","采购项目", "采购名称","合约规划名称","采购控制金额", "拟采购方式", "采购类型","计划立项日期", "图纸完成日期", "技术标完成日期","商务标完成日期", "入围邀请日期","答疑完成日期", "发标日期","开标时间","评标完成日期", "商务谈判完成日期","定标日期","进场日期"};
			Row headRow = sheet.getRow(0);
			// getLastCellNum is one past the last cell index, so a 20-column header gives 20.
			if(headList.length != headRow.getLastCellNum()){
				this.getView().showTipNotification("导入数据模板错误,请在采购明细导出模板！！！");
				return;
			}
			for(int i = 0; i < headList.length; i ++){
				if(!headList[i].equals(headRow.getCell(i).getStringCellValue())){
					this.getView().showTipNotification("导入数据模板错误,请在采购明细导出模板！！！");
					return;
				}
			}
			Row row = null;
			for (int rowNum = 1; rowNum <= sheet.getLastRowNum(); rowNum++) {
				row = sheet.getRow(rowNum);
				if (null == row) {
					// rowNum counts from the header at 0, so it equals the data-row number shown
					// in the tip.
					this.getView().showTipNotification("导入数据模板错误，第" + rowNum + "行为空白行");
					return ;
				}else{
					boolean checked = checkRowData(row,type,purProject,headList);
					if(!checked)
						return;
				}
			}

			int baseEntrySize = 0;

			int entryRowIndex = 0;

			// 第一列为分录行号，有值则覆盖对应行，否则新增行
			String index;
			Set<String> indexSet = new HashSet<>();
			for (int rowNum = 1; rowNum <= sheet.getLastRowNum(); rowNum++) {
				row = sheet.getRow(rowNum);

				// Column 0 is the exported row index: a new index overwrites that row, an index
				// past the end or a repeat appends a row, and a blank cell appends. E.g. with 3
				// rows, indexes 0, 0, 5 overwrite row 0, append row 3, then append row 4.
				index = row.getCell(0) == null ? "" : row.getCell(0).getStringCellValue();
				 entryRowIndex = baseEntrySize - 1;
				if (StringUtils.isNotEmpty(index) && !indexSet.contains(index)) {
					entryRowIndex = Integer.parseInt(index);
					if (entryRowIndex >= entryEntity.size()) {
						this.getModel().createNewEntryRow("entryentity");
						// The collection is read again after each new row so its size counts that
						// row.
						entryEntity = billEntity.getDynamicObjectCollection("entryentity");
						entryRowIndex = entryEntity.size() - 1;
					}
					indexSet.add(index);
				} else {
					this.getModel().createNewEntryRow("entryentity");
					entryEntity = billEntity.getDynamicObjectCollection("entryentity");
					entryRowIndex = entryEntity.size() - 1;
				}
				parseEntryRow(row,type,purProject,entryRowIndex);
			}
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes one sheet row into entry row rowIndex by fixed columns: 2 project, 3 name, 4 contract
	 * plan skipped, 5 amount, 6 bid mode, 7 purchase type, 8 to 19 dates in caption order. Name
	 * lookups take the newest match by createtime; checkRowData has already required a match for
	 * each name it checks.
	 */
	public void parseEntryRow(Row row,String type,DynamicObject purProject,int rowIndex){
		int index = 2;
		IDataModel model = this.getModel();

		String projectName = getCellStringValue(row, index);
		QFilter[] projectFilter = { new QFilter("name", "=", projectName) };
		DynamicObject[] purplanList = BusinessDataServiceHelper.load("npbm_purproject", "id,name,number", projectFilter,
				"createtime desc");
		// Full-cycle plans always take the header project, whatever the cell says; the lookup
		// result is indexed only in the other case.
		model.setValue("purentryproject", StringUtils.equals(type, PurPlanConstant.PurType.FULLCYCLE.value()) ? purProject : purplanList[0], rowIndex);
		index++;

		String planname = getCellStringValue(row, index);

		model.setValue("planname", planname, rowIndex);
		index++;

		index++;
		Cell amountCell = row.getCell(index);
		// A numeric amount cell is read as its number, e.g. 1500.5 gives 1500.5; other cells go
		// through getCellString, and text that does not parse yields null from parseBigDecimal.
		String prucontrolamount = amountCell != null && amountCell.getCellType() == CellType.NUMERIC
				? BigDecimal.valueOf(amountCell.getNumericCellValue()).toPlainString() : getCellString(row, index);
		if(!StringUtils.isEmpty(prucontrolamount))
			model.setValue("prucontrolamount", parseBigDecimal(prucontrolamount), rowIndex);
		index++;

		String bidmode = getCellStringValue(row, index);
		QFilter[] bidmodeFilter = { new QFilter("name", "=", bidmode) };
		DynamicObject[] bidmodeList = BusinessDataServiceHelper.load("npbm_bidmode", "id,name,number", bidmodeFilter,
				"createtime desc");
		model.setValue("bidmode", bidmodeList[0], rowIndex);
		index++;

		String purtype = getCellStringValue(row, index);
		QFilter[] purtypeFilter = { new QFilter("name", "=", purtype) };
		DynamicObject[] purtypeList = BusinessDataServiceHelper.load("npbm_purtype", "id,name,number", purtypeFilter,
				"createtime desc");
		model.setValue("purtype", purtypeList[0], rowIndex);
		index++;

		// Each date write fires propertyChanged, so the ordering check runs against the dates
		// already present in the row as they are written.
		Date planprojectdate = getCellDate(row, index);
		model.setValue("planprojectdate", planprojectdate, rowIndex);
		index++;

		model.setValue("drawingdate", getCellDate(row, index), rowIndex);
		index++;

		model.setValue("technicaldate", getCellDate(row, index), rowIndex);
		index++;

		model.setValue("commercialdate", getCellDate(row, index), rowIndex);
		index++;

		model.setValue("inventiondate", getCellDate(row, index), rowIndex);
		index++;

		model.setValue("answerdate", getCellDate(row, index), rowIndex);
		index++;

		model.setValue("publishdate",getCellDate(row,index),rowIndex);
		index++;

		model.setValue("opendate", getCellDate(row, index), rowIndex);
		index++;

		model.setValue("evalbiddingdate", getCellDate(row, index), rowIndex);
		index++;

		model.setValue("bustalkdate", getCellDate(row, index), rowIndex);
		index++;

		model.setValue("decisiondate", getCellDate(row, index), rowIndex);
		index++;

		model.setValue("comeindate", getCellDate(row, index), rowIndex);
	}

	/**
	 * Numeric cells are read as Excel dates, text cells are parsed, and any other type is turned
	 * into a text cell in place and parsed. A non-empty value that does not parse shows a tip only
	 * when cellName is given; every failure returns null.
	 */
	public Date getCellDate(Row row, int index,String cellName){
		Date date = null;
		Cell cell = row.getCell(index);
		if(cell == null)
			return date;
		if(cell.getCellType() == CellType.NUMERIC){
			date = cell.getDateCellValue();
		}else if(cell.getCellType() == CellType.STRING){
			date = parseDate(cell.getStringCellValue());
		}else{
			cell = parseStringCell(cell);
			String value = cell.getStringCellValue();
			date = parseDate(value);
			if(!StringUtils.isEmpty(value) && date == null && !StringUtils.isEmpty(cellName))
				this.getView().showTipNotification(cellName + "格式错误");
		}
		return date;
	}
	/**
	 * Passes no cell name, so a bad value yields null without a tip.
	 */
	public Date getCellDate(Row row, int index){
		return getCellDate(row,index,null);
	}

	/**
	 * Numeric cells are treated as dates and formatted yyyy/MM/dd, other non-text cells are turned
	 * into text in place, and an absent cell gives an empty string.
	 */
	public String getCellString(Row row, int index){
		String value = "";
		Cell cell = row.getCell(index);
		if(cell != null){
			if(cell.getCellType() == CellType.NUMERIC){
				value = dateFormat.format(cell.getDateCellValue());
			}else if(cell.getCellType() != CellType.STRING){
				cell = parseStringCell(cell);
				value = cell.getStringCellValue();
			}else{
				value = cell.getStringCellValue();
			}
		}
		return value;
	}

	/**
	 * Reads the cell as text without any conversion; an absent cell gives an empty string.
	 */
	public String getCellStringValue(Row row, int index){
		String value = "";
		Cell cell = row.getCell(index);
		if(cell != null){
			value = cell.getStringCellValue();
		}
		return value;
	}


	/**
	 * Checks one row at the same column positions as parseEntryRow and stops at the first problem
	 * with a tip, returning false.
	 */
	public boolean checkRowData(Row row,String type,DynamicObject purProject,String[] headList){
		int index = 2;
		String projectName = getCellStringValue(row,index);
		// Plans other than full cycle need a project name that exists; full-cycle plans need it to
		// equal the header project's name. An empty name fails in either case.
		if (StringUtils.isEmpty(projectName) || !StringUtils.equals(type, PurPlanConstant.PurType.FULLCYCLE.value())) {
			if (StringUtils.isEmpty(projectName)) {
				this.getView().showTipNotification("采购项目应为必填项");
				return false;
			}
			QFilter[] orgFilter = { new QFilter("name", "=", projectName) };
			DynamicObject[] purplanList = BusinessDataServiceHelper.load("npbm_purproject", "id,name,number", orgFilter,
					"createtime desc");
			if (purplanList.length == 0) {
				this.getView().showTipNotification("采购项目不存在");
				return false;
			}

		}else{
			if(!StringUtils.equals(purProject.getString("name"),projectName)){
				this.getView().showTipNotification("请保持项目名称一致");
				return false;
			}
		}
		index++;
		String planname = getCellStringValue(row,index);
		if (StringUtils.isEmpty(planname)) {
			this.getView().showTipNotification("采购名称应为必填项");
			return false;
		}
		index++;
		index++;
		Cell amountCell = row.getCell(index);
		String prucontrolamount = "";
		// Only text amount cells are checked here; numeric cells are taken as numbers in
		// parseEntryRow.
		if(amountCell != null && amountCell.getCellType() == CellType.STRING){
			prucontrolamount = amountCell.getStringCellValue();
		}
		if (StringUtils.isNotEmpty(prucontrolamount)) {
			try {
				BigDecimal decimal = new BigDecimal(prucontrolamount);
			}catch (Exception e){
				this.getView().showTipNotification("采购控制金额格式错误");
				return false;
			}
		}
		index++;
		String bidmode = getCellStringValue(row,index);
		if (StringUtils.isEmpty(bidmode)) {
			this.getView().showTipNotification("拟采购方式应为必填项");
			return false;
		}
		QFilter[] orgFilter = { new QFilter("name", "=", bidmode) };
		DynamicObject[] bidmodeList = BusinessDataServiceHelper.load("npbm_bidmode", "id,name,number", orgFilter,
				"createtime desc");
		if(bidmodeList.length == 0){
			this.getView().showTipNotification("拟采购方式不存在");
			return false;

		}
		index++;

		String purtype = getCellStringValue(row,index);
		if (StringUtils.isEmpty(purtype)) {
			this.getView().showTipNotification("采购类型应为必填项");
			return false;
		}
		QFilter[] orgFilter1 = { new QFilter("name", "=", purtype) };
		DynamicObject[] purtypeList = BusinessDataServiceHelper.load("npbm_purtype", "id,name,number", orgFilter1,
				"createtime desc");
		if(purtypeList.length == 0){
			this.getView().showTipNotification("采购类型不存在");
			return false;
		}

		index ++;

		// planprojectdate is required; a numeric cell is first formatted as a date by
		// getCellString, and the text must then parse.
		String planProjectDate = getCellString(row,index);// 格式：2019/08/21
		if(StringUtils.isEmpty(planProjectDate)){
			this.getView().showTipNotification("计划立项日期应为必填项");
			return false;
		}else{
			try{
				Date date = throwExceptionParseDate(planProjectDate);
			}catch (Exception e){
				this.getView().showTipNotification("计划立项日期字段类型错误，应为日期格式");
				return false;
			}
		}
		// The remaining date columns are optional and only text cells are checked; column 15, the
		// open time, may carry a time of day when its text has a colon.
		for(int i = index + 1;i < headList.length;i ++){
			Cell cell = row.getCell(i);
			if(cell != null && cell.getCellType() == CellType.STRING){
				String dateStr = getCellString(row,i);
				if(!StringUtils.isEmpty(dateStr)){
					boolean hasTime = dateStr.contains(":");
					Date date = null;
					if(i == 15 && hasTime){
						date = parseDateTime(dateStr);
					}else{
						date = parseDate(dateStr);
					}
					if (date == null) {
						this.getView().showTipNotification(headList[i] + "格式错误");
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns null instead of throwing and logs the failure at debug level.
	 */
	public BigDecimal parseBigDecimal(String decimalStr){
		BigDecimal decimal = null;
		try {
			decimal = new BigDecimal(decimalStr);
		}catch (Exception e){
			logger.debug("parseBigDecimal Exception:" + e.getMessage());
		}
		return decimal;
	}

	/**
	 * Dashes become slashes, then a colon selects the date-time pattern and anything else the day
	 * pattern; failure gives null. E.g. yyyy-MM-dd text parses as yyyy/MM/dd.
	 */
	public Date parseDate(String dateStr){
		Date date = null;
		if(StringUtils.isEmpty(dateStr))
			return date;
		if(dateStr.contains("-")){
			dateStr = dateStr.replace("-","/");
		}
		boolean hasTime = dateStr.contains(":");
		try{
			if(hasTime){
				date = dateTimeFormat.parse(dateStr);
			}else{
				date = dateFormat.parse(dateStr);
			}
		}catch(Exception e){
			logger.debug("时间转换失败："+dateStr);
		}
		return date;
	}
	/**
	 * Same normalisation as parseDate but lets the parse exception reach the caller; empty input
	 * returns null without error.
	 */
	public Date throwExceptionParseDate(String dateStr) throws Exception{
		Date date = null;
		if(StringUtils.isEmpty(dateStr))
			return date;
		if(dateStr.contains("-")){
			dateStr = dateStr.replace("-","/");
		}
		boolean hasTime = dateStr.contains(":");
		try{
			if(hasTime){
				date = dateTimeFormat.parse(dateStr);
			}else{
				date = dateFormat.parse(dateStr);
			}
		}catch(Exception e){
			throw e;
		}
		return date;
	}

	/**
	 * Uses the date-time pattern only and returns null on failure.
	 */
	public Date parseDateTime(String dateStr){
		Date date = null;
		try{
			date = dateTimeFormat.parse(dateStr);
		}catch(Exception e){
			logger.debug("时间转换失败："+dateStr);
		}
		return date;
	}

	/**
	 * Changes the cell's type in place and returns the same cell.
	 */
	public Cell parseStringCell(Cell cell){
		cell.setCellType(CellType.STRING);
		return cell;
	}

	/**
	 * Cancels the standard import, so detail rows come in only through the upload form and
	 * loadXLSXFile.
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		e.setCancel(true);
	}

	public void initImportData(InitImportDataEventArgs e) {

	}

	/**
	 * 判断系统是否启用集成策略, 返回true/false
	 *
	 * @return
	 */
	protected boolean isEASControl(){
		// Reads the npbm system parameter integratetactics and returns true only when its text is
		// 2; this selects which contract-plan field, picker and column are used.
		Object integratetactics = SystemParamHelper.getSystemParameterValue("npbm",null,"integratetactics");
		if(null != integratetactics && "2".equals(integratetactics.toString())){
			return true;
		}
		return false;
	}
	/**
	 * Opens the picker of whichever contract-plan source isEASControl selects.
	 */
	protected void showProgConForm(){
        boolean easControl = isEASControl();
        if(easControl){
            showEASProgConForm();
        }else{
            showCQProgConForm();
        }
    }

	/**
	 * Multi-select picker over EAS plans: those already on this bill or on other same-cycle plans
	 * are excluded and status must be C. For full cycle, only leaf non-cost plans whose billid is
	 * an rebm_easprogramming record of the header project with billstatus C are listed; otherwise
	 * ProgrammingContractPlugin builds the filter from this parameter, which already carries
	 * orgId.
	 */
	protected void showEASProgConForm(){
		ListShowParameter parameter = ShowFormHelper.createShowListForm("rebm_programingcontractf7", true);
		parameter.setShowUsed(true);
		parameter.setShowQuickFilter(false);
		parameter.setShowFilter(false);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org != null) {
			parameter.setCustomParam("orgId", org.getPkValue());
		}
		QFilter commonFilter = ProgramContractUtils.getCommonProgramContractFilter();
		Set<Object> oldNumbers = getThisProjectContractNumbers();
		QFilter oldNumberFilter = new QFilter("id", "in", oldNumbers);
		QFilter qFilter = new QFilter("id", "not in", getExistProgContractNumber(true));
		QFilter otherFilter = new QFilter("id", "not in", getExistOtherProgContractNumber(true));
		QFilter statusFilter = new QFilter("status","=","C");
		DynamicObject dataEntity = getModel().getDataEntity();
		String purType = dataEntity.getString("enumpurtype");
		QFilter programFilter = null;
		if(PurPlanConstant.PurType.FULLCYCLE.value().equals(purType)){
			DynamicObject purProject = (DynamicObject) dataEntity.getDynamicObject("purproject");
			// Reached only after checkFullCyclePrj has passed in beforeDoOperation, so the header
			// project is set.
			DynamicObject[] programmings = BusinessDataServiceHelper.load("rebm_easprogramming","id", new QFilter[]{new QFilter("project", "=", purProject.getPkValue()),new QFilter("billstatus","=","C")});
			Set<?> programmingIds = Arrays.stream(programmings).map(programming -> programming.get("id")).collect(Collectors.toSet());
			QFilter progIdFilter = new QFilter("billid", "in", programmingIds);
			QFilter isLeafFilter = new QFilter("isLeaf","=","1");
			QFilter isCostFilter = new QFilter("iscost","=","0");
			programFilter = progIdFilter.and(isLeafFilter).and(isCostFilter);
		}else{
			programFilter = new ProgrammingContractPlugin().genRefreshFilterByShowParam(parameter);
		}
		parameter.getListFilterParameter().setFilter(commonFilter.or(oldNumberFilter).and(qFilter).and(otherFilter).and(statusFilter).and(programFilter));
		CloseCallBack callback = new CloseCallBack(this, "addContract");
		parameter.setCloseCallBack(callback);
		this.getView().showForm(parameter);

	}
	/**
	 * 显示合约规划F7
	 */
	protected void showCQProgConForm(){
		// Non-EAS picker: unreferenced, status C, leaf plans with text that are not already on
		// this bill. The group must be among the projects of the header project (full cycle) or of
		// the org, and with neither the group filter is 0L. The project id set is also passed as
		// the projectIdSet JSON parameter.
		ListShowParameter parameter = ShowFormHelper.createShowListForm("recos_conplan_tree_f7", true);
        parameter.setShowUsed(true);
        parameter.setShowQuickFilter(false);
        parameter.setShowFilter(false);
        parameter.setCaption("合约规划F7");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            parameter.setCustomParam("orgId", org.getPkValue());
        }
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("refflag", "=", false));
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("id", "not in", getExistProgContractNumber(false)));
        qFilters.add(new QFilter("notextflag", "=", false));
        qFilters.add(new QFilter("isleaf", "=", true));
        DynamicObject dataEntity = getModel().getDataEntity();
        String purType = dataEntity.getString("enumpurtype");
        if(PurPlanConstant.PurType.FULLCYCLE.value().equals(purType)){
        	DynamicObject purProject = (DynamicObject) dataEntity.getDynamicObject("purproject");
        	Set<Object> cqProjectIdSet = getCqProjectIdSetByPrj(purProject.getPkValue());
        	qFilters.add(new QFilter("group", "in", cqProjectIdSet));
        	parameter.setCustomParam("projectIdSet", SerializationUtils.toJsonString(cqProjectIdSet));
		}else if(null != org){
        	Set<Object> cqProjectIdSet = getCqProjectIdSetByOrg(org.getPkValue());
			qFilters.add(new QFilter("group", "in", cqProjectIdSet));
			parameter.setCustomParam("projectIdSet", SerializationUtils.toJsonString(cqProjectIdSet));
		}else{
        	qFilters.add(new QFilter("group", "=", 0L));
		}
		parameter.getListFilterParameter().setQFilters(qFilters);
		CloseCallBack callback = new CloseCallBack(this, "addContract");
		parameter.setCloseCallBack(callback);
		this.getView().showForm(parameter);
	}
	
	/**
	 * 获取当前组织下的所有项目id
	 */
    protected Set<Object> getCqProjectIdSetByOrg(Object orgId) {
    	//采购组织及下级采购组织
        List<Long> orgList = getPurcharseSubOrgById(Long.parseLong(orgId.toString()));
        // Two lookups: top-level projects (parent 0) whose purchase org is in the org's subtree,
        // then the leaf projects whose mainprojectid is one of those; the set is cleared in
        // between so only leaf ids are returned.
        DynamicObject[] projectColl = BusinessDataServiceHelper.load("repmd_project_f7", "id",
				new QFilter[] { new QFilter("purchaseorg","in",orgList),
								new QFilter("parent","=",0L)});
        Set<Object> projectIdSet = new HashSet<>();
        for (int i = 0; i < projectColl.length; i++) {
        	DynamicObject project = projectColl[i];
			projectIdSet.add(project.getPkValue());
		}
        projectColl = BusinessDataServiceHelper.load("repmd_project_f7", "id",new QFilter[] { 
        		new QFilter("mainprojectid","in",projectIdSet),
        		new QFilter("isleaf","=", true)});
        projectIdSet.clear();
        for (int i = 0; i < projectColl.length; i++) {
        	DynamicObject project = projectColl[i];
			projectIdSet.add(project.getPkValue());
		}
        return projectIdSet;
    }
    /**
     * 获取绑定全周期采购项目的项目ID
     * @param purprojectId 全周期采购项目ID
     * @return 项目ID
     */
    protected Set<Object> getCqProjectIdSetByPrj(Object purprojectId) {
        // Leaf projects bound to the given purchase project through purprojectid.
        Set<Object> projectIdSet = new HashSet<>();
        DynamicObject[] projectColl = BusinessDataServiceHelper.load("repmd_project_f7", "id",
                new QFilter[] { new QFilter("purprojectid","=",purprojectId),
                				new QFilter("isleaf","=",true)});
        for (DynamicObject project : projectColl) {
            projectIdSet.add(project.getPkValue());
        }
        return projectIdSet;
    }

	/**
	 * 根据当前组织获取其下级及下下级组织ID
	 */
	public List<Long> getPurcharseSubOrgById(long curOrgId) {
		// Breadth-first walk that starts with the org itself, adds each level of subordinates, and
		// queries the next level only for orgs that have subordinates. E.g. org 1 with children 2
		// and 3, where 2 has child 4, gives 1, 2, 3, 4.
		List<Long> ids = new ArrayList<>();
		ids.add(curOrgId);
		List<Long> orgs;
		List<Long> toFind = OrgViewServiceHelper.getOVSubordinateOrgs("02", curOrgId);
		List<Long> nextToFind;
		while (toFind != null && toFind.size() > 0) {
			nextToFind = new ArrayList<>();
			ids.addAll(toFind);
			for (Long temp : toFind) {
				if(OrgViewServiceHelper.existsSubOrg("02",temp)){
					orgs = OrgViewServiceHelper.getOVSubordinateOrgs("02",temp);
					if (toFind != null && toFind.size() > 0) {
						nextToFind.addAll(orgs);
					}
				}
			}
			toFind = nextToFind;
		}
		return ids;
	}

	/**
	 * 判断历史数据是否使用eas的合约 存在则设为true
	 * @return
	 */
	protected boolean checkHisDataUsedEAS(){
		// True only for submitted, auditing or audited bills that have at least one row holding an
		// EAS contract plan.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String billstatus = dataEntity.getString("billstatus");
		//只有已提交、审核中、已审核的单据才需要判断
		if(BillStatusEnum.SUBMIT.getVal().equals(billstatus) ||
				BillStatusEnum.AUDITING.getVal().equals(billstatus) ||
				BillStatusEnum.AUDITED.getVal().equals(billstatus)){
			DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
			DynamicObject easProgCon = null;
			for(DynamicObject entry : entryColl){
				easProgCon = entry.getDynamicObject("contract");
				if(null != easProgCon){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Exactly one of the contract and cqprogcon columns is shown. Submitted, auditing and audited
	 * bills follow their own rows and show contract if any row uses it; other bills follow the
	 * current system parameter.
	 */
	public void setProgConVisible(){
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String billstatus = dataEntity.getString("billstatus");
		boolean easControl = false;
		//只有已提交、审核中、已审核的单据才需要判断历史数据是否使用了合约规划
		if(BillStatusEnum.SUBMIT.getVal().equals(billstatus) ||
				BillStatusEnum.AUDITING.getVal().equals(billstatus) ||
				BillStatusEnum.AUDITED.getVal().equals(billstatus)){
			easControl = checkHisDataUsedEAS(dataEntity);
		}else{
			easControl = isEASControl();
		}
		this.getView().setVisible(easControl, new String[]{"contract"});
		this.getView().setVisible(!easControl, new String[]{"cqprogcon"});
	}

	/**
	 * True when any row holds an EAS contract plan, whatever the bill status.
	 */
	protected boolean checkHisDataUsedEAS(DynamicObject dataEntity){
		DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
		DynamicObject easProgCon = null;
		for(DynamicObject entry : entryColl){
			easProgCon = entry.getDynamicObject("contract");
			if(null != easProgCon){
				return true;
			}
		}
		return false;
	}

	/**
	 * A plain copy without a source bill becomes an unversioned new plan; copies that carry a
	 * source bill keep their version data.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		Object sourceBillId = getView().getFormShowParameter().getCustomParam("sourcebillid");
		if(null == sourceBillId){
			handlerConPlanAfterCopy();
		}
	}

	/**
	 * Version links are cleared and the version reset to no-valid, not latest and V1.0; both
	 * contract-plan fields are emptied on each row, since a plan is exclusive within a cycle.
	 */
	protected void handlerConPlanAfterCopy(){
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		dataEntity.set("baseversionid",null);
		dataEntity.set("sourcebillid",null);
		//版本状态重置为无效
		dataEntity.set("verstatus", VerStatusEnum.NOVALID.getValue());
		//是否最新版本字段设置为false
		dataEntity.set("islatestversion",Boolean.FALSE);
		//版本号未保存之前设置为初始值
		dataEntity.set("versionnum", "V1.0");
		DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
		if(entryColl.size() > 0){
			for(DynamicObject entry : entryColl){
				//合约和计划清空
				entry.set("contract",null);
				entry.set("cqprogcon",null);
			}
			getView().updateView("entryentity");
		}
	}

	/**
	 * 判断是否同周期使用退合约规划
	 *
	 * @param model 采购计划
	 * @param purPlanEntryColl 采购条目
	 * @return 是否存在 true=存在, false=不存在
	 */
	protected boolean checkProgConSameCycle(DynamicObject model, DynamicObjectCollection purPlanEntryColl){
		// For each row with a plan in the active field, checks whether another plan of the same
		// cycle type uses it, excluding this bill and, with a nonzero base version, the base plan
		// and its other versions. The first hit shows a tip with the 1-based row number, e.g.
		// index 0 shows 第1行, and returns true.
		String progConKey = "cqprogcon";
		if(isEASControl()){
			progConKey = "contract";
		}
		//判断是否有采购明细数据,无=本次判断结束
		if(null == purPlanEntryColl || purPlanEntryColl.size() <= 0){
			return Boolean.FALSE;
		}
		//获取当前单据的采购周期
		String purCycle = model.getString("enumpurtype");
		for(int index = 0;index<purPlanEntryColl.size();index++){
			DynamicObject purPlanEntry = purPlanEntryColl.get(index);
			//获取合约
			DynamicObject progCon = purPlanEntry.getDynamicObject(progConKey);
			if(progCon != null){
				List<QFilter> filters = new ArrayList<>();
				filters.add(new QFilter("enumpurtype", "=", purCycle));
				filters.add(new QFilter("entryentity." + progConKey, "=", progCon.getPkValue()));
				//排除本单据
				filters.add(new QFilter("id", "!=", model.getPkValue()));
				//排除同一基础版本的单据
				Object baseVerId = model.get("baseversionid");
				if(null != baseVerId && Long.parseLong(baseVerId.toString()) !=0 ){
					filters.add(new QFilter("baseversionid", "!=",baseVerId));
					filters.add(new QFilter("id", "!=",baseVerId));
				}
				boolean exist = QueryServiceHelper.exists("npbm_purplan", filters.toArray(new QFilter[filters.size()]));
				if(exist){
					this.getView().showTipNotification("在第" + (index + 1) + "行，存在合约规划已被相同周期的采购计划使用，请重新选择");
					return exist;
				}
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * 设置是eas合约规划的过滤过滤
	 */
	protected void setEASProgFilter(int rowIndex,ListShowParameter parameter){
		// Ids used by other same-cycle plans and ids on this bill are merged into one not-in
		// filter, and status must be C. The plan filter comes from the row's project, or from the
		// header org when the row has none; a null filter becomes id = 0L.
		List<QFilter> filterList = new ArrayList<>();
		Set<Object> existOtherProgConSet = getExistOtherProgContractNumber(true);
		//合并当前单据已引用的合约规划
		Set<Object> existProgConSet = getExistProgContractNumber(true);
		if(null != existProgConSet && existProgConSet.size() > 0){
			existOtherProgConSet.addAll(existProgConSet);
		}
		// Plans already on this bill or on other plans of the same cycle are excluded, and status C is required.
		filterList.add(new QFilter("id", "not in", existOtherProgConSet));
		filterList.add(new QFilter("status","=","C"));
		DynamicObject entryRow = this.getModel().getEntryRowEntity("entryentity",rowIndex);
		DynamicObject project = entryRow.getDynamicObject("purentryproject");
		QFilter programmingFilter = null;
		if (null != project) {
			programmingFilter = new ProgrammingContractPlugin().getProgrammingFilterByPrj(project.getPkValue());
		}else{
			//没有采购项目则使用采购组织
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			programmingFilter = new ProgrammingContractPlugin().getProgrammingFilterByOrg(org.getPkValue());
		}
		if(null!=programmingFilter){
			filterList.add(programmingFilter);
		}else{
			filterList.add(new QFilter("id", "=", 0L));
		}
		parameter.getListFilterParameter().setQFilters(filterList);
	}

	/**
	 * 设置是非eas合约规划的过滤过滤
	 */
	public void setCQProgFilter(int rowIndex,ListShowParameter parameter){
		// Same base filters as showCQProgConForm, but the group set comes from this row's project,
		// or from the header org when the row has none.
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("refflag", "=", false));
		qFilters.add(new QFilter("status", "=", "C"));
		qFilters.add(new QFilter("id", "not in", getExistProgContractNumber(false)));
		qFilters.add(new QFilter("notextflag", "=", false));
		qFilters.add(new QFilter("isleaf", "=", true));
		DynamicObject entryRow = this.getModel().getEntryRowEntity("entryentity",rowIndex);
		DynamicObject project = entryRow.getDynamicObject("purentryproject");
		Set<Object> cqProjectIdSet = new HashSet<>();
		if (null != project) {
			cqProjectIdSet = getCqProjectIdSetByPrj(project.getPkValue());
		}else{
			//没有采购项目则使用采购组织
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			cqProjectIdSet = getCqProjectIdSetByOrg(org.getPkValue());
		}
		qFilters.add(new QFilter("group", "in", cqProjectIdSet));
		parameter.setCustomParam("projectIdSet", SerializationUtils.toJsonString(cqProjectIdSet));
		parameter.getListFilterParameter().setQFilters(qFilters);
	}

	/**
	 * 工程系统合约规划选择后的值处理
	 * 
	 * @param cd
	 */
	protected void handleAfterEASProConChg(ChangeData cd){
		// A cleared plan returns early. Otherwise the plan's group id is looked up as a purchase
		// project, and when one is found UPDATE_PROG is set before writing it so the project
		// handler keeps this plan; the row amount then takes the plan's controlamount.
		Object newValue = cd.getNewValue();
		//如果合约规划被删除，则按工程系统的逻辑取不到数据会为空
		if(null == newValue){
			return;
		}
		DynamicObject progConF7 = (DynamicObject)newValue;
		int rowIndex = cd.getRowIndex();
		DynamicObject project = (DynamicObject) progConF7.getDynamicObject("group");
		if (project != null) {
			DynamicObject purPro = BusinessDataServiceHelper.loadSingle("npbm_purproject", "id",
					new QFilter[] { new QFilter("id", "=", project.getPkValue()) });
			if (purPro != null) {
				this.getPageCache().put(UPDATE_PROG, UPDATE_PROG);
				this.getModel().setValue("purentryproject", purPro);
			}
		}
		this.getModel().setValue("prucontrolamount", progConF7.getBigDecimal("controlamount"), rowIndex);
	}

	/**
	 * 非工程系统合约规划选择后的值处理
	 * 
	 * @param cd
	 */
	protected void handleAfterCQProConChg(ChangeData cd){
		// Non-EAS variant: the plan's group is read as a repmd_project_f7 to get its purprojectid,
		// which is loaded as the row's project under the UPDATE_PROG guard; the amount comes from
		// ctrlamt.
		Object newValue = cd.getNewValue();
		//如果合约规划被删除，则按工程系统的逻辑取不到数据会为空
		if(null == newValue){
			return;
		}
		int rowIndex = cd.getRowIndex();
		DynamicObject progConF7 = (DynamicObject)newValue;
		DynamicObject project = (DynamicObject) progConF7.getDynamicObject("group");
		if (null != project) {
			DynamicObject prjectObj = BusinessDataServiceHelper.loadSingle("repmd_project_f7", "purprojectid",
					new QFilter[] { new QFilter("id", "=", project.getPkValue()) });
			if (null != prjectObj && null != prjectObj.get("purprojectid")) {
				DynamicObject purProject = BusinessDataServiceHelper.loadSingle(prjectObj.get("purprojectid"), "npbm_purproject");
				this.getPageCache().put(UPDATE_PROG, UPDATE_PROG);
				this.getModel().setValue("purentryproject", purProject);
			}
		}
		this.getModel().setValue("prucontrolamount", progConF7.getBigDecimal("ctrlamt"), rowIndex);
	}

	/**
	 * 新增单据后执行，根据设置的默认采购组织设置。
	 * 
	 * @param e
	 */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill without an org gets the default org registered under this app id and the key
        // appId + _purplan.
        DynamicObject org = getModel().getDataEntity(true).getDynamicObject("org");
        if (org == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            DefaultOrgReg defaultOrgReg = new DefaultOrgReg(appId, "02", appId + "_purplan");
            Long orgId = DefaultOrgUtil.getEditUIDefaultOrg(defaultOrgReg);
            this.getModel().setValue("org", orgId);
        }
    }

    /**
	 * 自动导入采购周期所选中的上一级的采购周期数据
	 * 若为修改单据则需要设置版本记录信息
	 * 
	 * @param flag 标志位，用于区分来源是修改单据
	 */
	protected void autoImportLastCyclData(String flag){
		// Only season and month plans import. Rows are cleared first unless page cache
		// isClearEntry is false. Latest-version plans of the same org and year from the enclosing
		// cycles are loaded, and their unused rows whose planprojectdate falls in this season or
		// month are copied as new rows. With flag modify, each copied row also gets a revision
		// record.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// 需要从数据库获取当前采购组织、采购项目，有效版本，采购周期上个周期数据
		String purType = dataEntity.getString("enumpurtype");
		if(!"season".equals(purType) && !"month".equals(purType)){
			return;
		}
		DynamicObjectCollection planEntryColl = dataEntity.getDynamicObjectCollection("entryentity");
		if(!"false".equals(this.getPageCache().get("isClearEntry"))){
			planEntryColl.clear();
		}
		DynamicObject[] purPlanDatas = getPurPlanDatas(dataEntity, "month".equals(purType));
		if(purPlanDatas.length > 0){
			DynamicObjectCollection coll = new DynamicObjectCollection();
			if("season".equals(purType)){
				filterDataBySeason(dataEntity,coll,purPlanDatas);
			}else{
				filterDataByMonth(dataEntity,coll,purPlanDatas);
			}
			//修改单据时新增变更明细
			DynamicObjectCollection reviseEntryColl = null;
			if(StringUtils.equals("modify", flag)){
				reviseEntryColl = dataEntity.getDynamicObjectCollection("reviseentry");
			}
			if(coll.size() > 0){	
				for (DynamicObject planEntry : coll) {
					DynamicObject newEntry = planEntryColl.addNew();	
					ReDynamicObjectUtil.copy(planEntry,newEntry);
					// parent links the copy to its source row in the enclosing-cycle plan.
					newEntry.set("parent",planEntry.getPkValue());
					Object pkValue = newEntry.getPkValue();
					if(reviseEntryColl != null){
						DynamicObject reviseRow = new DynamicObject(reviseEntryColl.getDynamicObjectType());
						// Inserted at index 0 so the newest revision comes first.
						reviseEntryColl.add(0, reviseRow);
						String curVersionNum = dataEntity.getString("versionnum");
						reviseRow.set("rev_version", curVersionNum);
						long currUserId = RequestContext.get().getCurrUserId();
						reviseRow.set("rev_revisetor", BusinessDataServiceHelper.loadSingle(currUserId,"bos_user"));
						reviseRow.set("rev_revisedate", new Date());
						reviseRow.set("rev_content", "计划明细新增一条记录。");
						// rev_chgkey ties the revision to the new row's key.
						reviseRow.set("rev_chgkey", "add_" +pkValue);
					}
				}
			}
		}
		this.getView().updateView("entryentity");
	}
	
	/**
	 * 按季度筛选数据
	 * 
	 * @param dataEntity
	 * @param coll
	 * @param purPlanDatas
	 */
	@SuppressWarnings("deprecation")
	protected void filterDataBySeason(DynamicObject dataEntity , DynamicObjectCollection coll ,DynamicObject[] purPlanDatas){
		// Keeps unused rows whose planprojectdate month maps to the current season, e.g. a date in
		// May matches the second season.
		String curSeason = dataEntity.getString("season");
		for (DynamicObject purPlanObj : purPlanDatas) {
			DynamicObjectCollection entryColl = purPlanObj.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry : entryColl){
				Date projectDate = entry.getDate("planprojectdate"); 
				if(PurPlanConstant.PlanStatus.UNUSED.value().equals(entry.getString("planstatus"))
						&& curSeason.equals(getSeasonByMonth(projectDate))){
					coll.add(entry);
				}
			}
		}
	}
	
	/**
	 * 按月份筛选数据
	 * 
	 * @param dataEntity
	 * @param coll
	 * @param purPlanDatas
	 */
	@SuppressWarnings("deprecation")
	protected void filterDataByMonth(DynamicObject dataEntity , DynamicObjectCollection coll ,DynamicObject[] purPlanDatas){
		// Keeps unused rows whose planprojectdate month equals the current month number.
		String curMonth = dataEntity.getString("month");
		for (DynamicObject purPlanObj : purPlanDatas) {
			DynamicObjectCollection entryColl = purPlanObj.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry : entryColl){
				Date projectDate = entry.getDate("planprojectdate"); 
				if(PurPlanConstant.PlanStatus.UNUSED.value().equals(entry.getString("planstatus"))
						&& Integer.parseInt(curMonth) == getMonthByDate(projectDate)){
					coll.add(entry);
				}
			}
		}
	}
	
	/**
	 * 自动导入上一采购周期需要同步的数据
	 * 
	 * @param dataEntity
	 * @param isMonth 采购周期：月度 true; 季度 false;
	 * @return
	 */
	protected DynamicObject[] getPurPlanDatas(DynamicObject dataEntity, boolean isMonth){
		// [需要注意type字段存的是英文，退回显示是中文，公共下拉框问题]
		QFilter purTypeFilter = new QFilter("enumpurtype", "=",
				"year");
		// Seasonal plans draw from yearly plans, monthly plans from yearly and seasonal ones; only
		// the latest version of each plan counts, within the same org and year.
		if(isMonth){
			purTypeFilter = new QFilter("enumpurtype", "in",
					new String[]{"year","season"});
		}
		DynamicObject org = dataEntity.getDynamicObject("org");
		String year = dataEntity.getString("year");
		// entryentity and its row fields are selected so the filters and the copy can read each
		// row.
		String selectColums = String.join(",", new String[] { "entryentity", "planstatus",
		"purentryproject", "planname", "contract",
		"cqprogcon", "bidmode", "purtype", "prucontrolamount", "planprojectdate",
		"drawingdate", "technicaldate", "commercialdate",
		"inventiondate", "publishdate", "opendate",
		"decisiondate", "comeindate", "answerdate",
		"evalbiddingdate", "bustalkdate", "parent" });
		return BusinessDataServiceHelper.load("npbm_purplan", selectColums,
				new QFilter[] { purTypeFilter ,
			new QFilter("islatestversion", "=", Boolean.TRUE), 
			new QFilter("org", "=", org.getPkValue()), 
			new QFilter("year", "=", year) });
	}
	
	/**
	 * 根据时间返回相应的季度
	 * 
	 * @param projectDate
	 * @return
	 */
	protected String getSeasonByMonth(Date projectDate){
		// Months 1 to 3, 4 to 6, 7 to 9 and 10 to 12 map to the first through fourth season codes.
		int month = getMonthByDate(projectDate);
		if(month <= 3){
			return PurPlanConstant.SeasonEnum.FIRST.value();
		}else if(month > 3 && month <= 6){
			return PurPlanConstant.SeasonEnum.SECOND.value();
		}else if(month > 6 && month <= 9){
			return PurPlanConstant.SeasonEnum.THIRD.value();
		}else if(month > 9){
			return PurPlanConstant.SeasonEnum.FORTH.value();
		}
		return null;
	}
	
	/**
	 * 根据时间返回相应月份数字
	 * @param date
	 * @return
	 */
	protected int getMonthByDate(Date date){
		// Calendar.MONTH is 0-based, so 1 is added.
		Calendar calendar = Calendar.getInstance();   
		calendar.setTime(date); 
		return calendar.get(Calendar.MONTH) + 1;
	}
	
	/**
	 * 处理采购明细中采购项目的显示名称
	 * 
	 * @param purentryProject 采购项目
	 * @param rowIndex 采购明细行index
	 */
	protected void changeProjectDisplayName(DynamicObject purentryProject,int rowIndex) {
		// Reloads the project as rebm_purproject, renames the passed project to parent.child, sets
		// it back on the row and refreshes that cell; a null project leaves the row alone.
		if (null != purentryProject) {
			DynamicObject tempPurentryProject = BusinessDataServiceHelper.loadSingle(purentryProject.getPkValue(),
					"rebm_purproject");
			String name = tempPurentryProject.getString("name");
			DynamicObject parentProject = tempPurentryProject.getDynamicObject("parent");
			if (parentProject != null) {
				String parentName = parentProject.getString("name");
				name = parentName + "." + name;
			}
			purentryProject.set("name", name);
			this.getModel().setValue("purentryproject", purentryProject, rowIndex);
			this.getView().updateView("purentryproject", rowIndex);
		}
	}

	 //项目全周期时，需要先选择采购项目
	protected boolean checkFullCyclePrj(){
        // False only for a full-cycle plan without a header project.
        DynamicObject dataEntity = getModel().getDataEntity();
        String purType = dataEntity.getString("enumpurtype");
        if(PurPlanConstant.PurType.FULLCYCLE.value().equals(purType)){
            return null != dataEntity.getDynamicObject("purproject");
        }
		return true;

    }

    //全周期时，采购明细中的采购项目不可编辑
	protected void setEntryPrjEnable(){
		// Locks the project cell of every current row for full-cycle plans; other types are left
		// untouched.
		DynamicObject dataEntity = getModel().getDataEntity(true);
		String purType = dataEntity.getString("enumpurtype");
		if(PurPlanConstant.PurType.FULLCYCLE.value().equals(purType)){
			DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection("entryentity");
			for(int i=0;i<entryColl.size();i++){
				this.getView().setEnable(false,i,"purentryproject");
			}
		}
	}

	/**
	 * 找到全路径
	 *
	 * @param purproject
	 */
	protected void chengeProjectFullName(DynamicObject purproject) {
		// Writes the full-path project straight into the data entity and sets hasChangePurPrjName
		// so that propertyChanged ignores the next purproject change.
		DynamicObject project = BusinessDataServiceHelper.loadSingle(purproject.getPkValue(), "rebm_purproject");
		String prjName = project.getString("name");
		DynamicObject parentProject = project.getDynamicObject("parent");
		if (parentProject != null) {
			String parentName = parentProject.getString("name");
			prjName = parentName + "." + prjName;
		}
		project.set("name", prjName);
		this.getPageCache().put("hasChangePurPrjName", "1");
		this.getModel().getDataEntity().set("purproject", project);
		this.getView().updateView("purproject");
	}
}
