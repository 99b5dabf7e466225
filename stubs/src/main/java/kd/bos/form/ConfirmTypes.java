// Stand-in for the host platform's ConfirmTypes, with only the members that this project calls.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
