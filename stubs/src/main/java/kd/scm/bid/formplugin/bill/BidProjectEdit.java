// Stand-in for the base bidding module's BidProjectEdit (the bid project's edit form plug-in), with only the members that this project calls.
// It asks the user to confirm a change of the purchase model (callback id "purmodel", which the subclass answers);
// its other event methods do nothing. It offers the subclass the sum of the project entries' amounts,
// the carry-over of an official supplier's details onto a supplier row, the preparation of the
// single section of a bill without multiple sections, and the comparison of two dates.
package kd.scm.bid.formplugin.bill;

import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BidProjectEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    public static final String SUPPLIER_ENTRY_ENTITY = "supplierentry";

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("purmodel".equals(e.getProperty().getName()) && e.getChangeSet()[0].getNewValue() != null
                && !e.getChangeSet()[0].getNewValue().equals(e.getChangeSet()[0].getOldValue())) {
            getView().showConfirm("采购模式已变更，是否按新的采购模式调整采购明细？", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("purmodel", this));
        }
    }

    /** The sum of a field over the project entries of every section. */
    public double getAllAmountByEntryKey(String entryFieldKey) {
        double sum = 0;
        for (DynamicObject section : getModel().getEntryEntity("bidsection")) {
            for (DynamicObject row : section.getDynamicObjectCollection("projectentry")) {
                if (row.getBigDecimal(entryFieldKey) != null) {
                    sum += row.getBigDecimal(entryFieldKey).doubleValue();
                }
            }
        }
        return sum;
    }

    /** Writes the official supplier's default contact and its address onto the supplier row. */
    public void carryInfosBySupplier(IDataModel model, Long supplierId, int rowIndex, DynamicObject supplierRow) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "resm_official_supplier");
        if (supplier == null) {
            return;
        }
        for (DynamicObject link : supplier.getDynamicObjectCollection("entry_linkman")) {
            if (link.getBoolean("isdefault_linkman")) {
                supplierRow.set("suppliercontact", link.get("contactperson"));
                supplierRow.set("contactphone", link.get("contactphone"));
                supplierRow.set("email", link.get("contactemail"));
                supplierRow.set("fax", link.get("contactfax"));
            }
        }
        supplierRow.set("address", supplier.get("company_address"));
    }

    /** A bill without multiple sections has one supplier section: it is made when missing and selected. */
    public void setSingleSectionStatus() {
        DynamicObjectCollection sections = getModel().getEntryEntity("bidrollsection");
        if (sections.isEmpty()) {
            getModel().createNewEntryRow("bidrollsection");
        }
        EntryGrid grid = getView().getControl("bidrollsection");
        grid.selectRows(new int[]{0});
    }

    /** Negative when a is earlier than b, zero when equal, positive when later. */
    public int compareDate(Date a, Date b) {
        return a.compareTo(b);
    }
}
