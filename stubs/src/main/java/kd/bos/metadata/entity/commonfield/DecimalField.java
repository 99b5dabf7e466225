// Stand-in for the host platform's DecimalField (the metadata of a decimal field), with only the members that this project calls.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

/**
 * Only the scale is ever read back; the other settings are stored but change nothing in this stub.
 */
public class DecimalField {

    private String id;
    private String key;
    private int scale;
    private int precision;
    private boolean zeroShow;
    private boolean enableNull;
    private String dataScope;
    private boolean mustInput;
    private BigDecimal defValue;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDefValue(BigDecimal defValue) {
        this.defValue = defValue;
    }
}
