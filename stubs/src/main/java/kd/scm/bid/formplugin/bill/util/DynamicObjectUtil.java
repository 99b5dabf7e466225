// Stand-in for the base bidding module's DynamicObjectUtil, with only the members that this project calls.
package kd.scm.bid.formplugin.bill.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtil {

    /** A field value as the user reads it: a record by its name, a date by day; "" for none. */
    public static String valueToString(IDataEntityProperty property, Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            return d.get("name") != null ? d.getString("name") : java.util.Objects.toString(d.getString("number"), "");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }
}
