/*
 * Used on the history version of the bid-opening summary, this hooks only the supplier_listbill
 * field's view-detail action. Instead of the default detail, it opens the linked tender list by
 * the same primary key in the read-only relis_tenlistbill_view form on a new main tab. No upload,
 * removal or visibility logic is applied here.
 */
package kd.repc.npbm.formplugin.bidlist.bidopen;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

/**
 * 买标清单开标汇总表历史版本编辑界面插件扩展
 *
 */
public class ReBidOpenHistoryForListBillFormPlugin extends AbstractBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 清单引入F7元素注册打开清单
		registerTenListBillF7();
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
