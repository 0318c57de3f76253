package kd.bd.mpdm.common.manuftech;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 汇报单冲销
 */
public class ChargeAgainstUtil {
    /**
     * Charges against (reverses) the summary row of a report with the seq: a new audited report of
     * the same form holds a copy of that row with its completed quantity negated, dated caDate and
     * booked caBookDate, with the reason; its srcentryid is the source row.
     */
    public static void startCaService(DynamicObject bill, String entrySeq, String reason, Date caDate, Date caBookDate) {
        DynamicObject srcRow = bill.getDynamicObjectCollection("sumentry").stream()
                .filter(row -> row.getString("seq").equals(entrySeq)).findFirst()
                .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("单据%1$s没有序号为%2$s的分录。",
                        "ChargeAgainstUtil_0", "bd-mpdm-common"), bill.getString("billno"), entrySeq)));
        DynamicObject caBill = new DynamicObject(EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName()));
        caBill.set("billno", bill.getString("billno") + "-CA" + entrySeq);
        caBill.set("billstatus", "C");
        caBill.set("org", bill.get("org"));
        caBill.set("sfc_reportresource_adjust".equals(bill.getDataEntityType().getName()) ? "adjustdate" : "reportdate", caDate);
        caBill.set("bookdate", caBookDate);
        caBill.set("careason", reason);
        DynamicObject caRow = caBill.getDynamicObjectCollection("sumentry").addNew();
        for (IDataEntityProperty p : srcRow.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                caRow.set(p.getName(), srcRow.get(p.getName()));
            }
        }
        caRow.set("completqty", srcRow.getBigDecimal("completqty").negate());
        caRow.set("srcentryid", String.valueOf(srcRow.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[] {caBill});
    }
}
