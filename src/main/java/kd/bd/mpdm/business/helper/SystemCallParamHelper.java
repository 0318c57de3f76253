package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统参数
 */
public class SystemCallParamHelper {
    /**
     * Whether a switch of an app's parameter form is on, e.g. ("sbs_scmcapplevelparam", "INV0004"):
     * the parameter record's check box of that key. Off while no parameter record is stored.
     */
    public static boolean isEnable(String paramFormId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne(paramFormId, key, null);
        return param != null && param.getBoolean(key);
    }
}
