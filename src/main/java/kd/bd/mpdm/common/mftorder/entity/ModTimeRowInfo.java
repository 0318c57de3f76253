/*
 * Carries one order row's bill id, bill number, entry id and row sequence together; only the
 * constructor sets these values, since the class has no setters.
 */
package kd.bd.mpdm.common.mftorder.entity;

/**
 * An order row whose times or dates a modify-time operation changes.
 */
public class ModTimeRowInfo {
    /**
     * The ids are held as Object, so a primary key of any type can be stored.
     */
    private Object billId;
    private String billNo;
    private Object entryId;
    private int seq;

    public ModTimeRowInfo(Object billId, String billNo, Object entryId, int seq) {
        this.billId = billId;
        this.billNo = billNo;
        this.entryId = entryId;
        this.seq = seq;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public Object getEntryId() {
        return entryId;
    }

    public int getSeq() {
        return seq;
    }
}
