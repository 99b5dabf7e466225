/*
 * Keeps the sign status of a decision bill, loaded by bid project, in step with contracts for one
 * section and supplier. updateDecisionStatus clears the given supplier's sign flag and recomputes,
 * while updateDecisionStatusBySaveContract checks the bill's status before
 * updateDecisionBillStatus, with getSuppliersStatus, sets the flag. Both paths gather the flags of
 * the named section's recommended supplier rows into a set to choose that section's status. They
 * then gather every section's status into a second set to choose the bill status, and save the
 * bill once at the end.
 */
package kd.repc.npbm.mservice.bill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DecisionBillServiceImpl implements IDecisionBillService{

    private static final String PARTSIGNED = "partsigned";
    private static final String UNSIGN = "unsign";
    private static final String SIGNED = "signed";

    @Override
    public void updateDecisionStatus(Object bidProjectId,Object sectionname,Object supplierId,Object source) {
        // Any missing key makes the call a no-op; source is not checked here.
        if (bidProjectId == null || sectionname == null || supplierId == null) {
            return;
        }
        DynamicObject decision = getDecisionBillData(bidProjectId);
        if (decision == null) {
            return;
        }
        DynamicObjectCollection bidsection = decision.getDynamicObjectCollection("bidsection");
        Set<String> sectionSign =new HashSet<>();
        for (int i = 0; i < bidsection.size(); i++) {
            DynamicObject section = bidsection.get(i);
            String sectionName = section.getString("sectionname");
            // Other sections keep their stored status and only feed the bill-level set.
            if (!sectionName.equals(sectionname)) {
                sectionSign.add(section.getString("signstatus"));
            } else {
                DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                Set<Boolean> signStatus =new HashSet<>();
                for (int j = 0; j < supplierEntry.size(); j++) {
                    DynamicObject supplierEntryRow = supplierEntry.get(j);
                    boolean isrecommended = supplierEntryRow.getBoolean("isrecommended");
                    if (isrecommended) {
                        DynamicObject sup = null;
                        // Source picks where the compared id is read: "recon" uses the supplier
                        // row's own key, "ec" the key of its linked syssupplier.
                        if("recon".equals(source)){
                            sup = supplierEntryRow.getDynamicObject("supplier");
                        }else if("ec".equals(source)){
                            sup = supplierEntryRow.getDynamicObject("supplier").getDynamicObject("syssupplier");
                        }
                        // Other recommended suppliers keep their flag, while the matching one is
                        // reset to unsigned; rows that are not recommended are ignored.
                        if (sup != null && (!sup.getPkValue().toString().equals(supplierId.toString()))) {
                            signStatus.add(supplierEntryRow.getBoolean("issign"));
                        } else {
                            supplierEntryRow.set("issign",false);
                            signStatus.add(false);
                        }
                    }
                }
                // Example: recommended supplier A signed plus the reset target gives {true,false},
                // so partsigned; with no other signed recommended row the set lacks true and the
                // section becomes unsign, so the section never stays signed here.
                if (signStatus.contains(true) && signStatus.contains(false)) {
                    section.set("signstatus", PARTSIGNED);
                    sectionSign.add(PARTSIGNED);
                } else {
                    section.set("signstatus", UNSIGN);
                    sectionSign.add(UNSIGN);
                }
                // The issigned flag of the matched section is cleared whatever status was chosen.
                section.set("issigned", false);
            }
        }
        // A partsigned section, or signed sections mixed with unsign or blank ones, gives "R";
        // every other mix, including all signed, gives "C". Example: sections {signed, unsign}
        // give "R", and a single section that became unsign gives "C".
        if (sectionSign.contains(PARTSIGNED) || ((sectionSign.contains(UNSIGN) && sectionSign.contains(SIGNED)) || (sectionSign.contains("") && sectionSign.contains(SIGNED)))) {
            decision.set("billstatus", "R");
        } else {
            decision.set("billstatus", "C");
        }
        // The bill is saved even when no section name matched, in which case only the bill status
        // can change.
        SaveServiceHelper.save(new DynamicObject[]{decision});
    }

    /**
     * Loads only the listed fields of the rebm_decision bill whose bidproject equals the id;
     * callers treat a null result as no bill.
     */
    protected DynamicObject getDecisionBillData(Object bidProjectId) {
        String selectproperties = String.join(",", "billstatus", "bidsection", "sectionname", "signstatus", "issigned", "supplier", "supplierentry", "issign", "isrecommended");
        return BusinessDataServiceHelper.loadSingle("rebm_decision", selectproperties, new QFilter[]{new QFilter("bidproject", "=", bidProjectId)});
    }

    @Override
    public Boolean updateDecisionStatusBySaveContract(Object bidProjectId, Object sectionName, Object supplierId,Object source) {
        DynamicObject decision =getDecisionBillData(bidProjectId);
        if(decision==null){
            return false;
        }
        // Only "R" and "C" bills are updated; "S" logs a message and returns false, and any other
        // status returns false silently.
        String billStatus = decision.getString("billstatus");
        if("S".equals(billStatus)){
            BizLog.log("该定标单已为已签约状态，不允许生成合同。");
            return false;
        }else if("R".equals(billStatus) || "C".equals(billStatus)){
            return updateDecisionBillStatus(decision, sectionName, supplierId);
        }
        return false;
    }

    protected Boolean updateDecisionBillStatus(DynamicObject decision, Object sectionname, Object supplierId) {
        DynamicObjectCollection bidsection = decision.getDynamicObjectCollection("bidsection");
        Set<String> sectionSign =new HashSet<>();
        for(int i=0; i < bidsection.size() ; i++){
            DynamicObject section = bidsection.get(i);
            String sectionName = section.getString("sectionname");
            String signStatus = section.getString("signstatus");
            if(!sectionName.equals(sectionname)){
                sectionSign.add(signStatus);
            } else{
                // An already signed target section stops the whole update before any save,
                // returning false.
                if(SIGNED.equals(signStatus)){
                    return false;
                }
                DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
                Set<Boolean> signStatusSet =new HashSet<>();
                // False means the target supplier was already signed; the method returns without
                // saving, so rows flagged in memory are not persisted.
                if(!getSuppliersStatus(supplierId, supplierEntry, signStatusSet)){
                    return false;
                }
                // Example: the target set to true plus another recommended row still unsigned
                // gives {true,false}, so partsigned; only true, or no recommended rows at all,
                // gives signed.
                if(signStatusSet.contains(true) && signStatusSet.contains(false)){
                    section.set("signstatus", PARTSIGNED);
                    sectionSign.add(PARTSIGNED);
                }else if(signStatusSet.contains(false)){
                    section.set("signstatus", UNSIGN);
                    sectionSign.add(UNSIGN);
                }else{
                    section.set("signstatus", SIGNED);
                    sectionSign.add(SIGNED);
                }
            }
        }
        // This is the same rule as the rollback, but a bill whose sections are all signed becomes "S".
        if (sectionSign.contains(PARTSIGNED) || ((sectionSign.contains(UNSIGN) && sectionSign.contains(SIGNED)) || (sectionSign.contains("") && sectionSign.contains(SIGNED)))) {
            decision.set("billstatus", "R");
        } else if (sectionSign.contains(SIGNED)) {
            decision.set("billstatus", "S");
        } else {
            decision.set("billstatus", "C");
        }
        SaveServiceHelper.save(new DynamicObject[]{decision});
        return true;
    }

    /**
     * Fills signStatusSet with the flag of each recommended row and marks the target row signed;
     * unlike the rollback, the key is always read from the supplier field itself. It returns false
     * as soon as a target row is already signed, leaving the set partly filled.
     */
    protected boolean getSuppliersStatus(Object supplierId, DynamicObjectCollection supplierEntry, Set<Boolean> signStatusSet) {
        for (int j = 0; j < supplierEntry.size(); j++) {
            DynamicObject supplierEntryRow = supplierEntry.get(j);
            boolean isrecommended = supplierEntryRow.getBoolean("isrecommended");
            if (isrecommended) {
                DynamicObject sup = supplierEntryRow.getDynamicObject("supplier");
                // A recommended row with a null supplier is handled the same way as the target
                // row.
                if (sup != null && (!sup.getPkValue().toString().equals(supplierId.toString()))) {
                    signStatusSet.add(supplierEntryRow.getBoolean("issign"));
                } else {
                    if(supplierEntryRow.getBoolean("issign")){
                        return false;
                    }
                    supplierEntryRow.set("issign",true);
                    signStatusSet.add(true);
                }
            }
        }
        return true;
    }

}
