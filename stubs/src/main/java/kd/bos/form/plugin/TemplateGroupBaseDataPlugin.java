// Stand-in for the host platform's TemplateGroupBaseDataPlugin (the base of base-data lists grouped by a tree), with only the members that this project calls.
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateGroupBaseDataPlugin extends StandardTreeListPlugin {
}
