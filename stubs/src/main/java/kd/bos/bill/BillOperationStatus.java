// Stand-in for the host platform's BillOperationStatus, with only the members that this project calls.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW, EDIT
}
