// Stand-in for the host platform's AppMetadataCache, with only the members that this project calls.
// An app is known by its number, which serves as its id.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return appNumber == null ? null : new AppInfo(appNumber);
    }
}
