// Stand-in for the host platform: whether a form adds, edits or views its record.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
