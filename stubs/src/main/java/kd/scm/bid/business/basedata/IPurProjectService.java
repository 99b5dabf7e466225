// Stand-in for the base bidding module's IPurProjectService, with only the members that this project calls.
package kd.scm.bid.business.basedata;

import java.util.Map;

public interface IPurProjectService {

    Map<String, Object> importBdProjectById(Object bdProjectId, Object ecProjectId, String whereabouts, String projectSource);
}
