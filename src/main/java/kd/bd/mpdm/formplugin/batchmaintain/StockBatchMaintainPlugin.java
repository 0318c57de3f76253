package kd.bd.mpdm.formplugin.batchmaintain;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import kd.bos.orm.query.QFilter;

/**
 * 组件清单批量维护（pom_stockbatchmaintain）：维护生产组件清单（pom_mftstock）的组件分录（stockentry）
 */
public class StockBatchMaintainPlugin extends AbstractBatchMaintainTpl {
    @Override
    protected String getTargetEntityName() {
        return "pom_mftstock";
    }

    @Override
    protected String getTargetEntryName() {
        return "stockentry";
    }

    @Override
    protected String getBatchMaintainEntityName() {
        return "pom_stockbatchmaintain";
    }

    /** The component list's order row, whose quantity the rows' quantities follow. */
    @Override
    protected Set<String> getLinkedHeadField() {
        return Collections.singleton("orderentryid");
    }

    /** The picker lists only the component lists of the batch's org. */
    @Override
    protected List<QFilter> genQFilter(Long orgId) {
        return Collections.singletonList(new QFilter("org", "=", orgId));
    }
}
