// Stand-in for the host platform's LicenseServiceHelper, with only the members that this project calls.
// The licence service cannot be had here: it always refuses, and notes what it was asked.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;
import standin.Client;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber, Long userId) {
        Client.note("licence for app " + appId + ", " + bizObjNumber + ", user " + userId + ": refused");
        return new LicenseCheckResult(false);
    }
}
