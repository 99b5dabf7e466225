/*
 * Keeps the purchasing contact of one supplier consistent across every bid section of a
 * multi-section bill. When projectpartner changes, propertyChangedByUser takes the supplier of the
 * first selected supplier row and builds a map of partner, contact name, phone and email from the
 * new value. For each other section that contains that supplier it calls updateEntity, which
 * rewrites the matching rows of all sections through updateRow. updateMap can also derive the map
 * from a row's current partner, and getAppId supplies its application check.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;

/**
 * 采购负责人：供应商（供应商录入分录）同步更新录入分录对应标段（标段录入分录）的供应商的采购负责人
 *
 */

public class PartnerUserUpdate extends AbstractBillPlugIn implements AfterF7SelectListener {
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 供应商
        registerF7Listener("supplier");
    }

    /**
     * Attaches this plugin only when the control exists and is a basedata field, so a form without
     * a supplier F7 is left alone.
     */
    private void registerF7Listener(String f7Name){
        Control control = this.getView().getControl(f7Name);
        if (control != null && BasedataEdit.class.isInstance(control)){
            ((BasedataEdit)control).addAfterF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        if (field.equals("projectpartner")){
            propertyChangedByUser(e);
        }
    }

    public void propertyChangedByUser(PropertyChangedArgs e){
        boolean enablemultisection = this.getView().getModel().getDataEntity(true).getBoolean("enablemultisection");
        // Single-section bills have nothing to sync, so the method stops here.
        if (!enablemultisection){
            return;
        }
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change is used; its new value is the chosen user object, or null when the
        // partner was cleared.
        Object propValue = valueSet[0].getNewValue();

        DynamicObjectCollection sectionEntry = this.getModel().getEntryEntity("bidsection");
        EntryGrid sectionGrid = this.getControl("bidsection");
        int[] sectionSelects = sectionGrid.getSelectRows();

        EntryGrid supplierEntryGrid = this.getControl("supplierentry");
        int[] supplierEntrySelects = supplierEntryGrid.getSelectRows();
        DynamicObjectCollection supplierEntryColl = this.getModel().getEntryEntity("supplierentry");
        // The first selected supplier row gives the supplier to sync, and a row must be selected
        // because index 0 is read without a check.
        DynamicObject supplierEntry = supplierEntryColl.get(supplierEntrySelects[0]);
        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
        String supplierId = supplier.getPkValue().toString();
        if(sectionSelects.length>0){
            for (int i =0;i<sectionEntry.size();i++) {
                // Sections other than the first selected one are searched. updateEntity then
                // updates every section, the selected one included, so each further match repeats
                // the same writes.
                if (sectionSelects[0] != i) {
                    DynamicObject sectionEntryRow = sectionEntry.get(i);
                    DynamicObjectCollection supplierEntryCollTemp = sectionEntryRow.getDynamicObjectCollection("supplierentry");
                    for (int j = 0; j <supplierEntryCollTemp.size(); j++) {
                        DynamicObject supplierEntryTemp = supplierEntryCollTemp.get(j);
                        DynamicObject tempSupplier = supplierEntryTemp.getDynamicObject("supplier");
                        String tempSupplierId = tempSupplier.getPkValue().toString();
                        if(StringUtils.isNotEmpty(tempSupplierId) && tempSupplierId.equals(supplierId)){
                            Map<String,Object> modify = new HashMap<>();
                            // With the partner cleared, the map holds only a null projectpartner,
                            // so updateMap returns it and updateRow clears the fields.
                            if (propValue == null) {
                                modify.put("projectpartner", null);
                                modify = updateMap(supplierEntryTemp,modify);
                                updateEntity(tempSupplierId,modify);
                            } else {
                                modify.put("projectpartner", ((DynamicObject) propValue));
                                modify.put("suppliercontact", new LocaleString(((DynamicObject) propValue).getString("username")));
                                modify.put("contactphone", ((DynamicObject) propValue).getString("phone"));
                                modify.put("email", ((DynamicObject) propValue).getString("email"));
                                // With four keys the map is non-empty, so updateMap hands it back
                                // unchanged.
                                modify = updateMap(supplierEntryTemp,modify);
                                updateEntity(tempSupplierId,modify);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Walks every section and every supplier row, and writes the map into each row whose supplier
     * pk string equals supplierId. The writes go straight to the data entity rows rather than
     * through the model's setValue.
     */
    public void updateEntity(String supplierId, Map<String,Object> modify){
        Map<String,Object> modifyContent = modify;
        DynamicObjectCollection sections = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> sectionIterator = sections.iterator();
        while (sectionIterator.hasNext()) {
            DynamicObject section = sectionIterator.next();
            DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierentryIterator = supplierentry.iterator();
            while (supplierentryIterator.hasNext()) {
                DynamicObject row = supplierentryIterator.next();
                String supplierPk = row.getDynamicObject("supplier").getPkValue().toString();
                if (StringUtils.equals(supplierPk, supplierId)) {
                    updateRow(row, modifyContent);
                }
            }
        }
    }

    /**
     * Each of the four fields is overwritten, and any key absent from the map reads as null and
     * empties that field.
     */
    protected void updateRow(DynamicObject row, Map<String,Object> modifyContent){
        row.set("projectpartner",modifyContent.get("projectpartner"));
        row.set("suppliercontact",modifyContent.get("suppliercontact"));
        row.set("contactphone",modifyContent.get("contactphone"));
        row.set("email",modifyContent.get("email"));
    }

    /**
     * A non-empty map is returned as it is. Only a null or empty map makes the method rebuild
     * values from the row's own partner, and in this class both calls pass a non-empty map.
     */
    protected Map<String,Object> updateMap(DynamicObject row, Map<String,Object> modifyContent){
        if (modifyContent != null && modifyContent.size() > 0){
                return modifyContent;
        }
        modifyContent = new HashMap<>();
        DynamicObject newPartner = row.getDynamicObject("projectpartner");
        // When the row has no partner, bid applications get a map holding that empty partner and
        // other applications get an empty map; either way updateRow then clears all four fields.
        if (newPartner == null) {
            String appId = getAppId();
            if ("bid".equals(appId)) {
                row.getDynamicObject("supplier");
                modifyContent.put("projectpartner", row.get("projectpartner"));
            }
            return modifyContent;
        }
        String fullName = newPartner.getString("username");
        String phone = newPartner.getString("phone");
        String email = newPartner.getString("email");
        modifyContent.put("projectpartner", newPartner);
        modifyContent.put("suppliercontact", new LocaleString(fullName));
        modifyContent.put("contactphone", phone);
        modifyContent.put("email", email);

        return modifyContent;
    }

    /**
     * Returns the application id of this bill's entity type, which updateMap compares with bid.
     */
    public String getAppId(){
        return this.getModel().getDataEntityType().getAppId();
    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        BasedataEdit source =(BasedataEdit) afterF7SelectEvent.getSource();
        // 获取字段名称
        String fieldKey = source.getFieldKey();
        if(StringUtils.equals(fieldKey,"projectpartner")){

        }
    }

}
