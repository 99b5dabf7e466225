/*
 * Keeps four header threshold fields in strictly ascending order and uses them to choose
 * background colours for cells of the dataentry grid. When a threshold is edited, propertyChanged
 * asks checkDeviationRateCanUpdate whether the new value still lies between the other thresholds.
 * A rejected value is put back and a tip is shown. A page-cache flag records whether an accepted
 * threshold edit has happened; beforeDoOperation blocks saveandquery while the flag is false, and
 * a successful saveandquery recolours the grid and clears it. Colouring divides each threshold by
 * 100, then setRowForeColor dispatches on which thresholds are null to a method that maps each
 * cell value to one of five colours.
 */
package kd.repc.npbm.formplugin.bidlist.bidclear.detailcom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * Nearly every member is protected, so a subclass can change the colours, the threshold fields and
 * their order, which entry fields get coloured, and which rows are skipped.
 */
public class ReDetailCompareTempFormPlugin extends AbstractBillPlugIn {

    /**
     * Page-cache key that is set to TRUE each time a threshold edit is rejected and rolled back.
     */
    protected static final String CACHENEEDTERM="cacheNeedTerm";
    /**
     * Page-cache key that holds the accepted-edit flag as the text true or false; this class reads
     * and writes it only through getDeviationRateIsChange and setDeviationRateIsChange.
     */
    protected static final String CACHEDEVIATIONRATECHANGE ="cacheDeviationRateChange";
    protected static final String TRUE = "true";
    protected static final String FALSE = "false";
    /**
     * Operation key whose start is gated by the accepted-edit flag and whose success resets that
     * flag.
     */
    protected static final String SAVEANDQUERY ="saveandquery";

    @Override
    public void afterBindData(EventObject e) {
        // The four threshold fields must be editable so the user can change the colour bands.
        this.setEnableTrue();
        // With a null argument, updateDataEntryCellColor returns at its first check, so no cell
        // style is sent from here unless an override passes field keys.
        this.updateDataEntryCellColor(null);
        // Marks the model as unchanged after binding, so opening the form does not count as a user
        // edit.
        this.getModel().setDataChanged(false);
        super.afterBindData(e);
    }

    protected void setEnableTrue() {
        this.getView().setEnable(Boolean.TRUE, new String[]{"reabiaslowlow","reasonablelow", "reasonablehigh", "reabiashighhigh"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is examined.
        ChangeData cd = e.getChangeSet()[0];
        Object newVal = cd.getNewValue();
        Object oldVal = cd.getOldValue();
        // An unchanged value ends the handler, but a cleared field (new value null) goes on.
        // BigDecimal.equals also compares scale, so 1.0 replaced by 1.00 still counts as a change.
        if (newVal != null && newVal.equals(oldVal)) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals("reabiaslowlow", fieldKey) || StringUtils.equals("reasonablelow", fieldKey) || StringUtils.equals("reasonablehigh", fieldKey) || StringUtils.equals("reabiashighhigh", fieldKey)) {
            // The flag is read before the check so it can be put back if the edit is rejected.
            boolean changedBefore = this.getDeviationRateIsChange();
            // The cast accepts null, and the check returns true for null, so clearing a threshold
            // is always accepted.
            boolean canUpdate = this.checkDeviationRateCanUpdate(fieldKey,(BigDecimal)newVal);
            // A rejected edit leaves the flag as it was before it.
            this.setDeviationRateIsChange(canUpdate);
            if (!canUpdate) {
                // Records in the page cache that a rejection and rollback took place.
                this.getPageCache().put(CACHENEEDTERM,TRUE);
                // Writes the previous value back into the model, which fires this handler again
                // with the old value as the new one.
                this.getModel().setValue(fieldKey, oldVal);
                // The restore fires propertyChanged again, which sets the flag.
                this.setDeviationRateIsChange(changedBefore);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // The flag is false when it was never set (for example, a freshly opened page), after the
        // last successful saveandquery, or when every edit since then was rejected. In these cases
        // the operation is cancelled before it runs.
        if (StringUtils.equals(SAVEANDQUERY, operateKey) && !this.getDeviationRateIsChange()) {
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        // Only a successful saveandquery hides the result message, recolours, and clears the flag.
        // A failed one leaves the flag set, so the user can retry.
        if (StringUtils.equals(SAVEANDQUERY, operateKey) && success) {
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
            this.updateDataEntryCellColor(null);
            this.setDeviationRateIsChange(false);
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * The colour getters return hex colour strings and are used only by the band methods below and
     * by updateDataEntryCellColor.
     */
    protected String getReaBiasHighHighColorValue() {
        return "#FF9D23";
    }

    protected String getReaSonableHighColorValue(){
        return "#FFE1B5";
    }
    protected String getReaSonableLowColorValue(){
        return "#C9F0CA";
    }
    protected String getBlankColorValue() {
        return "#FFF";
    }

    protected String getReaBiasLowLowColorValue(){
        return "#66CC6B";
    }

    /**
     * Each threshold getter returns the header value scaled by getDeviRateSetting, or null if the
     * field is empty.
     */
    protected BigDecimal getReaBiasLowLowData(){
        String propertyName = "reabiaslowlow";
        return getDeviRateSetting(propertyName);
    }

    protected BigDecimal getReaSonableLowData(){
        String propertyName = "reasonablelow";
        return getDeviRateSetting(propertyName);
    }
    protected BigDecimal getReaSonableHighData(){
        String propertyName = "reasonablehigh";
        return getDeviRateSetting(propertyName);
    }
    protected BigDecimal getReaBiasHighHighData(){
        String propertyName = "reabiashighhigh";
        return getDeviRateSetting(propertyName);
    }
    /**
     * Converts a percentage threshold to a fraction, so it can be compared directly with the entry
     * values.
     */
    protected BigDecimal getDeviRateSetting(String propertyName){
        BigDecimal oneHundred = new BigDecimal("100");
        BigDecimal deviRateSet = this.getModel().getDataEntity(true).getBigDecimal(propertyName);
        // Rounding mode 4 is ROUND_HALF_UP at four decimals, so 12.345 becomes 0.12345 and rounds
        // to 0.1235. A null setting stays null, which the colouring dispatch treats as an absent
        // bound.
        return deviRateSet == null ? null : deviRateSet.divide(oneHundred, 4, 4);
    }
    protected boolean getDeviationRateIsChange() {
        String deviationRateChange = this.getPageCache().get(CACHEDEVIATIONRATECHANGE);
        // A missing cache entry means no accepted edit has been recorded yet.
        if (deviationRateChange == null){
            return false;
        }
        // Boolean.valueOf returns true only for the text true, ignoring case; any other text reads
        // as false.
        return Boolean.valueOf(deviationRateChange);
    }

    protected void setDeviationRateIsChange(boolean isChange) {
        // Stored as text because the page cache holds strings.
        this.getPageCache().put(CACHEDEVIATIONRATECHANGE, String.valueOf(isChange));
    }

    /**
     * Builds one CellStyle for every row and every given field key, then sends them all to the
     * grid together. Null or empty input sends nothing, so existing styles stay as they are.
     */
    protected void updateDataEntryCellColor(String[] propertyNames) {
        if (propertyNames == null){
            return;
        }
        if (propertyNames != null && propertyNames.length == 0){
            return;
        }
        // The thresholds are read once per call rather than once per row.
        BigDecimal reaBiasLowLow = this.getReaBiasLowLowData();
        BigDecimal reaSonableLow = this.getReaSonableLowData();
        BigDecimal reaSonableHigh = this.getReaSonableHighData();
        BigDecimal reaBiasHighHigh = this.getReaBiasHighHighData();
        EntryGrid dataEntryGrid = (EntryGrid)this.getView().getControl("dataentry");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection dataEntryColl = dataEntity.getDynamicObjectCollection("dataentry");
        List<CellStyle> cellStyleList = new ArrayList<CellStyle>();
        // The previous row's result is passed into needContinue for the next row, so an override
        // can carry a decision across rows.
        boolean needContinue = false;
        for (int i = 0; i < dataEntryColl.size(); i++) {
            DynamicObject dataEntryRow = (DynamicObject)dataEntryColl.get(i);
            needContinue = this.needContinue(needContinue, dataEntryRow);
            if (!needContinue) {
                for (String propertyName : propertyNames) {
                    BigDecimal deviRate = dataEntryRow.getBigDecimal(propertyName);
                    CellStyle style = new CellStyle();
                    style.setRow(i);
                    style.setFieldKey(propertyName);
                    // An empty cell gets the blank colour and never reaches setRowForeColor, whose
                    // band methods call compareTo on the value.
                    if (deviRate == null) {
                        style.setBackColor(this.getBlankColorValue());
                    } else {
                        this.setRowForeColor(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
                    }
                    cellStyleList.add(style);
                }
            }
        }
        // A single call updates the whole grid. With no rows, the list sent is empty.
        dataEntryGrid.setCellStyle(cellStyleList);
    }
    /**
     * Picks a band method from which of the four thresholds are null. The sixteen null patterns
     * are each matched by exactly one branch, so every style gets a back colour. A band method
     * only compares against the thresholds it receives as non-null.
     */
    protected void setRowForeColor(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        if (reaBiasLowLow != null && reaSonableLow != null && reaSonableHigh != null && reaBiasHighHigh != null) {
            allExist(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow == null && reaSonableLow != null && reaSonableHigh != null && reaBiasHighHigh != null) {
            nullExitsExitsExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow != null && reaSonableLow == null && reaSonableHigh != null && reaBiasHighHigh != null) {
            exitsNullExitsExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow != null && reaSonableLow != null && reaSonableHigh == null &&  reaBiasHighHigh != null) {
            exitsExitsNullExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow != null && reaSonableLow != null && reaSonableHigh != null && reaBiasHighHigh == null) {
            exitsExitsExitsNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow != null && reaSonableLow == null && reaSonableHigh == null && reaBiasHighHigh != null) {
            exitsNullNullExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow == null && reaSonableLow != null && reaSonableHigh != null && reaBiasHighHigh == null) {
            nullExitsExitsNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow != null && reaSonableLow == null && reaSonableHigh != null && reaBiasHighHigh == null) {
            exitsNullExitsNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow == null && reaSonableLow == null && reaSonableHigh != null && reaBiasHighHigh != null) {
            nullNullExitsExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow != null && reaSonableLow != null && reaSonableHigh == null && reaBiasHighHigh == null) {
            exitsExitsNullNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow == null && reaSonableLow != null && reaSonableHigh == null && reaBiasHighHigh != null) {
            nullExitsNullExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow != null && reaSonableLow == null && reaSonableHigh == null && reaBiasHighHigh == null) {
            exitsNullNullNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow == null && reaSonableLow != null && reaSonableHigh == null && reaBiasHighHigh == null) {
            nullExitsNullNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow == null && reaSonableLow == null && reaSonableHigh != null && reaBiasHighHigh == null) {
            nullNullExitsNull(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow == null && reaSonableLow == null && reaSonableHigh == null && reaBiasHighHigh != null) {
            nullNullNullExits(reaBiasLowLow, reaSonableLow, reaSonableHigh, reaBiasHighHigh, deviRate, style);
        } else if (reaBiasLowLow == null && reaSonableLow == null && reaSonableHigh == null && reaBiasHighHigh == null) {
            allNull(style);
        }
    }

    /**
     * With no thresholds, every non-empty cell is blank.
     */
    protected void allNull(CellStyle style) {
        style.setBackColor(this.getBlankColorValue());
    }

    protected void nullNullNullExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        // A lone high-high bound colours values at or above it; for example, with a bound of 0.1,
        // the value 0.1 is coloured and 0.0999 is blank.
        if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
            style.setBackColor(this.getReaBiasHighHighColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }

    protected void nullNullExitsNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        // A lone reasonable-high bound colours everything at or above it, with no upper limit.
        if (deviRate.compareTo(reaSonableHigh) >= 0) {
            style.setBackColor(this.getReaSonableHighColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }
    protected void nullExitsNullNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        // Low bounds are inclusive from above: values at or below reasonablelow take its colour.
        if (deviRate.compareTo(reaSonableLow) <= 0) {
            style.setBackColor(this.getReaSonableLowColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }
    protected void exitsNullNullNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        // With only the low-low bound, values at or below it are coloured and all others are
        // blank.
        if (deviRate.compareTo(reaBiasLowLow) <= 0) {
            style.setBackColor(this.getReaBiasLowLowColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }

    protected void nullExitsNullExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        // Values at or below reasonablelow and values at or above reabiashighhigh are tested
        // separately; values between them are blank.
        if (deviRate.compareTo(reaSonableLow) <= 0) {
            style.setBackColor(this.getReaSonableLowColorValue());
        } else if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
            style.setBackColor(this.getReaBiasHighHighColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }

    protected void exitsExitsNullNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        if (deviRate.compareTo(reaBiasLowLow) <= 0) {
            style.setBackColor(this.getReaBiasLowLowColorValue());
        } else if (deviRate.compareTo(reaBiasLowLow) > 0 && deviRate.compareTo(reaSonableLow) <= 0){
            style.setBackColor(this.getReaSonableLowColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }

    protected void nullNullExitsExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        // With no low bounds, the reasonable-high band is [reasonablehigh, reabiashighhigh), and
        // values from reabiashighhigh upward take the high-high colour.
        if (deviRate.compareTo(reaSonableHigh) >= 0 && deviRate.compareTo(reaBiasHighHigh) < 0) {
            style.setBackColor(this.getReaSonableHighColorValue());
        } else if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
            style.setBackColor(this.getReaBiasHighHighColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }
    protected void exitsNullExitsNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        // Without the two inner-neighbour bounds, the low-low band and the reasonable-high band
        // are open-ended towards the middle and each other.
        if (deviRate.compareTo(reaBiasLowLow) <= 0) {
            style.setBackColor(this.getReaBiasLowLowColorValue());
        } else if (deviRate.compareTo(reaSonableHigh) >= 0) {
            style.setBackColor(this.getReaSonableHighColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }

    protected void nullExitsExitsNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        // Only the two reasonable bounds give two open-ended bands: values at or below
        // reasonablelow and values at or above reasonablehigh. The gap between them stays blank.
        if (deviRate.compareTo(reaSonableLow) <= 0) {
            style.setBackColor(this.getReaSonableLowColorValue());
        } else if (deviRate.compareTo(reaSonableHigh) >= 0) {
            style.setBackColor(this.getReaSonableHighColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }
    protected void exitsNullNullExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        // Only the outer bounds: values at or below reabiaslowlow and values at or above
        // reabiashighhigh are coloured.
        if (deviRate.compareTo(reaBiasLowLow) <= 0) {
            style.setBackColor(this.getReaBiasLowLowColorValue());
        } else if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
            style.setBackColor(this.getReaBiasHighHighColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }

    protected void exitsExitsExitsNull(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        if(deviRate.compareTo(reaBiasLowLow) <= 0) {
            style.setBackColor(this.getReaBiasLowLowColorValue());
        } else if (deviRate.compareTo(reaBiasLowLow) > 0 && deviRate.compareTo(reaSonableLow) <= 0){
            style.setBackColor(this.getReaSonableLowColorValue());
        } else if (deviRate.compareTo(reaSonableHigh) >= 0){
            style.setBackColor(this.getReaSonableHighColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }

    protected void exitsExitsNullExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        if(deviRate.compareTo(reaBiasLowLow) <= 0) {
            style.setBackColor(this.getReaBiasLowLowColorValue());
        } else if (deviRate.compareTo(reaBiasLowLow) > 0 && deviRate.compareTo(reaSonableLow) <= 0) {
            style.setBackColor(this.getReaSonableLowColorValue());
        } else if (deviRate.compareTo(reaBiasHighHigh) >= 0) {
            style.setBackColor(this.getReaBiasHighHighColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }

    protected void exitsNullExitsExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        if (deviRate.compareTo(reaBiasLowLow) <= 0){
            style.setBackColor(this.getReaBiasLowLowColorValue());
        }
        else if (deviRate.compareTo(reaSonableHigh) >= 0 && deviRate.compareTo(reaBiasHighHigh) < 0){
            style.setBackColor(this.getReaSonableHighColorValue());
        }
        else if (deviRate.compareTo(reaBiasHighHigh) >= 0){
            style.setBackColor(this.getReaBiasHighHighColorValue());
        }else {
            style.setBackColor(this.getBlankColorValue());
        }
    }
    protected void nullExitsExitsExits(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        // Without a low-low bound, the reasonable-low colour covers every value at or below
        // reasonablelow.
        if(deviRate.compareTo(reaSonableLow) <= 0) {
            style.setBackColor(this.getReaSonableLowColorValue());
        } else if (deviRate.compareTo(reaSonableHigh) >= 0 && deviRate.compareTo(reaBiasHighHigh) < 0){
            style.setBackColor(this.getReaSonableHighColorValue());
        } else if (deviRate.compareTo(reaBiasHighHigh) >= 0){
            style.setBackColor(this.getReaBiasHighHighColorValue());
        } else {
            style.setBackColor(this.getBlankColorValue());
        }
    }

    /**
     * Five bands. Example: thresholds -10, -5, 5, 10 become -0.1, -0.05, 0.05, 0.1. Then -0.1 is
     * low-low (inclusive), -0.07 is reasonable-low, 0.0 is blank, 0.07 is reasonable-high, and 0.1
     * is high-high. The bands are correct only when the thresholds ascend, which
     * checkDeviationRateCanUpdate enforces on edit.
     */
    protected void allExist(BigDecimal reaBiasLowLow, BigDecimal reaSonableLow, BigDecimal reaSonableHigh, BigDecimal reaBiasHighHigh, BigDecimal deviRate, CellStyle style) {
        if (deviRate.compareTo(reaBiasLowLow) <= 0){
            style.setBackColor(this.getReaBiasLowLowColorValue());
        }
        else if (deviRate.compareTo(reaBiasLowLow) > 0 && deviRate.compareTo(reaSonableLow) <= 0){
            style.setBackColor(this.getReaSonableLowColorValue());
        }
        else if (deviRate.compareTo(reaSonableHigh) >= 0 && deviRate.compareTo(reaBiasHighHigh) < 0){
            style.setBackColor(this.getReaSonableHighColorValue());
        }
        else if (deviRate.compareTo(reaBiasHighHigh) >= 0){
            style.setBackColor(this.getReaBiasHighHighColorValue());
        }else {
            style.setBackColor(this.getBlankColorValue());
        }
    }

    /**
     * Returns false here, so every row is styled; an override returning true skips the row it was
     * called with.
     */
    protected boolean needContinue(boolean needContinue, DynamicObject dataEntryRow) {
        return false;
    }

    /**
     * Rejects a threshold that is not strictly between the non-null thresholds before and after it
     * in getEntryPropertyArrayAsc. It compares the raw header values (not divided by 100) and
     * shows a tip on rejection.
     */
    protected boolean checkDeviationRateCanUpdate(String fieldKey, BigDecimal newVal) {
        if(newVal == null){
            return true;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String lessThanProperty = "";
        String moreThanProperty = "";
        String[] entryPropertyArrayAsc = getEntryPropertyArrayAsc();
        // A key not in the array leaves the index at 0, so it is checked only against the fields
        // after the first one.
        int currentIndex = 0;
        int length = entryPropertyArrayAsc.length;
        BigDecimal columnNumber = BigDecimal.ZERO;
        String arrayOne = "";
        Object columnData = null;
        for (int i = 0; i < length; i++) {
            if(StringUtils.equals(fieldKey, entryPropertyArrayAsc[i])){
                currentIndex = i;
                break;
            }
        }
        // For the fields after the edited one, the last field that the new value meets or exceeds
        // wins. Example: with -10, -5, 5, 10, setting reabiaslowlow to 20 ends with
        // lessThanProperty set to reabiashighhigh.
        for (int i = currentIndex + 1; i < length; i++) {
            arrayOne = entryPropertyArrayAsc[i];
            columnData = dataEntity.get(arrayOne);
            if(columnData != null){
                columnNumber = (BigDecimal)columnData;
                // Equality also fails the check, so two thresholds can never be equal. Setting
                // reasonablelow to 5 when reasonablehigh is 5 is rejected.
                if(newVal.compareTo(columnNumber) == 1 || newVal.compareTo(columnNumber) == 0){
                    lessThanProperty = arrayOne;
                }
            }
        }
        // Resetting the scratch variables keeps values from the first scan out of the second.
        columnNumber = BigDecimal.ZERO;
        arrayOne = "";
        columnData = null;
        if (currentIndex > 0) {
            // Scans downward, so the lowest-index field that is greater than or equal to the new
            // value wins. Example: with -10, -5, 5, 10, setting reasonablehigh to -20 names
            // reabiaslowlow.
            for (int i = currentIndex - 1; i >= 0; i--) {
                arrayOne = entryPropertyArrayAsc[i];
                columnData = dataEntity.get(arrayOne);
                if(columnData != null){
                    columnNumber = (BigDecimal)columnData;
                    if(newVal.compareTo(columnNumber) == -1 || newVal.compareTo(columnNumber) == 0){
                        moreThanProperty = arrayOne;
                    }
                }
            }
        }
        // Neither scan found a conflict. Example: setting reasonablelow to 0 with neighbours -10
        // and 5 is accepted.
        if (StringUtils.isEmpty(lessThanProperty) && StringUtils.isEmpty(moreThanProperty)){
            return true;
        }
        // The tip is shown here, so callers only need to roll the value back.
        String tipMessage = getTipMessageInfo(fieldKey,lessThanProperty,moreThanProperty);
        this.getView().showTipNotification(tipMessage);
        return false;
    }

    /**
     * The order must run from lowest to highest, because both the index lookup and the two scans
     * depend on it.
     */
    protected String[] getEntryPropertyArrayAsc() {
        return new String[]{"reabiaslowlow", "reasonablelow","reasonablehigh", "reabiashighhigh"};
    }

    protected String getTipMessageInfo(String fieldKey, String lessThanProperty, String moreThanProperty) {
        String lessThanPropertyName = this.getDisPlayNameByFieldKey(lessThanProperty);
        String moreThanPropertyName = this.getDisPlayNameByFieldKey(moreThanProperty);
        String fieldName = this.getDisPlayNameByFieldKey(fieldKey);
        // When both bounds are violated, only the lower one is reported in the message.
        if (!StringUtils.isEmpty(moreThanProperty)){
            return fieldName + "当前值应大于" + moreThanPropertyName;
        }
        if (!StringUtils.isEmpty(lessThanProperty)){
            return fieldName + "当前值应小于" + lessThanPropertyName;
        }
        // Null is returned only when both bounds are empty, a case that
        // checkDeviationRateCanUpdate accepts before calling this method.
        return null;
    }
    protected String getDisPlayNameByFieldKey(String fieldKey) {
        String displayName = "";
        // A switch on a null key throws, but the callers above always pass either a field key or
        // an empty string.
        switch (fieldKey) {
            case "reabiaslowlow":
                displayName = "合理偏低-低值";
                break;
            case "reasonablelow":
                displayName = "合理低值";
                break;
            case "reasonablehigh":
                displayName = "合理高值";
                break;
            case "reabiashighhigh":
                displayName = "合理偏高-高值";
                break;
            // Unknown keys and the empty string give an empty name.
            default:
                break;
        }
        return displayName;
    }

}
