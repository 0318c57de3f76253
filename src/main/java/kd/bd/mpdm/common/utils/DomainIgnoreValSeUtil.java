package kd.bd.mpdm.common.utils;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Sets values that some business domains do not keep.
 */
public class DomainIgnoreValSeUtil {
    /**
     * Sets the field in the row, unless the bill belongs to one of the domains (its form id starts
     * with the domain's name and "_"), whose bills do not keep the field.
     */
    public static void setValue(IDataModel model, String field, Object value, int row, String... ignoreDomains) {
        String entity = model.getDataEntityType().getName();
        for (String domain : ignoreDomains) {
            if (entity.startsWith(domain + "_")) {
                return;
            }
        }
        model.setValue(field, value, row);
    }
}
