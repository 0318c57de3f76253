package kd.bd.mpdm.common.enums;

/**
 * 订单状态（单据状态编码与名称）
 */
public enum OrderStatusEnum {
    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "已审核");

    private final String value;
    private final String name;

    OrderStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The name of a status code; null for an unknown code. */
    public static String getName(String value) {
        for (OrderStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.name;
            }
        }
        return null;
    }
}
