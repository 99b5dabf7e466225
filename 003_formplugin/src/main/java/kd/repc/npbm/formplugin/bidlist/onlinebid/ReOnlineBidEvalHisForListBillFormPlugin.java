/*
 * Variant for historical evaluations: it takes the bid opening bill named by the record's own
 * bidopenid. Only when that id is 0 does it fall back to the parent's project-based query for an
 * open bill.
 */
package kd.repc.npbm.formplugin.bidlist.onlinebid;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *  专家参与的历史项目投标清单，不能用当前单据最后一次开标的数据，必须用当前对应单据的开标数据
 */
public class ReOnlineBidEvalHisForListBillFormPlugin extends ReOnlineBidEvalForListBillFormPlugin {
    protected static final String BIDOPEN_ID = "bidopenid";

    @Override
    protected DynamicObject getBidOpenBill(DynamicObject dataEntity) {
        long bidOpenId = dataEntity.getLong(BIDOPEN_ID);
        if (bidOpenId == 0){
            return super.getBidOpenBill(dataEntity);
        }
        // The whole bill is loaded by id, so every field that setTenListBilltoEntrys reads is
        // available.
        return BusinessDataServiceHelper.loadSingle(bidOpenId,"rebm_bidopen");
    }
}
