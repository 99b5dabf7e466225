// Stand-in for the host platform's LicenseCheckResult, with only the members that this project calls.
package kd.bos.license.api;

public class LicenseCheckResult {

    private final Boolean hasLicense;

    public LicenseCheckResult(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }
}
