// Part of the host stand-in: an open edit form of one record (a bill or a base-data record).
package standin;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillView extends FormView implements IBillView {

    BillView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        setStatus(status == BillOperationStatus.VIEW ? OperationStatus.VIEW : OperationStatus.EDIT);
    }

    /** refresh reloads the record from the store and binds it again, as the host does. */
    @Override
    protected OperationResult runOperation(String operationKey) {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject record = "refresh".equals(operationKey) && pk != null
                ? BusinessDataServiceHelper.loadSingle(pk, meta.entity()) : null;
        if (record == null) {
            return super.runOperation(operationKey);
        }
        model.setDataEntity(record);
        bind();
        return new OperationResult();
    }
}
