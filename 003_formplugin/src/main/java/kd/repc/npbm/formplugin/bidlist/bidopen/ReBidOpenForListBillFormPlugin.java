/*
 * Lets a user attach, replace or remove a tender list on each supplier row of a bid-opening
 * summary bill. The upload and remove toolbar operations first store the selected section and
 * supplier row indexes in the page cache. Upload then opens an import page as a modal; remove
 * deletes the current list at once. When the modal closes, closedCallBack reads the same cached
 * indexes to find the row again, deletes any earlier list with its attachments and tab data, links
 * the new list and attachment, and starts a save. A page-cache flag set before that save tells
 * afterDoOperation to hide the save message; after binding, field visibility follows the project's
 * list switch, open type, a system parameter and bill status.
 */
package kd.repc.npbm.formplugin.bidlist.bidopen;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;

/**
 * 买标清单开标汇总表编辑界面插件扩展
 *
 */
public class ReBidOpenForListBillFormPlugin extends AbstractBillPlugIn {

	protected static final String BD_ATTACHMENT = "bd_attachment";
	/**
	 * Page-cache keys holding the selected section and supplier row indexes as strings;
	 * setOnSelectRowCache writes them, getCurSectionEntry and getCurOpSupplierEntry read them, and
	 * they are removed after each completed upload or removal.
	 */
	protected static final String SUPPLIER_ROW_INDEX = "supplierRowIndex";
	protected static final String SECTION_ROW_INDEX = "sectionRowIndex";
	protected static final String SUPPLIER_LISTATTACH = "supplier_listattach";
	protected static final String SUPPLIER_LISTBILL_UPLOAD = "supplier_listbillupload";
	protected static final String UPLOAD_LISTBILL = "uploadlistbill";
	protected static final String REMOVE_LISTBILL = "removelistbill";
	/**
	 * Key, and also the stored value, of the marker that the next save was started by an upload or
	 * a removal, so afterDoOperation can hide that save's message.
	 */
	protected static final String IS_UP_LOAD_SAVE = "isUpLoadSave";
	/**
	 * App key and parameter name read at the root org; when the parameter is true, the upload and
	 * attachment fields are hidden and the list field depends on OPEN status instead.
	 */
	protected static final String ENABLE_FIELD = "enable";
	protected static final String REBM = "rebm";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 清单引入F7元素注册打开清单
		registerTenListBillF7();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 根据项目、开标类型、系统参数及单据状态设置清单相关字段的显示
		setTenListBillVisible();
	}

	/**
	 * 设置投标清单字段显示
	 */
	protected void setTenListBillVisible() {
		// There are three outcomes: with no project or the project's list switch off, all three
		// fields are hidden; with an open type other than business or multi, all are hidden too;
		// otherwise the system parameter chooses between the branches below.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject bidProject = (DynamicObject) dataEntity.getDynamicObject("bidproject");
		if (null != bidProject && bidProject.getBoolean("isenablelist")) {
			String openType = dataEntity.getString("opentype");
			if (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)
					|| BidOpenTypeEnum.MULTI.getValue().equals(openType)) {
				boolean isVisible = false;
				// Example: with the parameter false and status SAVE, all three fields show, and
				// with status OPEN only supplier_listbill shows. With the parameter true and
				// status OPEN, only supplier_listbill shows; in any other status none of them
				// show.
				boolean enable = SystemParamHelper.getSystemParameter(REBM, OrgUnitHelper.ROOT_ORG_ID, ENABLE_FIELD);
				if (!enable) {
					isVisible = true;
					String billStatus = dataEntity.getString("billstatus");
					if (BillStatusEnum.DISBEGIN.getVal().equals(billStatus)
							|| BillStatusEnum.SAVE.getVal().equals(billStatus)) {
						this.getView().setVisible(Boolean.TRUE, new String[] { SUPPLIER_LISTBILL_UPLOAD });
						this.getView().setVisible(Boolean.TRUE, new String[] { SUPPLIER_LISTATTACH });
					}else{
						this.getView().setVisible(Boolean.FALSE, new String[] { SUPPLIER_LISTBILL_UPLOAD });
						this.getView().setVisible(Boolean.FALSE, new String[] { SUPPLIER_LISTATTACH });
					}
				}else {
					this.getView().setVisible(Boolean.FALSE, new String[] { SUPPLIER_LISTBILL_UPLOAD });
					this.getView().setVisible(Boolean.FALSE, new String[] { SUPPLIER_LISTATTACH });
					String billStatus = dataEntity.getString("billstatus");
					if (BillStatusEnum.OPEN.getVal().equals(billStatus)) {
						isVisible = true;
					}
				}
				this.getView().setVisible(isVisible, new String[] { "supplier_listbill" });
				return;
			}
			this.getView().setVisible(Boolean.FALSE, new String[] { SUPPLIER_LISTBILL_UPLOAD });
			this.getView().setVisible(Boolean.FALSE, new String[] { SUPPLIER_LISTATTACH });

			this.getView().setVisible(Boolean.FALSE, new String[] { "supplier_listbill" });
			return;
		}
		this.getView().setVisible(Boolean.FALSE, new String[] { SUPPLIER_LISTBILL_UPLOAD });
		this.getView().setVisible(Boolean.FALSE, new String[] { SUPPLIER_LISTATTACH });
		this.getView().setVisible(Boolean.FALSE, new String[] { "supplier_listbill" });
	}

	/**
	 * 注册打开清单F7元素
	 * 
	 */
	protected void registerTenListBillF7() {
		// Intercepts the field's view-detail action, so clicking a linked list runs showF7FormBill
		// instead of the default base-data detail.
		BasedataEdit listBillF7 = this.getView().getControl("supplier_listbill");
		listBillF7.addBeforeF7ViewDetailListener(this::showF7FormBill);
	}

	/**
	 * 显示清单单据详情页
	 * 
	 * @param evt
	 */
	protected void showF7FormBill(BeforeF7ViewDetailEvent evt) {
		// Cancelling suppresses the default detail; the same primary key is then opened in the
		// view form, in read-only status, on a new main tab.
		evt.setCancel(true);
		BillShowParameter param = new BillShowParameter();
		param.setFormId("relis_tenlistbill_view");
		param.setPkId(evt.getPkId());
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setStatus(OperationStatus.VIEW);
		this.getView().showForm(param);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Upload and removal are handled before the operation runs, while the grid selection they
		// depend on is still current.
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();

		// 点击上传清单工具栏按钮
		if (UPLOAD_LISTBILL.equals(operateKey)) {
			showUpLoadPage();
		} else if (REMOVE_LISTBILL.equals(operateKey)) {
			removeListBill();
		}
	}

	/**
	 * 上传清单列表
	 */
	protected void showUpLoadPage() {
		// 设置缓存 供应商状态明细行
		setOnSelectRowCache();

		// The row lookups below read the indexes just cached, not the live grid, so closedCallBack
		// can resolve the same rows again after the modal closes.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// 获取当前选中段落行
		DynamicObject curSectionEntry = getCurSectionEntry(dataEntity);
		if (null == curSectionEntry) {
			this.getView().showTipNotification("未获取到供应商信息");
			return;
		}

		// 获取当前选中供应商信息行
		DynamicObject curOpSupplierEntry = getCurOpSupplierEntry(curSectionEntry);
		if (null == curOpSupplierEntry || null == curOpSupplierEntry.getDynamicObject("supplier")) {
			this.getView().showTipNotification("未获取到供应商信息");
			return;
		}
		DynamicObject supplier = curOpSupplierEntry.getDynamicObject("supplier");
		Long billId = (Long) this.getModel().getDataEntity().getPkValue();
		FormShowParameter showForm = new FormShowParameter();
		showForm.setFormId("resp_importpage");
		showForm.getOpenStyle().setShowType(ShowType.Modal);
		String billFormId = this.getModel().getDataEntityType().getName();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("BillFormId", billFormId);
		params.put("BillEntryId", "rebm_bidopen");
		// 供应商ID
		params.put("officialSupplier", supplier.getPkValue().toString());
		// 开标汇总表ID
		params.put("PKID", billId);

		// The bid project is dereferenced without a null check, so upload requires the bill to
		// have a project set.
		DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
		params.put("bidprojectID", bidProject.getPkValue());
		String sectionName = curSectionEntry.getString("sectionname");
		params.put("sectionname", sectionName);
		showForm.setCustomParams(params);
		// The action id UPLOAD_LISTBILL sends the modal's close to the upload branch of
		// closedCallBack; the cached indexes stay in place until that callback runs.
		showForm.setCloseCallBack(new CloseCallBack(this, UPLOAD_LISTBILL));
		this.getView().showForm(showForm);
	}

	/**
	 * 取消上传清单
	 */
	protected void removeListBill() {
		// 设置缓存 供应商状态明细行
		setOnSelectRowCache();

		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// 获取当前选中段落行
		DynamicObject curSectionEntry = getCurSectionEntry(dataEntity);
		if (null == curSectionEntry) {
			this.getView().showTipNotification("未获取到供应商信息");
			return;
		}
		// 获取当前选中供应商信息行
		DynamicObject curOpSupplierEntry = getCurOpSupplierEntry(curSectionEntry);
		if (null == curOpSupplierEntry) {
			this.getView().showTipNotification("未获取到供应商信息");
			return;
		} else if (null == curOpSupplierEntry.getDynamicObject("supplier_listbill")) {
			this.getView().showTipNotification("没有已上传的清单");
			return;
		}

		// Deletes the stored list, its tab data and its attachments, and clears the row's fields
		// in memory; the refresh and save that follow persist the cleared row.
		deleteTenListEntry(curOpSupplierEntry);
		this.updateViewAndSaveListBill();

		// Indexes are removed only on success; the early returns above leave them cached.
		getPageCache().remove(SECTION_ROW_INDEX);
		getPageCache().remove(SUPPLIER_ROW_INDEX);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		@SuppressWarnings("unchecked")
		Map<String, String> returndata = (Map<String, String>) e.getReturnData();
		// 上传清单回调
		if (actionId.equals(UPLOAD_LISTBILL) && returndata != null) {
			// newId is the key of the list the import page created, loaded through the F7 entity.
			// If it loads nothing, a failure message is shown and the cached indexes are kept.
			DynamicObject tenListObj = BusinessDataServiceHelper.loadSingle(returndata.get("newId"),
					"relis_tenlistbill_f7");

			if (null == tenListObj) {
				this.getView().showMessage("投标清单上传失败！");
				return;
			}

			// The rows are located again from the cached indexes because the grid selection may
			// have changed while the modal was open.
			DynamicObject dataEntity = this.getModel().getDataEntity(true);

			// 获取当前选中段落行
			DynamicObject curSectionEntry = getCurSectionEntry(dataEntity);
			if (null == curSectionEntry) {
				this.getView().showTipNotification("未获取到供应商信息！");
				return;
			}

			// 获取当前选中供应商信息行
			DynamicObject curOpSupplierEntry = getCurOpSupplierEntry(curSectionEntry);
			if (null == curOpSupplierEntry) {
				this.getView().showTipNotification("未获取到供应商信息！");
				return;
			}
			// 1.先判断当前供应商信息行是否已上传清单，如果存在，先删除已有的清单及其围列表
			deleteTenListEntry(curOpSupplierEntry);

			// 2.设置供应商围列表附件
			DynamicObjectCollection attachEntryColl = curOpSupplierEntry
					.getDynamicObjectCollection(SUPPLIER_LISTATTACH);
			// The value returned under the rebm_bidopen key is loaded as an attachment record and
			// linked through fbasedataid on a new row of the attachment entry.
			DynamicObject addNew = attachEntryColl.addNew();
			DynamicObject attachBdObj = BusinessDataServiceHelper.loadSingle(returndata.get("rebm_bidopen"),
					BD_ATTACHMENT);
			addNew.set("fbasedataid", attachBdObj);

			// 3.设置供应商信息行及上传的投标清单
			curOpSupplierEntry.set("supplier_listbill", tenListObj);

			// 4.更新view & model,并保存单据
			this.updateViewAndSaveListBill();

			getPageCache().remove(SECTION_ROW_INDEX);
			getPageCache().remove(SUPPLIER_ROW_INDEX);
		} else if (actionId.equals(UPLOAD_LISTBILL)) {
			// 未上传直接关闭，清除缓存的选中行
			getPageCache().remove(SECTION_ROW_INDEX);
			getPageCache().remove(SUPPLIER_ROW_INDEX);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// 保存单据
		if ("save".equals(operateKey)) {
			// 如果是通过上传清单或取消上传按钮调用的保存，隐藏上传成功提示框
			String isUpLoadFlag = (String) getPageCache().get(IS_UP_LOAD_SAVE);
			// Any non-null value counts; it is removed after one save, so a later save started by
			// the user shows its message again.
			if (null != isUpLoadFlag) {
				afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
				getPageCache().remove(IS_UP_LOAD_SAVE);
			}
		}
	}

	/**
	 * The grid is refreshed before saving so it shows the changed row, and the flag is put before
	 * invokeOperation because afterDoOperation reads it during that save.
	 */
	protected void updateViewAndSaveListBill() {
		this.getView().updateView("supplierentry");
		getPageCache().put(IS_UP_LOAD_SAVE, IS_UP_LOAD_SAVE);
		this.getView().invokeOperation("save");
	}

	/**
	 * 设置缓存 供应商状态明细行
	 */
	protected void setOnSelectRowCache() {
		// Only the first selected row of each grid is kept. Example: section row 1 with supplier
		// rows 2 and 4 selected stores "1" and "2". Nothing is written when no supplier row is
		// selected, so any earlier indexes stay.
		EntryGrid entryGrid = getControl("bidsection");
		int[] selectRows = entryGrid.getSelectRows();

		EntryGrid subEntryGrid = getControl("supplierentry");
		int[] subSelectRows = subEntryGrid.getSelectRows();
		if (subSelectRows.length > 0) {
			getPageCache().put(SECTION_ROW_INDEX, String.valueOf(selectRows[0]));
			getPageCache().put(SUPPLIER_ROW_INDEX, String.valueOf(subSelectRows[0]));
		}
	}

	/**
	 * 获取当前选中供应商信息行
	 * 
	 * @param curSectionEntry
	 * @return
	 */
	protected DynamicObject getCurOpSupplierEntry(DynamicObject curSectionEntry) {
		if (null == curSectionEntry) {
			return null;
		}
		// The index is relative to the supplier entry of the given section; for example, a cached
		// "2" returns that section's third supplier row.
		Object supplierRowIndex = getPageCache().get(SUPPLIER_ROW_INDEX);
		if (null == supplierRowIndex) {
			return null;
		}
		DynamicObjectCollection supplierEntryColl = curSectionEntry.getDynamicObjectCollection("supplierentry");
		if (supplierEntryColl.size() == 0) {
			return null;
		}
		return (DynamicObject) supplierEntryColl.get(Integer.valueOf((String) supplierRowIndex));
	}

	/**
	 * 获取当前选中段落行
	 * 
	 * @param dataEntity
	 * @return
	 */
	protected DynamicObject getCurSectionEntry(DynamicObject dataEntity) {
		// Null is returned when nothing is cached or the bill has no sections; otherwise the
		// cached string is parsed and used as a position in bidsection.
		Object sectionRowIndex = getPageCache().get(SECTION_ROW_INDEX);
		if (null == sectionRowIndex) {
			return null;
		}
		DynamicObjectCollection sectionEntryColl = dataEntity.getDynamicObjectCollection("bidsection");
		if (sectionEntryColl.size() == 0) {
			return null;
		}
		return (DynamicObject) sectionEntryColl.get(Integer.valueOf((String) sectionRowIndex));
	}

	/**
	 * 删除已上传的清单及其围列表
	 * 
	 * @param supplierEntry
	 */
	protected void deleteTenListEntry(DynamicObject supplierEntry) {
		// When no list is linked this does nothing, and any attachment rows are left as they are.
		if (null == supplierEntry || null == supplierEntry.getDynamicObject("supplier_listbill")) {
			return;
		}

		DynamicObject tenListBill = (DynamicObject) supplierEntry.getDynamicObject("supplier_listbill");

		// Both sets collect primary keys for the batch deletes by id below.
		Set<Object> needDelAttachIdSet = new HashSet<>();
		Set<Object> needDelTenListSet = new HashSet<>();

		// 1.删除供应商明细行围列表附件
		DynamicObjectCollection listAttachColl = supplierEntry.getDynamicObjectCollection(SUPPLIER_LISTATTACH);
		if (listAttachColl.size() > 0) {
			for (int i = 0; i < listAttachColl.size(); i++) {
				DynamicObject listAttach = (DynamicObject) listAttachColl.get(i);
				DynamicObject attachObj = listAttach.getDynamicObject("fbasedataid");
				if (null != attachObj) {
					needDelAttachIdSet.add(attachObj.getPkValue());
				}
			}
			// Rows are removed in memory only; the change persists when the caller saves the bill.
			listAttachColl.clear();
		}

		// 2.删除供应商明细行清单
		supplierEntry.set("supplier_listbill", null);
		// The key is taken from the reference captured before the field was set to null.
		needDelTenListSet.add(tenListBill.getPkValue());

		// 3.删除清单
		deleteTenListBill(needDelTenListSet);

		// 4.删除围列表附件
		removeTenListAttach(needDelAttachIdSet);
	}

	/**
	 * 删除投标清单
	 * 
	 * @param needDelTenListSet
	 */
	protected void deleteTenListBill(Set<Object> needDelTenListSet) {
		if (needDelTenListSet.isEmpty()) {
			return;
		}
		// Deletes the list bills themselves, then the rows of the six related entities whose
		// listbill field points at them.
		DeleteServiceHelper.delete("relis_tenlistbill",
				new QFilter[] { new QFilter("id", "in", needDelTenListSet) });

		// 删除清单标页数据
		deleteListBillTabData(needDelTenListSet);
	}

	/**
	 * 删除清单标页数据
	 * 
	 * @param listBillIdSet
	 */
	protected void deleteListBillTabData(Set<Object> listBillIdSet) {
		// One filter array, matching on listbill against the deleted list ids, is shared by all
		// six deletes.
		QFilter[] qfilters = new QFilter[] { new QFilter("listbill", "in", listBillIdSet) };
		// 编制说明
		DeleteServiceHelper.delete("relis_bidcompiledescpt", qfilters);
		// 清单汇总表
		DeleteServiceHelper.delete("relis_bidsummarytable", qfilters);
		// 特殊项目
		DeleteServiceHelper.delete("relis_bidspecialprj", qfilters);
		// 价格信息表
		DeleteServiceHelper.delete("relis_bidmscost_price", qfilters);
		// 费率信息表
		DeleteServiceHelper.delete("relis_bidmscost_rate", qfilters);
		// 增补清单
		DeleteServiceHelper.delete("relis_bidaugmentlist", qfilters);
	}

	/**
	 * 删除围列表附件
	 * 
	 * @param needDelAttachIdSet
	 */
	protected void removeTenListAttach(Set<Object> needDelAttachIdSet) {
		// An empty set returns early, so no delete is issued when the rows held no attachment.
		if (needDelAttachIdSet.isEmpty()) {
			return;
		}
		DeleteServiceHelper.delete(BD_ATTACHMENT,
				new QFilter[] { new QFilter("id", "in", needDelAttachIdSet) });
	}
}
