/*
 * Shows a waiting page with a progress bar that polls whether every decision section passed in the
 * "sectionids" custom parameter has reached signed status. afterBindData stores the open time in
 * the page cache and starts the bar. Each onProgress tick then does one of three things: it sets
 * "is" to "yes" and closes once all sections are signed, advances the bar by elapsed seconds, or
 * sets "is" to "no" and closes after 40 seconds. beforeClosed turns that cached status into a
 * success map returned to the opening form.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;

/**
 * @description PageToWait
 */
public class RebmPageToWait extends AbstractFormPlugin implements ProgresssListener {

    private IBidDecisionService service = new BidDecisionServiceImpl();

    /**
     * Key of the progress bar control; every lookup of the bar in this page goes through it.
     */
    private static final String PROGRESS = "progressbarap";

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getView().getControl(PROGRESS);
        // Registering here makes the bar call onProgress on each tick once start() runs in
        // afterBindData.
        progressBar.addProgressListener(this);
    }

    /**
     * 页面绑定后
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long time = new Date().getTime();
        // The start time is stored only when absent, so a second data bind keeps the first
        // timestamp and the 40-second limit counts from the first open.
        if (this.getPageCache().get("time") == null) {
            this.getPageCache().put("time", time.toString());
        }
        //控件赋值
        ProgressBar progressBar = this.getView().getControl(PROGRESS);
        progressBar.setPercent(0, "正在生成战略协议 。。。");
        progressBar.start();
    }

    /**
     * 进度条进度
     */
    @Override
    public void onProgress(ProgressEvent event) {
        String status = getPageCache().get("is");
        if (StringUtils.equals("yes", status)){
            this.getView().close();
        } 
        this.getView().getFormShowParameter().getCustomParam("decisionId");
        List<Object> signSectionIdList = (List<Object>)this.getView().getFormShowParameter().getCustomParam("sectionids");
        ProgressBar progressBar = this.getView().getControl(PROGRESS);
        String beforeString = this.getPageCache().get("time");
        if (beforeString != null) {
            Date before = new Date(Long.parseLong(beforeString));
            Date now = new Date();
            long time = now.getTime() - before.getTime();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            // SECOND is the seconds-of-minute field of the elapsed instant; for 25,000 ms elapsed
            // it is 25, so the bar shows 50.
            int second = cal.get(Calendar.SECOND);
            // Signing is checked before the time limit, so success at second 39 still wins; from
            // second 40 on the page records "no" and closes.
            if (checkIsSign(signSectionIdList)) {
                progressBar.setPercent(100, "签约成功。");
                event.setProgress(100);
                this.getPageCache().put("is", "yes");
                getView().close();
            } else if (second < 40) {
                event.setProgress(second*2);
            } else {
                this.getPageCache().put("is", "no");
                progressBar.stop();
                getView().close();
            }

        }
    }

    /**
     * 操作前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        args.getSource();
    }

    /**
     * 页面关闭
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String status = this.getPageCache().get("is");
        if (StringUtils.equals("yes", status)) {
            this.getView().showSuccessNotification("合同推送成功。");
        }
        Map<String, Object> map = new HashMap();
        // A null status means the page closed before any check decided, reported as "wait"; "yes"
        // and "no" map to "true" and "false".
        if (status == null){
            map.put("success","wait");
        }
        if (StringUtils.equals("yes", status)) {
            map.put("success","true");
        } else if (StringUtils.equals("no", status)){
            map.put("success","false");
        }
        getView().returnDataToParent(map);
    }

    /**
     * 检查标段是否签约
     */
    private boolean checkIsSign(List<Object> signSectionIdList) {
        //是否已签约
        DynamicObjectCollection  signedList = QueryServiceHelper.query("rebm_decisionsection","id",
                new QFilter[]{new QFilter("id", "in", signSectionIdList),new QFilter("signstatus", "=", "signed")});
        // Only the listed sections whose signstatus is signed are counted, and all must be signed:
        // three ids with two signed rows give false.
        return signedList.size() == signSectionIdList.size();
    }
}
