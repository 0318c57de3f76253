/*
 * Extension hooks that receive the batch form's state; only headToEntry returns a value.
 */
package kd.bd.mpdm.common.ext;

import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.enums.TriggerEventType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 扩展点：批量维护单的生命周期（单据头字段带到分录、目标单列表过滤、规则）
 */
public interface LifeCycleForBatchMaintain {
    Set<String> headToEntry();

    /**
     * The list is changed in place, by adding or removing filters.
     */
    void dealTargetListFilter(List<QFilter> filters);

    /**
     * row is the entry row's index and rowData is that row's data, for rules on a single row;
     * runRule covers the whole form.
     */
    void runSingleRule(int row, DynamicObject rowData, TriggerEventType eventType, IFormView view, IDataModel model);

    void runRule(TriggerEventType eventType, IFormView view, IDataModel model);
}
