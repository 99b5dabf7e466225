// Stand-in for the host platform's MessageBoxOptions, with only the members that this project calls.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
