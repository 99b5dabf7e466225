/*
 * Limits a bid-list picker to audited, latest-version bid lists of the bidding type that are not
 * yet tied to a bid project and, when the edited bill has an org, belong to that org. Records
 * picked are opened in the bid-list bill form.
 */
package kd.repc.npbm.formplugin.bidlist.f7;

import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.repc.common.enums.BillStatusEnum;

/**
 * 招标清单单据F7字段选择监听器，过滤已审核的最新版本招标清单单据
 */
public class ReBidListBillF7SelectListener extends AbstractF7SelectListener{

    protected static final String BIDDING = "bidding";

    public ReBidListBillF7SelectListener(AbstractBillPlugIn plugin, IDataModel dataModel) {
        super(plugin, dataModel);
    }

    /**
     * 选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The parent runs first, so any custom filter callback adds its conditions before the
        // fixed ones below, all in the same list.
        super.beforeF7Select(evt);
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("billstatus","=", BillStatusEnum.AUDITED.getVal()));
        qFilters.add(new QFilter("islatestversion","=", true));
        qFilters.add(new QFilter("billtype","=",BIDDING));
        // A bid list linked to no project can hold 0 or null, so both count as unassigned.
        qFilters.add(new QFilter("bidproject","=",0L).or(new QFilter("bidproject","=",null)));
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObject bidOrg = dataEntity.getDynamicObject("org");
        // When the edited bill has no org, no org condition is added.
        if (null != bidOrg){
            qFilters.add(new QFilter("org","=",bidOrg.getPkValue()));
        }
    }

    /**
     * 选择器详情查看事件
     */
    @Override
    protected String getF7ViewFormId(Object f7Id){
        return "relis_bidlistbill";
    }
}
