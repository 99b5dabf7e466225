// Stand-in for the host platform's ShowType (where a form opens), with only the members that this project calls.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, NewWindow, NewTabPage, Floating
}
