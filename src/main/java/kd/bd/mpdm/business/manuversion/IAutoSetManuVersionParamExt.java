package kd.bd.mpdm.business.manuversion;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Extension point: lets an extension change the request for a row's manufacturing version before it
 * is looked up (keys bizorg, materialInfo, material, bomdate, workcenter, configure, auxproperty, qty).
 */
public interface IAutoSetManuVersionParamExt {
    void setManuVersionParam(Map<String, Object> param, IDataModel model, int rowIndex);
}
