/*
 * After data binds, runs the report filter's search automatically. When the page cache holds
 * "intercept_operation" as "TRUE", it skips that search once and removes the flag, so the next
 * bind searches again.
 */
package kd.bd.mpdm.formplugin.report;

import java.util.EventObject;

import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportAutoQueryCommonPlugin extends AbstractReportFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String interceptOperation = this.getView().getPageCache().get("intercept_operation");
        if (!"TRUE".equals(interceptOperation)) {
            ReportFilter reportfilterap = getControl("reportfilterap");
            reportfilterap.search();
        }else{
            this.getView().getPageCache().remove("intercept_operation");
        }
    }
}
