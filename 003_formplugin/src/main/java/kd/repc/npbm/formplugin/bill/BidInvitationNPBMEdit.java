/*
 * Resolves the official suppliers invited to a bid project, read from the supplier entries under
 * each of its sections. getSupplierByBidProject gathers one flat list, while
 * getSupplierMapByBidProject keeps the suppliers grouped per section. Both follow the same path:
 * load the npbm_project record, walk sections and then supplier entries, and turn each registered
 * supplier into the official supplier it links to through officesupplier, dropping any with no
 * link. Neither method keeps state between calls; each reloads the project.
 */
package kd.repc.npbm.formplugin.bill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.formplugin.bill.BidInvitationEdit;

public class BidInvitationNPBMEdit extends BidInvitationEdit {

    /**
     * Returns null when no project id is given; otherwise it returns the official suppliers of all
     * sections in one list, with each supplier at most once because the ids are first gathered in
     * sets.
     */
    protected List<DynamicObject> getSupplierByBidProject(Object bidProjectId){
        if(null == bidProjectId){
            return null;
        }

        List<DynamicObject> supplierList = new ArrayList<>();

        // Only the section, supplier entry, source and supplier fields are loaded, which is enough
        // for the walk below.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
                bidProjectId, "npbm_project", String.join(",", "bidrollsection",
                        "supplierentry", "suppliersource", "suppliername"));

        DynamicObjectCollection bidSectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");

        Set<Object> offSupplierIdSet = new HashSet<>();
        Set<Object> regSupplierIdSet = new HashSet<>();

        // 遍历标段和供应商分录，获取引入的供应商
        for (DynamicObject sectionEntry : bidSectionEntryColl) {
            DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                String supplierSource = supplierEntry.getString("suppliersource");
                DynamicObject supplier = supplierEntry.getDynamicObject("suppliername");

                // Entries with any other source value are skipped here.
                if("resm_official_supplier".equals(supplierSource)){
                    offSupplierIdSet.add(supplier.getPkValue());
                }else if("resm_regsupplier".equals(supplierSource)){
                    regSupplierIdSet.add(supplier.getPkValue());
                }
            }
        }

        // Registered suppliers are fetched in one query and replaced by their linked official
        // supplier; one with no officesupplier adds nothing, so it is left out of the result.
        if(!regSupplierIdSet.isEmpty()){
            DynamicObject[] regSupplierColl = BusinessDataServiceHelper.load("resm_regsupplier",
                    "id, officesupplier", new QFilter[]{new QFilter("id", "in", regSupplierIdSet)});
            for (DynamicObject regSupplier : regSupplierColl) {
                DynamicObject officeSupplier = regSupplier.getDynamicObject("officesupplier");
                if(null != officeSupplier){
                    offSupplierIdSet.add(officeSupplier.getPkValue());
                }
            }
        }

        // The result order follows this query, not the order of the entries.
        DynamicObject[] supplierColl = BusinessDataServiceHelper.load("resm_official_supplier",
                "number,name,status,syssupplier,regsupplier", new QFilter[]{new QFilter("id", "in", offSupplierIdSet)});
        for(DynamicObject supplier : supplierColl){
            supplierList.add(supplier);
        }

        return supplierList;
    }

    /**
     * Unlike the flat list, duplicates within a section are kept, and an entry whose source is not
     * resm_regsupplier is loaded directly as an official supplier id. Each entry costs one or two
     * single-record loads.
     */
    protected TreeMap<String, List<DynamicObject>> getSupplierMapByBidProject(Object bidProjectId) {
        if(null == bidProjectId){
            return null;
        }

        TreeMap<String, List<DynamicObject>> map = new TreeMap<>();

        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
                bidProjectId, "npbm_project", String.join(",", "bidrollsection",
                        "rollsectionname", "supplierentry", "suppliersource", "suppliername"));
        DynamicObjectCollection bidSectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");
        for (int i = 0; i < bidSectionEntryColl.size(); i++) {
            DynamicObject sectionEntry = (DynamicObject) bidSectionEntryColl.get(i);
            String sectionName = sectionEntry.getString("rollsectionname");
            DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
            List<DynamicObject> supplierList = new ArrayList<>();
            for (DynamicObject supplierEntry : supplierEntryColl) {
                String supplierSource = supplierEntry.getString("suppliersource");
                DynamicObject supplierObj = supplierEntry.getDynamicObject("suppliername");
                Object supplierId = supplierObj.getPkValue();
                if("resm_regsupplier".equals(supplierSource)){
                    DynamicObject regSupplier = BusinessDataServiceHelper.loadSingle(supplierId, "resm_regsupplier");
                    if(null != regSupplier.getDynamicObject("officesupplier")){
                        supplierId = regSupplier.getDynamicObject("officesupplier").getPkValue();
                    }else{
                        continue;
                    }
                }
                DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "resm_official_supplier");
                supplierList.add(supplier);
            }
            // The row index prefix keeps keys distinct when two sections share a name: sections
            // named A at rows 0 and 1 become keys 0A and 1A. A section with no usable suppliers
            // still gets an empty list.
            map.put(i + sectionName, supplierList);
        }

        return map;
    }
}
