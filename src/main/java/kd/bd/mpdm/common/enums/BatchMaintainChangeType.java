/*
 * One-letter codes stored in a batch entry's maintaintype field; getCode returns the letter, e.g.
 * "D" for REPLACE_DELETE.
 */
package kd.bd.mpdm.common.enums;

/**
 * 批量维护分录的维护类型（maintaintype）
 */
public enum BatchMaintainChangeType {
    ADD("A"),
    MODIFY("B"),
    DELETE("C"),
    REPLACE_DELETE("D");

    private final String code;

    BatchMaintainChangeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
