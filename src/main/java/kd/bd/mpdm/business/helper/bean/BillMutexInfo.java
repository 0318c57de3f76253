/*
 * Carries the mutex details of one bill or entry row in batch maintenance. Equality and hash use
 * only id, entityName and entryId. Two infos for the same record are therefore equal even when
 * their bill number, seq or message differ, and a hash set keeps only the first one added.
 */
package kd.bd.mpdm.business.helper.bean;

import java.util.Objects;

/**
 * 批量维护的单据（或分录）互斥信息
 */
public class BillMutexInfo {
    private String id;
    private String parentId;
    private String billNo;
    private String seq;
    private String entryNo;
    private String entityName;
    private String errMsg;
    private boolean entryId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getEntryNo() {
        return entryNo;
    }

    public void setEntryNo(String entryNo) {
        this.entryNo = entryNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /** Whether the id is an entry row's (else the bill's). */
    public boolean isEntryId() {
        return entryId;
    }

    public void setEntryId(boolean entryId) {
        this.entryId = entryId;
    }

    @Override
    public boolean equals(Object o) {
        // A null or foreign object is never equal; the instanceof check also covers null.
        if (!(o instanceof BillMutexInfo)) {
            return false;
        }
        BillMutexInfo other = (BillMutexInfo) o;
        // The entryId flag keeps a bill id and an entry id with the same value and entity apart.
        return entryId == other.entryId && Objects.equals(id, other.id) && Objects.equals(entityName, other.entityName);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal infos land in the same
        // bucket.
        return Objects.hash(id, entityName, entryId);
    }
}
