// Stand-in for the host platform's IBillView (an open bill edit form), with only the members that this project calls.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    void setBillStatus(BillOperationStatus status);
}
