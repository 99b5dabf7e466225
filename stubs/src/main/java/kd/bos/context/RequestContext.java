// Stand-in for the host platform's RequestContext (the signed-in user of this run), with only the members that this project calls.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    static {
        // the host's address, as the host configures it for links in messages: this machine
        if (System.getProperty("domain.contextUrl") == null) {
            System.setProperty("domain.contextUrl", "http://localhost:8080/{tenantCode}/index.html");
        }
    }

    private final String userId = System.getProperty("npbm.user", "1");
    private final long orgId = Long.parseLong(System.getProperty("npbm.org", "1"));

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return System.getProperty("npbm.username", "administrator");
    }

    public String getTenantCode() {
        return "local";
    }

    public String getTenantId() {
        return "local";
    }

    public String getAccountId() {
        return "local";
    }
}
