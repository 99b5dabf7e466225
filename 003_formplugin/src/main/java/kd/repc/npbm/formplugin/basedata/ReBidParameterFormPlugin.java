/*
 * Asks for confirmation when the integratetactics parameter changes, and rolls the field back if
 * the user answers No. propertyChanged stores the old value in the page cache before showing the
 * confirm box, and confirmCallBack reads it back under the same key.
 */
package kd.repc.npbm.formplugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ReBidParameterFormPlugin extends AbstractFormPlugin {
    protected static final String TACTICS_CHANGE = "tacticsChange";
    protected static final String INTEGRATETACTICS = "integratetactics";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取对象变化数据
        final ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        // 如果新旧值相同，不作处理
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }
        final String fieldKey = e.getProperty().getName();
        // 集成口径变更时提示确认
        if (INTEGRATETACTICS.equals(fieldKey)) {
            // The label defaults to the first option for any new value other than "2" or "3".
            String tactics="苍穹";
            if("2".equals(newVal)) {
                tactics="EAS";
            }else if("3".equals(newVal)) {
                tactics="建筑";
            }
            // A null old value is cached as an empty string, so a rollback then sets the field to
            // empty.
            this.getPageCache().put(INTEGRATETACTICS, oldVal == null ? "" : oldVal.toString());
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(TACTICS_CHANGE, this);
            this.getView().showConfirm("切换后供应商管理的合同评估、招标管理的引入合约规划以及订单管理的采购合同将全部来源于"+tactics+"，且未提交的合同字段将会被清空，确认切换吗？", MessageBoxOptions.YesNo, callBackListener);
            return;
        }

    }
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a No answer to the tactics-change prompt acts; Yes keeps the new value.
        if (StringUtils.equals(TACTICS_CHANGE, messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
            DynamicObject dataEntity = getModel().getDataEntity();
            String integrateTactics=dataEntity.getString("integratetactics");
            // On No, the field is set back to the value it had before the change.
            String oldTactics=this.getPageCache().get(INTEGRATETACTICS);
            // If the cache holds nothing, the current value is written back, leaving the field
            // unchanged.
            if (oldTactics == null) {
                oldTactics=integrateTactics;
            }
            dataEntity.set("integratetactics",oldTactics);
            this.getView().updateView("integratetactics");
        }

    }
}
