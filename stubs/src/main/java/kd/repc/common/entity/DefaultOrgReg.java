// Stand-in for the base module's DefaultOrgReg (which org a form starts with), with only the members that this project calls.
package kd.repc.common.entity;

import java.util.List;

public class DefaultOrgReg {

    private final String appId;
    private final String orgViewType;
    private final String entityId;
    private final List<Long> selectedMainOrgIds;

    public DefaultOrgReg(String appId, String orgViewType, String entityId) {
        this(appId, orgViewType, entityId, null);
    }

    public DefaultOrgReg(String appId, String orgViewType, String entityId, List<Long> selectedMainOrgIds) {
        this.appId = appId;
        this.orgViewType = orgViewType;
        this.entityId = entityId;
        this.selectedMainOrgIds = selectedMainOrgIds;
    }

    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    @Override
    public String toString() {
        return appId + "/" + orgViewType + "/" + entityId;
    }
}
