// Stand-in for the host platform's Tab (a tab control), with only the members that this project calls.
package kd.bos.form.container;

public class Tab extends Container {

    private String activeKey;

    public void activeTab(String pageKey) {
        this.activeKey = pageKey;
        if (view instanceof standin.FormView) {
            ((standin.FormView) view).tabShown(pageKey);
        }
    }

    /** The page the client shows. */
    public String getActiveKey() {
        return activeKey;
    }
}
