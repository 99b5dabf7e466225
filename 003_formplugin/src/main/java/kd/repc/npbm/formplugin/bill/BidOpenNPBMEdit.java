/*
 * Customises the bid opening edit form. It sends the base form's child forms to their npbm
 * variants, and when a supplier's tender price or tax rate changes it recomputes that row's VAT
 * and price excluding VAT. The recalculation reads the focused rows of the section and supplier
 * grids and works out the figures from the stored entry values. It then writes them back through
 * the model and refreshes the supplier grid.
 */
package kd.repc.npbm.formplugin.bill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.scm.bid.formplugin.bill.BidOpenEditUI;

public class BidOpenNPBMEdit extends BidOpenEditUI {


    /**
     * Maps base form keys to npbm form ids; any other key gives null.
     */
    public String getOpenFormId(String formType) {
        switch (formType) {
            case "extract_proficient":
                return "npbm_extract_proficient";
            case "proficient_f7":
                return "npbm_proficient_f7";
            case "supplier_file":
                return "npbm_supplier_file";
            default:
                return null;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        // Only the first change in the set is examined. Setting a non-null value equal to the old
        // one returns early, while a change to null still goes on.
        ChangeData cd = event.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals("supplier_tenderprice", fieldKey)
                || StringUtils.equals("supplier_taxrate", fieldKey)) {
            DynamicObject bidOpen = (DynamicObject) this.getModel().getDataEntity(true);
            EntryGrid sectionEntryGrid = this.getView().getControl("bidsection");
            AbstractGrid.GridState sectionEntryState = sectionEntryGrid.getEntryState();
            int sectionEntryFocusRow = sectionEntryState.getFocusRow();
            EntryGrid supplierEntryGrid = this.getView().getControl("supplierentry");
            AbstractGrid.GridState supplierEntryState = supplierEntryGrid.getEntryState();
            int supplierEntryFocusRow = supplierEntryState.getFocusRow();
            int rowIndex;
            DynamicObject sectionEntryRow;
            // Nothing is computed unless a supplier row has focus; that row is read from the
            // supplier entries of the focused section row.
            if (supplierEntryFocusRow > -1) {
                rowIndex = sectionEntryFocusRow;
                sectionEntryRow = (DynamicObject)bidOpen.getDynamicObjectCollection("bidsection").get(rowIndex);
                DynamicObject supplierEntryRow = (DynamicObject)sectionEntryRow.getDynamicObjectCollection("supplierentry").get(supplierEntryFocusRow);
                BigDecimal supplier_tenderprice = supplierEntryRow.getBigDecimal("supplier_tenderprice");
                BigDecimal supplier_taxrate = supplierEntryRow.getBigDecimal("supplier_taxrate");
                // The rate is entered as a percentage, so 13 becomes 0.13; dividing by 100 always
                // has an exact result.
                supplier_taxrate = supplier_taxrate.divide(new BigDecimal("100"));
                BigDecimal tax = BigDecimal.ZERO;
                BigDecimal notTaxTenderPrice = BigDecimal.ZERO;
                // With a zero rate, the VAT is zero and the price excluding VAT equals the tender
                // price. With a negative rate or a price of zero or below, the fields are left
                // unchanged.
                if (supplier_taxrate.compareTo(BigDecimal.ZERO) <= 0 || supplier_tenderprice.compareTo(BigDecimal.ZERO) <= 0) {
                    if (supplier_taxrate.compareTo(BigDecimal.ZERO) == 0) {
                        this.getModel().setValue("supplier_exceptvat", supplier_tenderprice, supplierEntryFocusRow);
                        this.getModel().setValue("supplier_pricevat", BigDecimal.ZERO, supplierEntryFocusRow);
                        this.getView().updateView("supplierentry");
                    }
                } else {
                    // The tender price includes tax, so tax = price × rate / (1 + rate), rounded
                    // to 2 decimals with rounding mode 4 (half up). Example: a price of 113 at 13
                    // gives 14.69 / 1.13 = 13.00 tax and 100.00 excluding VAT.
                    BigDecimal multiplyNumber = supplier_tenderprice.multiply(supplier_taxrate);
                    BigDecimal addNumbner = supplier_taxrate.add(new BigDecimal(1));
                    tax = multiplyNumber.divide(addNumbner, 2, 4);
                    notTaxTenderPrice = supplier_tenderprice.subtract(tax);
                    this.getModel().setValue("supplier_pricevat", tax, supplierEntryFocusRow);
                    this.getModel().setValue("supplier_exceptvat", notTaxTenderPrice, supplierEntryFocusRow);
                    this.getView().updateView("supplierentry");
                }
            }
        }

    }

    /**
     * Returns a fixed record id; no lookup is done.
     */
    public Long getDecideWay() {
        return 500440646276878336L;
    }
}
