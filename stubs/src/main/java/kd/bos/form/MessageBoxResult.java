// Stand-in for the host platform's MessageBoxResult (the user's answer to a confirmation), with only the members that this project calls.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
