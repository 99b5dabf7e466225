// Stand-in for the host platform's OperationStatus (the status a form is shown in), with only the members that this project calls.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
