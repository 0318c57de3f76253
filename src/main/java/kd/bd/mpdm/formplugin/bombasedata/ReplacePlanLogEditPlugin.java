/*
 * Shows a replace-plan execution log bill with a progress bar that polls until the run ends.
 * afterBindData starts the bar when the status is "B". Each onProgress tick then calls updateData,
 * which has refreshData re-query the log by id and copy the header status, the percent and the
 * entry-row fields into the model. The bar stops once the status is neither "A" nor "B".
 * setProgressBarColorAndStatus maps the status to label text, icon visibility and bar colour. The
 * page-cache flag "isRefreshData" makes afterBindData skip its setup while refreshData is running.
 * Closing is refused while the status is "B", and a bomnumber click opens that row's BOM.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 替代方案执行日志-表单插件
 * </p>
 */
public class ReplacePlanLogEditPlugin extends AbstractBillPlugIn implements ProgresssListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(ReplacePlanLogEditPlugin.class);

    private static final String KEY_ORG = "org";
    private static final String PROGRESS_BARAP = "progressbarap";
    private static final String ENTRY_ENTITY = "entryentity";
    //创建组织
    private static final String CREATEORG = "org";
    //执行状态
    private static final String CALCULATE_STATUS = "runstatus";
    //执行进度
    private static final String CALCULATE_PRO = "calculatepro";
    private static final String LABELAP = "labelap";
    //失败图标
    private static final String IMAGE_FAIL = "image_fail";
    //成功图标
    private static final String IMAGE_SUCCESS = "image_success";

    /**
     * Upper bound used by refreshData to keep a running log's percent below completion.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The bar may be missing from the layout; when it is present, registering makes onProgress
        // receive its polling ticks.
        ProgressBar progressBar = this.getControl(PROGRESS_BARAP);
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }

        // The entry grid reports hyperlink clicks to hyperLinkClick, which only handles the
        // bomnumber column.
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        grid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if (e == null || e.getFieldName() == null) {
            return;
        }
        String fieldName = e.getFieldName();
        if (("bomnumber").equals(fieldName)) {
            int rowIndex = e.getRowIndex();
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            if (dynamicObject == null) {
                return;
            }
            // A null or zero bomid means the row has no BOM to open, so the click does nothing.
            Long bomId = dynamicObject.getLong("bomid");
            if (bomId == null || bomId.equals(0L)) {
                return;
            }
            openBillInfoShowPage("pdm_mftbom", bomId);
        }
    }

    /**
     * 打开单据详情界面
     */
    public void openBillInfoShowPage(String billNumber, Long billId) {
        // Opens the given form id and primary key in a new main tab, read-only.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billNumber);
        showParameter.setPkId(billId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Skipped while refreshData is writing to the model, so a refresh does not restart the bar
        // or repeat this setup.
        if (!getIsRefreshData()) {
            ProgressBar progressBar = this.getControl(PROGRESS_BARAP);
            if (progressBar != null) {
                String calculatestatus = (String) this.getModel().getValue(CALCULATE_STATUS);
                // Only the running status "B" starts polling; any other status just shows the
                // stored percent and the final look.
                if (StringUtils.equalsIgnoreCase(calculatestatus, "B")) {
                    progressBar.start();
                }

                // 设置计算进度值
                BigDecimal calculatepro = (BigDecimal) this.getModel().getValue(CALCULATE_PRO);
                // intValue truncates, so a stored 42.7 shows as 42.
                progressBar.setPercent(calculatepro.intValue());
                setProgressBarColorAndStatus(calculatestatus);
            }
        }
    }

    /**
     * 刷新以及结束进度条
     */
    public int updateData(IFormView fv) {
        // onProgress passes this plugin's own view, so fv's model and this.getModel() are the same
        // model here.
        ProgressBar progressBar = fv.getControl(PROGRESS_BARAP);
        // Must run before the reads below so that status and percent are the freshly queried
        // values, not the ones bound at load.
        refreshData();
        String status = (String) fv.getModel().getValue(CALCULATE_STATUS);
        BigDecimal percent = (BigDecimal) fv.getModel().getValue(CALCULATE_PRO);
        int newPercent = percent.intValue();
        progressBar.setPercent(newPercent);
        // Any status other than "A" (not started) or "B" (running) counts as finished, so the bar
        // is stopped and polling ends.
        if (!"A".equalsIgnoreCase(status) && !"B".equalsIgnoreCase(status)) {
            endCalculat(progressBar);
        } else {
            setProgressBarColorAndStatus((String) this.getModel().getValue(CALCULATE_STATUS));
        }
        // Returned to onProgress as the percent for this tick.
        return newPercent;
    }

    /**
     * 结束计算
     */
    private void endCalculat(ProgressBar progressBar) {
        // Stops polling first, then applies the finished look for the final status.
        progressBar.stop();
        setProgressBarColorAndStatus((String) this.getModel().getValue(CALCULATE_STATUS));
    }

    // 是否是运行中
    private boolean isRunningStatus() {
        String status = (String) this.getModel().getValue(CALCULATE_STATUS);
        return "B".equals(status);
    }

    /**
     * "A" and "B" set "not started" or "running" text and hide both icons, leaving the bar colour
     * unchanged. "D" turns the bar red, shows "failed" and shows the fail icon. Every other value,
     * including null or empty, turns the bar green, shows "succeeded" and shows the success icon.
     */
    private void setProgressBarColorAndStatus(String cStatus) {
        String color = "#1BA854";
        Label lab = this.getControl(LABELAP);
        if (StringUtils.equalsIgnoreCase(cStatus, "A") || StringUtils.equalsIgnoreCase(cStatus, "B")) {
            if (StringUtils.equalsIgnoreCase(cStatus, "A")) {
                //未开始
                lab.setText(ResManager.loadKDString("未开始", "ReplacePlanLogEditPlugin_01", "bd-mpdm-formplugin"));
            } else {
                //运行中
                lab.setText(ResManager.loadKDString("运行中...", "ReplacePlanLogEditPlugin_02", "bd-mpdm-formplugin"));
            }
            getView().setVisible(false, new String[]{IMAGE_FAIL, IMAGE_SUCCESS});
        } else {
            if (StringUtils.equalsIgnoreCase(cStatus, "D")) {
                color = "rgba(255,0,0,0.7)";
                //运行失败
                lab.setText(ResManager.loadKDString("运行失败", "ReplacePlanLogEditPlugin_03", "bd-mpdm-formplugin"));
                getView().setVisible(false, new String[]{IMAGE_SUCCESS});
                getView().setVisible(true, new String[]{IMAGE_FAIL});
            } else {
                //运行成功
                lab.setText(ResManager.loadKDString("运行成功", "ReplacePlanLogEditPlugin_04", "bd-mpdm-formplugin"));
                getView().setVisible(false, new String[]{IMAGE_FAIL});
                getView().setVisible(true, new String[]{IMAGE_SUCCESS});
            }
            HashMap<String, Object> fieldMap = new HashMap<>();
            fieldMap.put("fc", color);
            // The colour is pushed to the client by changing the bar's "fc" metadata at runtime.
            getView().updateControlMetadata("progressbarap", fieldMap);
        }
    }

    /**
     * 进度变化事件
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        progressEvent.setProgress(updateData(getView()));
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing is cancelled only while the status is "B".
        if (isRunningStatus()) {
            //当前运算进行中，不允许关闭。
            getView().showTipNotification(ResManager.loadKDString("当前运算进行中，不允许关闭。", "ReplacePlanLogEditPlugin_05", "bd-mpdm-formplugin"));
            e.setCancel(true);
        }
        // The data-change check is turned off for every close, including after refreshData has
        // written values into the model.
        e.setCheckDataChange(false);
    }

    private void refreshData() {
        // Raised for the whole refresh and lowered at the end, so afterBindData can tell a refresh
        // apart from a normal bind.
        setIsRefreshData("true");

        // Header fields are selected together with the entry fields, so the query returns one row
        // per entry and repeats runstatus and calculatepro on each row.
        String selectFields = "runstatus,calculatepro,"
                + "entryentity.id entryid,"
                + "entryentity.begindate begindate,"
                + "entryentity.enddate enddate,"
                + "entryentity.exectimelong exectimelong,"
                + "entryentity.entryexecstatus entryexecstatus,"
                + "entryentity.detiallog detiallog,"
                + "entryentity.detiallog_tag detiallog_tag";

        Object id = this.getModel().getValue("id");

        DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_replaceplan_log", selectFields,
                new QFilter[]{new QFilter("id", "=", id)});

        // The loop keeps the last row's header values. With no rows, runstatus stays empty and the
        // percent stays zero, which setProgressBarColorAndStatus then shows as success.
        int size = coll.size();
        String runstatus = "";
        BigDecimal calculatepro = BigDecimal.ZERO;
        // 缓存数据
        Map<Long, DynamicObject> cacheMap = new HashMap<>(16);

        for (int i = 0; i < size; i++) {
            DynamicObject entry = coll.get(i);

            Long entryId = entry.getLong("entryid");
            runstatus = entry.getString("runstatus");
            calculatepro = entry.getBigDecimal("calculatepro");
            cacheMap.put(entryId, entry);
        }

        getModel().setValue("runstatus", runstatus);

        // A log still running at 100 or more is shown as 99, for example 100 becomes 99, so the
        // bar never reads complete until the status changes.
        if (StringUtils.equalsIgnoreCase(runstatus, "B") && HUNDRED.compareTo(calculatepro) <= 0) {
            calculatepro = new BigDecimal("99");
        }
        getModel().setValue("calculatepro", calculatepro);

        // Only entry rows already in the model are updated, matched by primary key. Database rows
        // with no matching model row are not added, and model rows with no match keep their
        // values.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            Long entryId = (Long) entry.getPkValue();

            DynamicObject newEntry = cacheMap.get(entryId);
            if (newEntry != null) {
                entry.set("begindate", newEntry.get("begindate"));
                entry.set("enddate", newEntry.get("enddate"));
                entry.set("detiallog", newEntry.get("detiallog"));
                entry.set("detiallog_tag", newEntry.get("detiallog_tag"));
                entry.set("entryexecstatus", newEntry.get("entryexecstatus"));
                entry.set("exectimelong", newEntry.get("exectimelong"));
            }
        }

        // Sends the refreshed entry grid, status and percent to the client.
        this.getView().updateView("entryentity");
        this.getView().updateView("runstatus");
        this.getView().updateView("calculatepro");
        setIsRefreshData("false");
    }

    private void setIsRefreshData(String value) {
        // The flag is stored as a string in the page cache, so it lasts across requests of this
        // page.
        this.getPageCache().put("isRefreshData", value);
    }

    private boolean getIsRefreshData() {
        String data = this.getPageCache().get("isRefreshData");
        // Only "true", in any letter case, counts as set; a missing entry means false.
        return data != null && "true".equalsIgnoreCase(data);
    }
}
