/*
 * Implementations receive the batch form's view and model, so they can read or set its values.
 */
package kd.bd.mpdm.common.ext;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 扩展点：批量维护单设置替代关系后，运行扩展的规则
 */
public interface IBatchMaintainCallBackInterveneMapper {
    void runRuleAfterCallBackMainBatch(IFormView view, IDataModel model);
}
