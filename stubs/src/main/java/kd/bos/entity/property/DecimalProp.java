// Stand-in for the host platform's DecimalProp (a decimal property of an entity type), with only the members that this project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class DecimalProp {

    private String name;
    private LocaleString displayName;
    private boolean dbIgnore;
    private String alias;
    private boolean enableNull;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }
}
