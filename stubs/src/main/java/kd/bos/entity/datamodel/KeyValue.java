// Stand-in for the host platform's KeyValue (a list column: field key, caption and layout), with only the members that this project calls.
package kd.bos.entity.datamodel;

import java.util.Arrays;

public class KeyValue {

    private final String key;
    private final String value;
    private final Object[] extend;

    public KeyValue(String key, String value, Object[] extend) {
        this.key = key;
        this.value = value;
        this.extend = extend;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "{\"key\":\"" + key + "\",\"value\":\"" + value + "\",\"extend\":" + Arrays.toString(extend) + "}";
    }
}
