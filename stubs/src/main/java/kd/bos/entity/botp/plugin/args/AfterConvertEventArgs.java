// Stand-in for the host platform's AfterConvertEventArgs, with only the members that this project calls.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {

    private final ExtendedDataEntitySet target;

    public AfterConvertEventArgs(ExtendedDataEntitySet target) {
        this.target = target;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return target;
    }
}
