/*
 * Drives a list of invitation announcements. initialize hooks setFilter and beforePackageData onto
 * the billlistap list. The filter keeps released bidproject announcements of entity
 * npbm_announcement whose sign-up deadline has not passed, plus any serialized filterInfo, and
 * packaging sets each row's status by comparing that deadline with the current time. A hyperlink
 * click opens the focused announcement's page built by TemplateManageHelper, and more than five
 * rows reveal a see-more panel.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.formplugin.bill.helper.TemplateManageHelper;

/**
 * 无标化招标公告插件
 */
public class PortalCardInvPlugin extends AbstractFormPlugin implements HyperLinkClickListener, BeforePackageDataListener {
    public static String BILL_LIST_AP = "billlistap";

    
    /**
     * 注册列表过滤和数据包装监听
     */
    public void initialize() {
        ((BillList) this.getControl(BILL_LIST_AP)).addSetFilterListener(setFilterEvent -> {
            this.setFilter(setFilterEvent);
        });
        ((BillList) this.getControl(BILL_LIST_AP)).addBeforePackageDataListener(BeforePackageDataEvent -> {
            this.beforePackageData(BeforePackageDataEvent);   
        });
    }
    /**
     * 实现数据包查询前rowData中数据的编辑
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event){
        DynamicObjectCollection pageData = event.getPageData();
        for (DynamicObject data : pageData) {
            Date recruitdeadline = data.getDate("signendtime");// 报名截止日期
            String formId = this.getView().getFormShowParameter().getFormId();
            // The form id is the same for every row, so on either resp form the first row returns
            // and no status is changed.
            if (!("resp_bidprojannosmall".equals(formId)) && !("resp_bidprojannolarge".equals(formId))) {
                // A passed deadline gives status D, and an open or missing one gives E. Because
                // the filter keeps only deadlines not yet reached, rows normally get E.
                if (judgeCloseDateNow(recruitdeadline)) {// 如果当前日期超过截止日期，相当于关闭。否则开启
                    data.set("status",  "D");
                } else {
                    data.set("status","E");
                }
            } else {
                return;
            }

        }
    }
    
    /**
     * Returns true only when the current time is strictly after endTime, and false for null.
     * Example: a deadline one second ago returns true, and a deadline equal to the current time
     * returns false.
     */
    public boolean judgeCloseDateNow(Date endTime) {
        
        if(endTime != null) {
            Date now = new Date();
            int compareTo = now.compareTo(endTime);
            if(compareTo > 0) {
                return true;
            } else {
                return false;
            }
        }else {
            return false;
        }

    }
        
    @Override
    public void registerListener(EventObject eventobject) {
        super.registerListener(eventobject);
        BillList billList = this.getView().getControl("billlistap");
        billList.addHyperClickListener(this);// 给列表上的hyperlabel 加点击监听事件
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperlinkclickevent) {
        // 弹出仅有查看功能的页面
        String browsertabname = (String) this.getView().getFormShowParameter().getCustomParam("browsertabname");
        BillList grid = (BillList) hyperlinkclickevent.getSource(); // 获得点击的列

        // The focused row's primary key must be a Long for this cast.
        Long annoId = (Long) grid.getFocusRowPkId();
        TemplateManageHelper detailInformationHelper = new TemplateManageHelper();
        // The helper builds the announcement show parameter from the npbm app, its invitation
        // title and the announcement id, and browsertabname is carried over from this form's own
        // parameters.
        FormShowParameter showParameter =detailInformationHelper.getAnnoShowParameter("npbm", detailInformationHelper.getAnnoInvititle(),annoId);
        showParameter.setCustomParam("browsertabname", browsertabname);
        // 弹窗显示页面
        this.getView().showForm(showParameter);

    }
    
    public void setFilter(SetFilterEvent e) {
        // 查询条件。招标公告类别：邀标，公告状态：已发布 公告单id :无标化，当前日期 在 报名截止日期之前
        IFormView view = this.getView();
        String filter = (String) view.getFormShowParameter().getCustomParam("filterInfo");
        QFilter qfilter = (new QFilter("annotype", "=", "bidproject")).and("billstatus", "=", BillStatusEnum.RELEASED.getVal())// 只获取邀标类别的公告
            .and("entitytypeid", QCP.equals, "npbm_announcement")// 按照公告类型获取
            .and("signendtime",QCP.large_equals,new Date());// 报名截止日期未到当前日期
        // filterInfo, when present, is parsed from its serialized form and combined with and.
        if (!StringUtils.isEmpty(filter))
            qfilter.and(QFilter.fromSerializedString(filter));
        e.getQFilters().add(qfilter);
    }
    
    @Override
    public void afterBindData(EventObject eventobject) {
        super.afterBindData(eventobject);
        BillList billList = this.getView().getControl("billlistap");
        int dataCount = ((BillList)billList).getListModel().getDataCount();
        // Six or more rows show the see-more panel; five or fewer keep it hidden.
        if(dataCount >5) {
            this.getView().setVisible(true,"flexpanelap7"); // 看更多的横排面板
        }
    }
    

}
