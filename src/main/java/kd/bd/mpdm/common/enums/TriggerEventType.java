/*
 * Passed to LifeCycleForBatchMaintain rules to tell them which moment triggered them.
 */
package kd.bd.mpdm.common.enums;

/**
 * 批量维护单规则的触发时机：加载、值更新、操作后
 */
public enum TriggerEventType {
    LOAD, PROCHANGE, AFTERDO
}
