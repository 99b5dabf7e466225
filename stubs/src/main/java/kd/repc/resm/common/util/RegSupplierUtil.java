// Stand-in for the base module kd.repc.resm's RegSupplierUtil, with only the members that this project calls.
package kd.repc.resm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import standin.Store;

public class RegSupplierUtil {

    /**
     * The official supplier (resm_official_supplier) built from a registered supplier, not yet saved:
     * the id of its existing official supplier, or a new id; its name, number and one org row for
     * its service org.
     */
    public static DynamicObject createSupplier(DynamicObject regSupplier) {
        DynamicObject supplier = new DynamicObject(EntityMetadataCache.getDataEntityType("resm_official_supplier"));
        DynamicObject existing = regSupplier.getDynamicObject("officesupplier");
        supplier.set("id", existing != null ? DynamicObject.toLong(existing.getPkValue()) : Store.nextId());
        supplier.set("name", regSupplier.getString("name"));
        supplier.set("number", regSupplier.getString("number"));
        supplier.set("serviceorg", regSupplier.get("serviceorg"));
        supplier.getDynamicObjectCollection("entry_org").addNew().set("org", regSupplier.get("serviceorg"));
        return supplier;
    }
}
