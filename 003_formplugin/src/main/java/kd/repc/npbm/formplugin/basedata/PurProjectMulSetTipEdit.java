/*
 * Shows a tip passed in by the opening form and reports the user's choice back. beforeBindData
 * copies the tip parameter into the tip field. After the continue operation, the form returns the
 * string "continue" to its parent and closes; other operations leave it open.
 */
package kd.repc.npbm.formplugin.basedata;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PurProjectMulSetTipEdit extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		String regTip = (String)this.getView().getFormShowParameter().getCustomParam("tip");
		getModel().setValue("tip", regTip);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		String key=operate.getOperateKey();
		if("continue".equals(key)) {
			getView().returnDataToParent("continue");
			getView().close();
		}
	}
}
