/*
 * Prepares the save and submit operations of the document bill. It requests the bid project and
 * list entry fields that ReDocumentEditBillValidator reads. It then registers that validator so
 * its checks run for the operation.
 */
package kd.repc.npbm.opplugin.bill.document;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 行编招标文件保存、提交
 */
public class ReDocumentEditBillSaveAndSubmitOpPlugin extends AbstractOperationServicePlugIn {

    protected static final String UPDATE_BID_LIST = "updateBidList";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bidproject");
        fieldKeys.add("listentry");
        fieldKeys.add("listentry_listbill");
        fieldKeys.add("listentry_sectionname");
        fieldKeys.add("listentry_isauditsync");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // A new validator is added per operation; it picks the checks to run from the operate key.
        ReDocumentEditBillValidator validator = new ReDocumentEditBillValidator();
        e.addValidator(validator);
    }

}
