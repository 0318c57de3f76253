package kd.bd.mpdm.business.mftorder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单引入
 */
public class OrderImportService {
    /**
     * Before a new import, each row gets the header values a new bill starts with (the bill model's
     * new record: its org, status, ...) where the file gives none. An override import keeps the
     * stored values and gets none.
     */
    public static void initImportDataMethod(List<Map<String, Object>> sourceDataList, BillModel billModel, Map<String, Object> option) {
        Object importType = option == null ? null : option.get("importtype");
        if (importType != null && !"new".equals(importType)) {
            return;
        }
        DynamicObject newBill = billModel.getDataEntity();
        for (Map<String, Object> sourceData : sourceDataList) {
            for (IDataEntityProperty p : newBill.getDataEntityType().getProperties()) {
                Object value = newBill.get(p.getName());
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName()) && !sourceData.containsKey(p.getName())
                        && value != null && !"".equals(value) && !Long.valueOf(0L).equals(value)) {
                    sourceData.put(p.getName(), value);
                }
            }
        }
    }

    /**
     * "" when the row may be imported into the bill entity; else why not: its bill number is taken,
     * or a product row plans its end before its begin.
     */
    public static String validateBeforeImport(Map<String, Object> sourceData, String billEntityId) {
        Object billNo = sourceData.get("billno");
        if (billNo != null && QueryServiceHelper.exists(billEntityId, new QFilter[] {new QFilter("billno", "=", billNo)})) {
            return String.format(ResManager.loadKDString("单据编号%1$s已存在。", "OrderImportService_0", "bd-mpdm-business"), billNo);
        }
        Object rows = sourceData.get("treeentryentity");
        if (rows instanceof List) {
            int seq = 0;
            for (Object row : (List<?>) rows) {
                seq++;
                Object begin = row instanceof Map ? ((Map<?, ?>) row).get("planbegintime") : null;
                Object end = row instanceof Map ? ((Map<?, ?>) row).get("planendtime") : null;
                if (begin != null && end != null && begin.toString().compareTo(end.toString()) > 0) {
                    return String.format(ResManager.loadKDString("第%1$s行：计划开工时间晚于计划完工时间。",
                            "OrderImportService_1", "bd-mpdm-business"), seq);
                }
            }
        }
        return "";
    }
}
