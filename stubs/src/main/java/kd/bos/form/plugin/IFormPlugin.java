// Stand-in for the host platform's IFormPlugin (what a form, bill or list plug-in is), with only the members that this project calls.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
