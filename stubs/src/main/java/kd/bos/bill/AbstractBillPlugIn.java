// Stand-in for the host platform's AbstractBillPlugIn (the base of bill edit-form plug-ins), with only the members that this project calls.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
