/*
 * Holds the form and entity keys that differ between production and outsourcing orders; the
 * private constructor leaves POM and OM as the only instances.
 */
package kd.bd.mpdm.business.mftorder.splitmodel;

/**
 * 工单拆分模型：一种工单的拆分所用的表单与实体
 */
public class SplitModel {
    /** 生产工单 */
    public static final SplitModel POM = new SplitModel("pom_mftorder", "pom_ordersplit", "pom_ordersplitprogress",
            "pom_mftorder_splitlog", "srcsplitbillseq", "torderentryid");
    /** 委外工单 */
    public static final SplitModel OM = new SplitModel("om_mftorder", "om_ordersplit", "om_ordersplitprogress",
            "om_mftorder_splitlog", "omsrcsplitbillseq", "tomorderentryid");

    private final String orderEntity;
    private final String splitFormId;
    private final String progressFormId;
    private final String splitLogName;
    /**
     * Name of the field on a split-off order entry that stores its source entry id, as splitOrder
     * sets it.
     */
    private final String srcSeqField;
    private final String logTargetField;

    private SplitModel(String orderEntity, String splitFormId, String progressFormId, String splitLogName,
            String srcSeqField, String logTargetField) {
        this.orderEntity = orderEntity;
        this.splitFormId = splitFormId;
        this.progressFormId = progressFormId;
        this.splitLogName = splitLogName;
        this.srcSeqField = srcSeqField;
        this.logTargetField = logTargetField;
    }

    /** 工单实体 */
    public String getOrderEntity() {
        return orderEntity;
    }

    /** 拆分进度表单 */
    public String getProgressFormId() {
        return progressFormId;
    }

    /** 拆分日志实体 */
    public String getSplitLogName() {
        return splitLogName;
    }

    /** 拆分出的工单分录上记录源工单分录的字段 */
    public String getSrcSeqField() {
        return srcSeqField;
    }

    /** 拆分日志分录上记录拆分出的工单分录的字段 */
    public String getLogTargetField() {
        return logTargetField;
    }

    /** Whether a form is this model's order, split or progress form. */
    public boolean isFormOf(String formId) {
        // True for any of the three forms; the split log entity is not matched, so
        // OrderSplitFactory.getSplitModel returns null for it.
        return orderEntity.equals(formId) || splitFormId.equals(formId) || progressFormId.equals(formId);
    }
}
