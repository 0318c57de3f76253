/*
 * MetaHelper asks this for each non-entry field; a field qualifies only when it is neither the row
 * key nor the row sequence and its property is one of six kinds.
 */
package kd.bd.mpdm.common.colsassist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;

/**
 * 需求单据可选作合并维度的字段：基础资料、下拉、文本、复选框和日期字段；数量、金额等数值字段不能作为合并维度
 */
public class DemandSelectStrategy {
    private static final String ID = "id";
    private static final String SEQ = "seq";

    public boolean isSelectable(IDataEntityProperty property) {
        String name = property.getName();
        // The key check ignores case, so a field named "ID" or "Seq" is rejected even when its
        // property kind would qualify.
        if (ID.equalsIgnoreCase(name) || SEQ.equalsIgnoreCase(name)) {
            return false;
        }
        // Any property not of these six kinds falls through to false.
        return property instanceof BasedataProp || property instanceof ComboProp || property instanceof TextProp
                || property instanceof BooleanProp || property instanceof DateProp || property instanceof DateTimeProp;
    }
}
