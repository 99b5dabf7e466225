/*
 * Extends the purchase-project list with two actions: assigning a purchase organization to many
 * selected projects at once, and importing EAS project records as new purchase projects. Each
 * action starts in an operation hook that opens a dialog and finishes in closedCallBack, which
 * routes on the action id given to each CloseCallBack. Bulk assignment only touches rows that are
 * disabled and have no organization. Import first requires a permission check on permission item
 * BID10009.
 */
package kd.repc.npbm.formplugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.bid.formplugin.basedata.PurProjectListImportSysProjectPlugin;

public class PurProjectNPBMListPlugin extends PurProjectListImportSysProjectPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		if("mulsetpurorg".equals(operateKey)) {
			ListSelectedRowCollection selectedRowColl = ((IListView)getView()).getSelectedRows();
			// The three filters are ANDed: the id is among the selected rows, org is null or 0,
			// and enable is "0". E.g. 5 selected rows of which 3 pass gives an array of length 3.
			DynamicObject[] selectList = BusinessDataServiceHelper.load("rebm_purproject", "id,org,enable", 
					new QFilter[] {
							new QFilter("id", "in", selectedRowColl.stream().map(item -> item.getPrimaryKeyValue()).collect(Collectors.toList())),
							new QFilter("org", "is null","").or("org", "=", 0),
							new QFilter("enable", "=", "0")
					});
			// No selected row qualifies, so the operation is cancelled with an error and no dialog
			// opens.
			if(selectList.length == 0) {
				this.getView().showErrorNotification("仅支持设置禁用状态且采购组织为空的项目");
				args.setCancel(true);
				return;
			}
			// Some rows qualify and some do not (e.g. 3 of 5), so a floating tip form asks whether
			// to continue before the organization picker opens.
			if(selectedRowColl.size() != selectList.length) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.getOpenStyle().setShowType(ShowType.Floating);
				showParameter.setStatus(OperationStatus.VIEW);
				showParameter.setFormId("rebm_mulsettip");
				showParameter.setCustomParam("tip", "仅支持设置禁用状态且采购组织为空的项目，是否继续");
				CloseCallBack callBack = new CloseCallBack(this,"rebm_mulsettip");
				showParameter.setCloseCallBack(callBack);
				this.getView().showForm(showParameter);
			} else {
				doMutliSetEvent();
			}
		}
	}

	/**
	 * Opens a single-select organization list limited to organization function 02 and excluding
	 * frozen organizations; the choice returns to closedCallBack under action id mulsetpurorg.
	 */
	protected void doMutliSetEvent() {
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_org", true, 0);
		showParameter.setShowApproved(true);
		showParameter.setShowUsed(true);
		showParameter.setMultiSelect(false);
		showParameter.setCustomParam("orgFuncId", "02");
		showParameter.setCustomParam("islockfunc", true);
		showParameter.setCustomParam("entityId", "bos_org");
		showParameter.setCustomParam("isIncludeFreeze", false);
		showParameter.setCustomParam("isOnlyDisplayOrgLeaves", false);
		showParameter.setCustomParam("isOrgBaseAdmin", false);
		showParameter.setCloseCallBack(new CloseCallBack(this, "mulsetpurorg"));
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// A null return means the dialog closed without a choice, so every action stops here.
		if(returnData == null) {
			return;
		}
		if ("rebm_eascurprojectf7".equals(actionId)) {
			ListSelectedRowCollection rds = (ListSelectedRowCollection) returnData;
			Set<?> easProIds = rds.stream().map(rd -> rd.getPrimaryKeyValue()).collect(Collectors.toSet());
			if(easProIds.size() == 0) {
				return;
			}
			MainEntityType mainType4EasProject = EntityMetadataCache.getDataEntityType("npbm_eascurproject");
			DynamicObject[] easPros = BusinessDataServiceHelper.load(easProIds.toArray(), mainType4EasProject);

			MainEntityType mainType4PurProject = EntityMetadataCache.getDataEntityType("npbm_purproject");
			List<String> numbers=new ArrayList<>();
			
			DynamicObjectCollection purPros = new DynamicObjectCollection();
			// Each EAS project's longnumber becomes the new project's number; a number that
			// already exists in npbm_purproject is skipped and collected for the warning.
			for (DynamicObject pro : easPros) {
				String longnumber = pro.getString("longnumber");
				boolean exist = QueryServiceHelper.exists("npbm_purproject", new QFilter[]{new QFilter("number","=",longnumber)});
				if(exist){
					numbers.add(longnumber);
					continue;
				}
				DynamicObject purPro = (DynamicObject) mainType4PurProject.createInstance();
				DynamicObject org = (DynamicObject) pro.get("costcenter");
				purPro.set("number", longnumber);
				purPro.set("longnumber", longnumber);
				String fullname = pro.getString("fullname");
				purPro.set("name", fullname);
				purPro.set("fullname", fullname);
				purPro.set("eascurproject", pro.getPkValue());
				purPro.set("projectsource", "eas");
				purPro.set("level", "1");
				purPro.set("isleaf", "1");
				// The cost center is always copied to belongcostcenter, but it becomes org only
				// when bos_org marks it fispurchase true; otherwise org stays unset.
				if(org != null) {
					purPro.set("belongcostcenter", org);
					org = QueryServiceHelper.queryOne("bos_org", "id,fispurchase", new QFilter[] {
							new QFilter("id", "=", org.getPkValue())
					});
					if(org != null && org.getBoolean("fispurchase")) {
						purPro.set("org", org.getLong("id"));
					}
				}
				
				String uid = RequestContext.get().getUserId();
				if(uid != null) {
					purPro.set("creator", uid);
				}
				purPro.set("createtime", new Date());
				purPro.set("enable", "1");
				purPro.set("entitytypeid", "npbm_purproject");
				purPros.add(purPro);
			}
			// New projects are saved in one call and the list refreshes only if at least one was
			// built; skipped numbers are shown as one comma-joined tip, e.g. "A01,A02".
			if(purPros.size()>0) {
				BusinessDataServiceHelper.save(mainType4PurProject, purPros.toArray());
				BillList billList = (BillList) this.getControl("billlistap");
				billList.refresh();
			}
			if(numbers.size()>0) {
				String numberMsg = numbers.stream().collect(Collectors.joining(","));
				this.getView().showTipNotification("编码:\""+numberMsg+"\",该工程项目编码已经存在，无法重复引入。");
			}
		}else if("continue".equals(returnData)) {
			doMutliSetEvent();
		}else if("mulsetpurorg".equals(actionId)){
			ListSelectedRowCollection selectedRowColl = ((IListView)getView()).getSelectedRows();
			DynamicObject[] selectList = BusinessDataServiceHelper.load("npbm_purproject", "id,org,enable", 
					new QFilter[] {
							new QFilter("id", "in", selectedRowColl.stream().map(item -> item.getPrimaryKeyValue()).collect(Collectors.toList())),
							new QFilter("org", "is null","").or("org", "=", 0),
							new QFilter("enable", "=", "0")
					});
			ListSelectedRowCollection rds = (ListSelectedRowCollection) returnData;
			Arrays.stream(selectList).forEach(item->item.set("org",rds.get(0).getPrimaryKeyValue()));
			SaveServiceHelper.save(selectList);
			getView().updateView();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
		FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
		if ("importeasproject".equals(formOperate.getOperateKey())){
			QFilter[] filter = {new QFilter("number","=","BID10009")};
			DynamicObject permissionObj = BusinessDataServiceHelper.
					loadSingle("perm_permitem", "id,number",filter);
			// Stays 0 when the permission item is not found, which counts as denied; only a result
			// of 1 lets the import go on.
			int hasPermission = 0;
			if (permissionObj != null) {
				Long userId = Long.parseLong(RequestContext.get().getUserId());
				Long orgId = RequestContext.get().getOrgId();
				String permItemId = permissionObj.get("id").toString();
				hasPermission = PermissionServiceHelper.
						checkPermission(userId,"DIM_ORG",
								orgId,this.getView().getFormShowParameter().getAppId(),
								"npbm_purproject",permItemId);
			}
			// Denial marks the already-run operation result as failed with a message instead of
			// cancelling.
			if (hasPermission != 1) {
				opResult.setSuccess(false);
				opResult.setShowMessage(true);
				opResult.setMessage("无\"EAS工程项目\"引入权限，请联系管理员");
			}else{
				// Multi-select EAS project list whose selection returns to closedCallBack under
				// action id rebm_eascurprojectf7.
				ListShowParameter parameter = ShowFormHelper.createShowListForm("rebm_eascurprojectf7", true);
				parameter.setShowUsed(true);
				parameter.setShowQuickFilter(false);
				parameter.setShowFilter(false);
				CloseCallBack callback = new CloseCallBack(this,"rebm_eascurprojectf7");
				parameter.setCloseCallBack(callback);
				this.getView().showForm(parameter);
			}
		}
	}
}
