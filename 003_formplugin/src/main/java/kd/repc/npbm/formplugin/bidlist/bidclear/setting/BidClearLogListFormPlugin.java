/*
 * Fills this page's history entry with the clearing log of one bid clearing setting. In
 * beforeBindData it reads the setting id from the custom parameter "bidClearSettingId" and loads
 * only that setting's log entry fields. It then appends one row per log row, copying the business
 * time and the business user.
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.setting;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.repc.common.util.MetaDataUtil;

/**
 * ClassName: BidClearLogListFormPlugin
 * Description: 开标记录清标历史
 * 报价清标设置页面点击 "清标历史" 按钮
 * 打开这个页面
 */
public class BidClearLogListFormPlugin extends AbstractFormPlugin {
    public static final String LOGENTRY = "logentry";
    public static final String LOGENTRY_BIZTIME = "logentry_biztime";
    public static final String LOGENTRY_BIZUSER = "logentry_bizuser";

    @Override
    public void beforeBindData(EventObject e) {
        Object bidClearSettingId = this.getView().getFormShowParameter().getCustomParam("bidClearSettingId");
        // A missing id or an id of 0 leaves the entry empty and returns before
        // super.beforeBindData runs; a non-numeric value makes Long.parseLong throw.
        if (bidClearSettingId == null || Long.parseLong(bidClearSettingId.toString()) == 0) {
            return;
        }
        DynamicObject bidClearSetting = BusinessDataServiceHelper.loadSingle(bidClearSettingId,
                MetaDataUtil.getEntityId(getModel().getDataEntityType().getAppId(),"bidclearsetting"),
                String.join(",", LOGENTRY, LOGENTRY_BIZTIME, LOGENTRY_BIZUSER));
        DynamicObjectCollection logEntryColl = bidClearSetting.getDynamicObjectCollection(LOGENTRY);
        // 历史记录分录
        DynamicObjectCollection dataEntryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(LOGENTRY);
        // Rows are appended after whatever the model entry already holds, in the stored order of
        // the setting's log.
        for (DynamicObject logEntryRow : logEntryColl) {
            DynamicObject addNew = dataEntryColl.addNew();
            addNew.set(LOGENTRY_BIZTIME, logEntryRow.get(LOGENTRY_BIZTIME));
            addNew.set(LOGENTRY_BIZUSER, logEntryRow.get(LOGENTRY_BIZUSER));
        }
        super.beforeBindData(e);
    }
}
