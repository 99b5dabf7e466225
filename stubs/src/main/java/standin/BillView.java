// Part of the host stand-in: an open edit form of one record (a bill or a base-data record).
package standin;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

public class BillView extends FormView implements IBillView {

    BillView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        setStatus(status == BillOperationStatus.VIEW ? OperationStatus.VIEW : OperationStatus.EDIT);
    }
}
