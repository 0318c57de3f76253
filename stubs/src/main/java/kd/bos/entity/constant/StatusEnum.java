// Stand-in for the host platform: the data statuses of base data: A saved, B submitted, C audited.
package kd.bos.entity.constant;

public enum StatusEnum {
    A, B, C
}
