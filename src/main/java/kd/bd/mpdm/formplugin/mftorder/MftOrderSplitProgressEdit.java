/*
 * Runs a work-order split in the background while this progress form polls its state.
 * afterBindData calls start, which reads the rows selected in the parent form's split grid, seeds
 * page-cache flags, starts the bar and hands a split task to a shared thread pool. Each onProgress
 * callback reads those cache entries to show progress, an error, a cancellation or completion.
 * Closing asks for confirmation while work is unfinished, then copies per-row results and the
 * error text back to the parent's page cache.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.business.mftorder.MyTaskSplitOrder;
import kd.bd.mpdm.business.mftorder.TaskSplitOrder;
import kd.bd.mpdm.business.mftorder.splitmodel.OmSplitTaskImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 工单拆分进度界面
 *
 */
public class MftOrderSplitProgressEdit extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Static, so every instance of this form shares one fixed pool of five threads.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("POMMftOrderSplitProgressEdit", 5);
    private static final Log logger = LogFactory.getLog(MftOrderSplitProgressEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 开始执行拆分
        this.start();
    }

    public void onProgress(ProgressEvent progressEvent) {
        // opProgressStop is blank until start runs, "0" while running and "1" after the user
        // confirms exit in confirmCallBack.
        String startProgress = this.getPageCache().get("opProgressStop");
        if(StringUtils.isBlank(startProgress)){
            progressEvent.setProgress(0);
            progressEvent.setText(ResManager.loadKDString(" 未开始 ", "MftOrderSplitProgressEdit_0", "bd-mpdm-formplugin"));
            return;
        }
        int progress = 0;
        // 配置进度的描述
        String text = ResManager.loadKDString(" 进行中 ...", "MftOrderSplitProgressEdit_1", "bd-mpdm-formplugin");
        String bfException = this.getPageCache().get("opexception");
        // Any value other than the empty string seeded by start counts as an error; setting
        // bfexceptionTag to "1" lets beforeClosed close without the exit confirmation.
        if(! "".equals(bfException)){
            //出现异常
            this.setProgressTip(ResManager.loadKDString("生成过程出现异常，请联系系统管理员查看日志。", "MftOrderSplitProgressEdit_2", "bd-mpdm-formplugin"));
            progressEvent.setText(ResManager.loadKDString("出现异常 ", "MftOrderSplitProgressEdit_3", "bd-mpdm-formplugin"));
            this.getPageCache().put("bfexceptionTag", "1");
            logger.info("工单拆分异常："+bfException);
            return;
        }
        // The percent comes only from the opProgressPro entry; start seeds it with "0" and nothing
        // in this class raises it.
        String cacheProgress = this.getPageCache().get("opProgressPro");
        if(StringUtils.isNotBlank(cacheProgress)){
            progress = Integer.parseInt(cacheProgress);
        }
        // At 100 or more the bar shows 99 and complete closes the form, marking iscomplete so
        // beforeClosed skips the confirmation.
        if (progress >= 100) {
            progress = 99;
            text = ResManager.loadKDString(" 完成 ", "MftOrderSplitProgressEdit_4", "bd-mpdm-formplugin");
            // 完毕操作
            this.complete();
        }
        // Checked after the completion branch, so a task reaching 100 still closes the form even
        // after cancellation.
        if ("1".equals(startProgress)) {
            // 任务已经终止
            text = ResManager.loadKDString("已取消执行。", "MftOrderSplitProgressEdit_5", "bd-mpdm-formplugin");
            progressEvent.setText(text);
            this.setProgressTip(ResManager.loadKDString("当前任务已经终止，正在准备日志，请稍后。", "MftOrderSplitProgressEdit_6", "bd-mpdm-formplugin"));
            return;
        }
        String numStr = this.getPageCache().get("dealnum");
        int num = numStr == null ? 0 : Integer.parseInt(numStr);
        // Integer division gives the count shown, e.g. 8 rows at 50 percent give 8*50/100 = 4,
        // shown as 4/8; 3 rows at 99 percent show 2/3.
        int indexNum = num * progress / 100;
        // 当前处理的比例
        this.setProgressTip(String.format(ResManager.loadKDString("处理进度：%1$s/%2$s", "MftOrderSplitProgressEdit_7", "bd-mpdm-formplugin"), indexNum, num));
        progressEvent.setProgress(progress);
        progressEvent.setText(text);
    }


    /**
     * 开始执行拆分
     *
     */
    private void start() {
        IFormView parentView = this.getView().getParentView();
        String operateKey = (String) this.getView().getFormShowParameter().getCustomParam("operateKey");
        EntryGrid entryGrid = (EntryGrid) parentView.getControl("spittreeentryentity");
        int[] selectRows = entryGrid.getSelectRows();

        List<DynamicObject> selectDym = new ArrayList<DynamicObject>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            selectDym.add(parentView.getModel().getEntryRowEntity("spittreeentryentity", selectRows[i]));
        }
        DynamicObjectCollection orderEntrys = parentView.getModel().getEntryEntity("treeentryentity");

        // dealnum is the total onProgress uses; an empty selection gives 0 and a 0/0 tip.
        this.getView().getPageCache().put("dealnum", Integer.toString(selectRows.length));
        this.getView().getPageCache().put("opexception", "");
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        progressBar.setPercent(0, ResManager.loadKDString(" 开始执行 ...", "MftOrderSplitProgressEdit_8", "bd-mpdm-formplugin"));
        progressBar.start();
        progressBar.run(true);
        this.getPageCache().put("opProgressStop", "0");
        this.getPageCache().put("opProgressPro", "0");
        this.getPageCache().put("bfexceptionTag", "0");
        Runnable task = this.getSplitTask(selectDym,orderEntrys);
        threadPool.execute(task);
        this.getView().getPageCache().put("operateKey", operateKey);
        this.setProgressTip(String.format(ResManager.loadKDString("处理进度：0/%1$s。", "MftOrderSplitProgressEdit_11", "bd-mpdm-formplugin"), selectRows.length));

    }

    /**
     * 完毕操作
     *
     */
    private void complete() {
        this.getPageCache().put("iscomplete", "1");
        this.getView().close();
    }

    private void setProgressTip(String tip) {
        Label lblTip = (Label) this.getControl("lblprogress");
        lblTip.setText(tip);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        boolean finished = "1".equals(this.getPageCache().get("iscomplete"));
        // The confirmation appears only while unfinished, not yet agreed to stop and without a
        // reported error; the close is cancelled and confirmCallBack handles the answer.
        if (!finished && !"1".equals(this.getPageCache().get("afterconfirm")) && "0".equals(this.getPageCache().get("bfexceptionTag"))) {
            ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue", this);
            this.getView().showConfirm(ResManager.loadKDString("退出将终止当前任务，是否继续？", "MftOrderSplitProgressEdit_10", "bd-mpdm-formplugin"), MessageBoxOptions.YesNo, listener);
            e.setCancel(true);
            return;
        }

        // After a confirmed stop, results are copied back only once splitOrderLog exists in this
        // page cache.
        if("1".equals(this.getPageCache().get("afterconfirm")) && null == this.getPageCache().get("splitOrderLog")){
            return;
        }

        String operateKey = this.getPageCache().get("operateKey");
        if(operateKey==null){
            return;
        }

        IFormView parentView = this.getView().getParentView();
        EntryGrid entryGrid = (EntryGrid) parentView.getControl("spittreeentryentity");
        int[] selectRows = entryGrid.getSelectRows();

        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject entry = parentView.getModel().getEntryRowEntity("spittreeentryentity", selectRows[i]);
            // Keys join the split entry id and row sequence, e.g. id 123 at seq 2 gives
            // "SOR:123@seq:2"; the selection is re-read from the parent grid at close time.
            String key = "SOR:"+entry.getString("splitmftorderentryid")+"@seq:"+entry.getInt("seq");
            this.getView().getParentView().getPageCache().put(key,this.getPageCache().get(key));
        }
        this.getView().getParentView().getPageCache().put("opexception",this.getPageCache().get("opexception"));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkContinue".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Only an explicit No keeps the task running; any other answer marks the exit
            // confirmed and sets the stop flag onProgress reports as cancelled. The form is not
            // closed here, so the next close passes the check in beforeClosed.
            if (MessageBoxResult.No.equals(result)) {
                return;
            } else {
                this.getPageCache().put("afterconfirm", "1");
                this.getPageCache().put("opProgressStop", "1");
            }
        }
    }

    private Runnable getSplitTask(List<DynamicObject> selectDym, DynamicObjectCollection orderEntrys){
        // The om_ordersplitprogress form, matched ignoring case, gets TaskSplitOrder with
        // OmSplitTaskImpl and no order entries; every other form gets MyTaskSplitOrder with the
        // parent's treeentryentity rows.
        if("om_ordersplitprogress".equalsIgnoreCase(getView().getEntityId())){
            return new TaskSplitOrder(RequestContext.get(), this.getView().getPageId(), selectDym, new OmSplitTaskImpl());
        }
        return new MyTaskSplitOrder(RequestContext.get(), this.getView().getPageId(), selectDym,orderEntrys);
    }
}
