/*
 * Customizes the supplier invitation edit form. Before binding, it shows either the won or the
 * sign-up supplier compare button, depending on the bid mode name. The extractsupplier operation
 * opens a modal npbm_patchsupplier bill for the current bid section, and closedCallBack appends
 * the suppliers it returns to that section's supplier entries. The extracthistory operation opens
 * the extraction history list when a record exists. The two compare operations collect the
 * selected section's suppliers through getSupplierDataEntryColl, getSupplierMap and
 * getCanSelSupplierIdSet, then open the supplier compare form.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.formplugin.bill.SupplierInvitationEdit;

/**
 * @description 供应商邀请客开
 */
public class SupplierInvitationNPBMEdit extends SupplierInvitationEdit {
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//根据招标方式显示对应的供应商对比
		DynamicObject bidProject = (DynamicObject) getModel().getDataEntity().getDynamicObject("bidproject");
		if (bidProject != null) {
			DynamicObject bidMode = (DynamicObject) bidProject.getDynamicObject("bidmode");
			if (bidMode != null) {
				if (!bidMode.getString("name").contains("公开招标")) {
					getView().setVisible(false, new String[]{"sign_compare"});
					getView().setVisible(true, new String[]{"won_compare"});
				} else {
					getView().setVisible(true, new String[]{"sign_compare"});
					getView().setVisible(false, new String[]{"won_compare"});
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if ("extractsupplier".equals(operateKey)) {
			EntryGrid bidSectionGrid = (EntryGrid) getControl("bidsection");
			int[] selects = bidSectionGrid.getSelectRows();
			// Both extract actions need a selected bid section row, but the section actually used
			// is the model's current row, not the selection array.
			if (selects.length == 0) {
				this.getView().showTipNotification("请选中一行标段再操作。");
				return;
			}
			int rowIndex = getModel().getEntryCurrentRowIndex("bidsection");
			DynamicObject section = (DynamicObject) getModel().getEntryRowEntity("bidsection", rowIndex);
			if (section != null) {
				Long sectionId = section.getLong("id");
				DynamicObject bidProject = (DynamicObject) getModel().getDataEntity().getDynamicObject("bidproject");
				// entrustmentway is read from a freshly loaded project record, while the org
				// references come from the bid project already on this bill.
				DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", getClass()));
				String entrustmentway = project.getString("entrustmentway");
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId("npbm_patchsupplier");
				showParameter.setCustomParam("supplierInvitationId", getModel().getDataEntity().getPkValue());
				showParameter.setCustomParam("sectionId", sectionId);
				// Entrustment way "03" takes the org from the bid project's entrustmentorgunit,
				// and any other value takes it from its org; if the chosen org is empty, no orgId
				// param is sent.
				if ("03".equals(entrustmentway)) {
					DynamicObject dynamicObject = bidProject.getDynamicObject("entrustmentorgunit");
					if (dynamicObject != null) {
						Object entrustmentOrgId = dynamicObject.getPkValue();
						showParameter.setCustomParam("orgId", entrustmentOrgId);
					}
				} else {
					DynamicObject org = bidProject.getDynamicObject("org");
					if (org != null) {
						Object orgId = org.getPkValue();
						showParameter.setCustomParam("orgId", orgId);
					}
				}
				showParameter.setCustomParam("isProject", false);
				showParameter.setCustomParam("operation", "extractsupplier");
				// The action id "npbm_patchsupplier" is what closedCallBack matches to merge the
				// extracted suppliers.
				CloseCallBack closeCallBack = new CloseCallBack(this, "npbm_patchsupplier");
				showParameter.setCloseCallBack(closeCallBack);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setStatus(OperationStatus.ADDNEW);
				this.getView().showForm(showParameter);
			}
		} else if ("extracthistory".equals(operateKey)) {
			EntryGrid bidSectionGrid = (EntryGrid) getControl("bidsection");
			int[] selects = bidSectionGrid.getSelectRows();
			if (selects.length == 0) {
				this.getView().showTipNotification("请选中一行标段再操作。");
				return;
			}
			int rowIndex = getModel().getEntryCurrentRowIndex("bidsection");
			DynamicObject section = (DynamicObject) getModel().getEntryRowEntity("bidsection", rowIndex);
			if (section != null) {
				Long sectionId = section.getLong("id");
				// The history list opens only if an npbm_patchsupplier record exists whose
				// sectionid and supplierid match this section and this invitation's id, both
				// compared as strings.
				DynamicObject extractSupplier = BusinessDataServiceHelper.loadSingle("npbm_patchsupplier",
						"id,extractsupplierentry",
						new QFilter[] {new QFilter("sectionid", "=", sectionId.toString()), new QFilter("supplierid", "=", getModel().getDataEntity().getPkValue().toString())});
				if (extractSupplier == null){
					this.getView().showTipNotification("无抽取历史记录。");
					return;
				}
				ListShowParameter showParameter = new ListShowParameter();
				showParameter.setFormId("npbm_extract_history");
				showParameter.setCustomParam("supplierInvitationId", getModel().getDataEntity().getPkValue());
				showParameter.setCustomParam("sectionId", sectionId);
				showParameter.setCustomParam("operation", "extracthistory");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(showParameter);
			}
		}  else if("wonspcompare".equals(operateKey)){
			showSupplierCompareForm(false);
		}else if("signspcompare".equals(operateKey)){
			showSupplierCompareForm(true);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("npbm_patchsupplier".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				Object[] resultObject = (Object[]) closedCallBackEvent.getReturnData();
				// The dialog's return data must be an Object array whose first element is a list
				// of rows, each carrying a supplier reference.
				List<DynamicObject> extractSupplier = (List<DynamicObject>) resultObject[0];
				// Rows are appended to the section that is current when the dialog closes, which
				// is expected to be the one that was current when it opened.
				int rowIndex = getModel().getEntryCurrentRowIndex("bidsection");
				DynamicObject section = (DynamicObject) getModel().getEntryRowEntity("bidsection", rowIndex);
				DynamicObjectCollection supplierColl = section.getDynamicObjectCollection("supplierentry");
				if (extractSupplier != null && extractSupplier.size() > 0) {
					for (int i =0; i< extractSupplier.size(); i++) {
						DynamicObject supplierEntry = supplierColl.addNew();
						// Each extracted supplier is reloaded as a resm_official_supplier and
						// added as a new UNSEND row; supplierColl.size()-1 is that new row's
						// index, e.g. 3 when three rows existed before.
						DynamicObject resmSupplier = BusinessDataServiceHelper.loadSingle(extractSupplier.get(i).getDynamicObject("supplier").getPkValue(), "resm_official_supplier");
						supplierEntry.set("supplier", resmSupplier);
						supplierEntry.set("invitationstatus", "UNSEND");
						carryInfosBySupplier(getModel(),(Long)resmSupplier.getPkValue(), supplierColl.size()-1,supplierEntry);
					}
				}
				// Refreshes the grid so the appended rows show.
				getView().updateView("supplierentry");
			}
		}
	}

	/**
	 * 显示供应商对比
	 */
	protected void showSupplierCompareForm(boolean isSignUp) {
		// 供应商分录集合
		DynamicObjectCollection dataEntryColl = this.getSupplierDataEntryColl(isSignUp);
		// 获取供应商信息
		Map<String, String> supplierMap = this.getSupplierMap(isSignUp, dataEntryColl);
		// The map is null when no section or supplier row is selected, and empty when the selected
		// rows carry no supplier; both cases stop with the same tip.
		if (null == supplierMap || supplierMap.isEmpty()) {
			this.getView().showTipNotification("请先选择供应商");
			return;
		}

		// 获取可选择的供应商id集合
		List<Object> supplierIdList = this.getCanSelSupplierIdSet(isSignUp, dataEntryColl);

		// 展示供应商
		BillShowParameter showParameter = new BillShowParameter();
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.MainNewTabPage);
		showParameter.setOpenStyle(openStyle);
		showParameter.setFormId("resm_suppliercompare");
		showParameter.setCaption("供应商对比");
		showParameter.setCustomParam("supplierMap", supplierMap);
		// 已选择的供应商id集合
		List<Object> offiSupplierIdList = new ArrayList<>();
		for (String supplierId : supplierMap.keySet()) {
			// Map keys are primary keys turned into strings and converted back to Long here, so
			// they must be numeric.
			offiSupplierIdList.add(Long.valueOf(supplierId));
		}
		showParameter.setCustomParam("offiSupplierIdList", offiSupplierIdList);
		// 可选择的供应商id集合
		showParameter.setCustomParam("supplierIdList", supplierIdList);
		CloseCallBack closeCallBack = new CloseCallBack(this, "resm_suppliercompare");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	/**
	 * 获取选中标段的供应商分录集合
	 *
	 * @return 未选中标段或供应商时返回null
	 */
	protected DynamicObjectCollection getSupplierDataEntryColl(boolean isSignUp) {
		// isSignUp switches between the enrollment section and supplier entries and the bid
		// section and supplier entries.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);

		String sectionEntryKey = null;
		String supplierEntryKey = null;
		if (isSignUp) {
			sectionEntryKey = "bidenrollsection";
			supplierEntryKey = "supplierenrollentry";
		} else {
			sectionEntryKey = "bidsection";
			supplierEntryKey = "supplierentry";
		}
		//获取当前标段信息
		EntryGrid bidSectionGrid = (EntryGrid) this.getControl(sectionEntryKey);
		int[] selRows = bidSectionGrid.getSelectRows();
		if (selRows.length == 0) {
			return null;
		}

		// The supplier grid selection only acts as a gate here; getSupplierMap reads which rows
		// are selected.
		EntryGrid supplierGrid = (EntryGrid) this.getControl(supplierEntryKey);
		int[] selectRows = supplierGrid.getSelectRows();
		if (selectRows.length == 0) {
			return null;
		}

		DynamicObjectCollection sectionEntryColl = dataEntity.getDynamicObjectCollection(sectionEntryKey);
		// With several sections selected, only the first selected row's suppliers are returned.
		DynamicObject sectionEntry = sectionEntryColl.get(selRows[0]);
		return sectionEntry.getDynamicObjectCollection(supplierEntryKey);
	}

	/**
	 * 获取供应商
	 *
	 * @param supplierEntryColl 供应商分录集合
	 * @return Map key供应商id val供应商名称
	 */
	protected Map<String, String> getSupplierMap(boolean isSignUp, DynamicObjectCollection supplierEntryColl) {
		if (null == supplierEntryColl) {
			return null;
		}

		Map<String, String> supplierMap = new HashMap<>();
		String supplierEntryKey = null;
		String supplierKey = null;
		if (isSignUp) {
			supplierEntryKey = "supplierenrollentry";
			supplierKey = "enrollsupplier";
		} else {
			supplierEntryKey = "supplierentry";
			supplierKey = "supplier";
		}
		// Selected row indices of the supplier grid are used as indexes into the collection passed
		// in, so it must be the one behind that grid.
		EntryGrid supplierGrid = (EntryGrid) this.getControl(supplierEntryKey);
		int[] selectRows = supplierGrid.getSelectRows();
		if (selectRows.length == 0) {
			return supplierMap;
		}

		for (int i = 0; i < selectRows.length; i++) {
			DynamicObject supplierEntry = supplierEntryColl.get(selectRows[i]);
			DynamicObject supplier = supplierEntry.getDynamicObject(supplierKey);
			if (null != supplier) {
				// Keying by id collapses duplicates: rows 0 and 2 with the same supplier give one
				// entry, and rows with no supplier are skipped.
				supplierMap.put(supplier.getPkValue().toString(), supplier.getString("name"));
			}
		}
		return supplierMap;
	}

	/**
	 * 获取可选的供应商
	 *
	 * @param supplierEntryColl 供应商分录集合
	 */
	protected List<Object> getCanSelSupplierIdSet(boolean isSignUp, DynamicObjectCollection supplierEntryColl) {
		List<Object> supplierIdList = new ArrayList<>();

		String supplierKey = null;
		if (isSignUp) {
			supplierKey = "enrollsupplier";
		} else {
			supplierKey = "supplier";
		}

		// Collects every supplier in the section, selected or not, keeping first-seen order and
		// skipping repeats via contains; rows without a supplier are ignored.
		for (DynamicObject supplierEntry : supplierEntryColl) {
			DynamicObject supplier = supplierEntry.getDynamicObject(supplierKey);
			if (null != supplier && !supplierIdList.contains(supplier.getPkValue())) {
				supplierIdList.add(supplier.getPkValue());
			}
		}
		return supplierIdList;
	}

}
