/*
 * Runs the BOM update for one replace-plan log on another thread. run first installs a copy of the
 * request context captured at construction, so the business call runs as the original request. It
 * then calls updateBomEntryByLog and logs the log id, the elapsed milliseconds, the result flag
 * and the message.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.util.Map;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ReplacePlanUpdateBomRunner implements Runnable {
    private static Log logger = LogFactory.getLog(ReplacePlanUpdateBomRunner.class);

    private RequestContext rc;
    private Long logId;

    public ReplacePlanUpdateBomRunner(RequestContext rc, Long logid) {
        super();
        this.rc = rc;
        this.logId = logid;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(rc);
        doTask();
    }

    private void doTask() {
        ReplacePlanBusiness impl = new ReplacePlanBusiness();
        long startTime = System.currentTimeMillis();
        Map<String, Object> resultMap = impl.updateBomEntryByLog(logId);
        // A null result map counts as failure with an empty message. When a map is returned, its
        // "result" entry is unboxed and must be a non-null Boolean.
        boolean isSuccessful = resultMap == null ? false : (boolean) resultMap.get("result");
        String msg = resultMap == null ? "" : (String) resultMap.get("msg");
        // Despite the name, this holds the elapsed time in milliseconds.
        long enddate = System.currentTimeMillis() - startTime;
        logger.info("---ReplacePlanUpdateBomRunner.run:logId=" + logId + ",allCost:" + enddate + "ms,isSuccessful=" + isSuccessful + ",msg=" + msg);
    }

}
