/*
 * Copies tender-list links from a bid-opening summary onto the supplier rows of the bid-return
 * entry list for display. After binding, it loads the bid project named by the bidProjectId custom
 * parameter. It hides supplier_listbill unless the project enables lists and the opentype
 * parameter is business or multi. Otherwise it loads the summary named by bidopenid, indexes its
 * lists by section name and then supplier id, sets each matching supplier row's list and refreshes
 * both grids. Clicking the list field opens the list read-only on a new tab.
 */
package kd.repc.npbm.formplugin.bidlist.bidopen;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;

/**
 * 回标录入-清单信息列表界面扩展
 *
 */
public class ReBidSupplierBackForListBillFormPlugin extends AbstractFormPlugin {

	/**
	 * Custom-parameter keys the opener must supply: getTenListBillVisible reads the project id and
	 * setListBillToSupplierEntry reads the summary id.
	 */
	protected static final String BID_PROJECT_ID = "bidProjectId";
	protected static final String BIDOPEN_ID = "bidopenid";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 清单引入F7元素注册打开清单
		registerTenListBillF7();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 是否可见 根据开标类型、引入投标清单 参数是否可见
		boolean isVisible = getTenListBillVisible();
		if (!isVisible) {
			// Visibility is set only in the hidden case; when the field should show, its existing
			// visibility is left unchanged.
			this.getView().setVisible(isVisible, new String[] { "supplier_listbill" });
			return;
		}

		// 设置投标清单到供应商状态
		setListBillToSupplierEntry();
	}

	/**
	 * 设置投标清单到供应商状态
	 */
	protected void setListBillToSupplierEntry() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection sectionEntryColl = dataEntity.getDynamicObjectCollection("bidsection");
		if (sectionEntryColl.size() == 0) {
			return;
		}

		// 评标开标一览表
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String bidOpenId = (String) formShowParameter.getCustomParam(BIDOPEN_ID);
		DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId,
				FormTypeConstants.getFormConstant("bidopen", this.getClass()));
		DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
		if (bidSectionColl.isEmpty()) {
			return;
		}

		// 收集开标一览表的投标清单，hash结构：Map<段落名称,Map<供应商ID,投标清单>>
		Map<String, Map<String, Object>> listBillMap = new HashMap<String, Map<String, Object>>();
		for (DynamicObject bidSectionEntry : bidSectionColl) {
			String sectionName = bidSectionEntry.getString("sectionname");
			DynamicObjectCollection bidSupplierEntryColl = bidSectionEntry.getDynamicObjectCollection("supplierentry");
			for (DynamicObject bidSupplierEntry : bidSupplierEntryColl) {
				DynamicObject supplier = bidSupplierEntry.getDynamicObject("supplier");
				String supplierId = supplier.getPkValue().toString();
				Object listBill = bidSupplierEntry.get("supplier_listbill");
				// Suppliers without a list are skipped, so a section whose suppliers have no lists
				// at all gets no inner map.
				if (null == listBill) {
					continue;
				}
				Map<String, Object> supplierListBillMap = listBillMap.get(sectionName);
				if (null == supplierListBillMap) {
					supplierListBillMap = new HashMap<String, Object>();
					listBillMap.put(sectionName, supplierListBillMap);
				}
				supplierListBillMap.put(supplierId, listBill);
			}
		}

		// 设置投标清单到供应商状态
		for (DynamicObject sectionEntry : sectionEntryColl) {
			String sectionName = sectionEntry.getString("sectionname");
			Map<String, Object> supplierMap = listBillMap.get(sectionName);
			if (null == supplierMap) {
				continue;
			}
			DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
			for (DynamicObject supplierEntry : supplierEntryColl) {
				DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
				String supplierId = supplier.getPkValue().toString();
				Object listBill = supplierMap.get(supplierId);
				// Rows without a match keep their current value instead of being cleared.
				if (null != listBill) {
					supplierEntry.set("supplier_listbill", listBill);
				}
			}
		}

		// 刷新视图项
		this.getView().updateView("bidsection");
		this.getView().updateView("supplierentry");
	}

	/**
	 * 是否可见 根据开标类型、引入投标清单 参数是否可见
	 */
	protected boolean getTenListBillVisible() {
		// 开标类型
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object bidProjectId = formShowParameter.getCustomParam(BID_PROJECT_ID);
		// Only the isenablelist and supplier_listbill properties of the project are loaded.
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
				FormTypeConstants.getFormConstant("project", this.getClass()),
				String.join(",", "isenablelist", "supplier_listbill"));
		if (null != bidProject && bidProject.getBoolean("isenablelist")) {
			// The open type comes from the caller's custom parameters, not from the project
			// record.
			String openType = (String) formShowParameter.getCustomParam("opentype");
			if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)
					|| BidOpenTypeEnum.MULTI.getValue().equals(openType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 注册打开清单F7元素
	 * 
	 */
	protected void registerTenListBillF7() {
		BasedataEdit listBillF7 = this.getView().getControl("supplier_listbill");
		listBillF7.addBeforeF7ViewDetailListener(this::showF7FormBill);
	}

	/**
	 * 显示清单单据详情页
	 * 
	 * @param evt
	 */
	protected void showF7FormBill(BeforeF7ViewDetailEvent evt) {
		evt.setCancel(true);
		BillShowParameter param = new BillShowParameter();
		param.setFormId("relis_tenlistbill_view");
		param.setPkId(evt.getPkId());
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setStatus(OperationStatus.VIEW);
		this.getView().showForm(param);
	}
}
