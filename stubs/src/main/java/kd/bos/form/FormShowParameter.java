// Stand-in for the host platform's FormShowParameter (what a form is opened with), with only the members that this project calls.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final Map<String, Object> newDataValues = new LinkedHashMap<>();
    private final String pageId = UUID.randomUUID().toString();
    private String formId;
    private String appId;
    private OpenStyle openStyle = new OpenStyle();
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private String caption;

    /** A show parameter for the form named under "formId". */
    public String getServiceAppId() {
        return getAppId();
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /** Values that a new record of the form starts with (a tree list's node for its group field). */
    public Map<String, Object> getNewDataValues() {
        return newDataValues;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The app of the form: its id's prefix ("npbm" for "npbm_purproject") unless one was set. */
    public String getAppId() {
        if (appId == null && formId != null && formId.contains("_")) {
            return formId.substring(0, formId.indexOf('_'));
        }
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public String getPageId() {
        return pageId;
    }

    /** A show parameter from a map: "formId" and the custom params. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId((String) params.get("formId"));
        params.forEach((k, v) -> {
            if (!"formId".equals(k)) {
                p.setCustomParam(k, v);
            }
        });
        return p;
    }
}
