// Stand-in for the base module kd.repc.common's DefaultOrgReg (what a default org is looked up for), with only the
// members that this project calls.
package kd.repc.common.entity;

import java.util.ArrayList;
import java.util.List;

public class DefaultOrgReg {

    private final String orgViewType;
    private final String entityId;
    private final List<Long> selectedMainOrgIds;

    public DefaultOrgReg(String appId, String orgViewType, String entityId) {
        this(appId, orgViewType, entityId, new ArrayList<>());
    }

    public DefaultOrgReg(String appId, String orgViewType, String entityId, List<Long> selectedMainOrgIds) {
        this.orgViewType = orgViewType;
        this.entityId = entityId;
        this.selectedMainOrgIds = selectedMainOrgIds;
    }

    public String getOrgViewType() {
        return orgViewType;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<Long> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }
}
