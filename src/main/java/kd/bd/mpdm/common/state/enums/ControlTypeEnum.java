/*
 * Each constant holds the code the control entry stores, and getValue returns it, for example "A"
 * for function operation.
 */
package kd.bd.mpdm.common.state.enums;

/**
 * 变更控制类型：状态规则变更控制分录 bccontroltype 的下拉值
 */
public enum ControlTypeEnum {
    /** 功能操作 */
    FUNCTION_OPERATION("A"),
    /** 字段修改 */
    FIELD_MODIFICATION("B");

    private final String value;

    ControlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
