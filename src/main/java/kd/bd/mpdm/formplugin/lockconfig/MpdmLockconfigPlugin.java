/*
 * Drives a lock configuration bill whose operation, lock operation and filter fields are filled
 * from modal dialogs rather than typed in. A click on one of the three registered controls opens a
 * dialog, and each dialog carries an action id that closedCallBack matches to write the chosen
 * values back into the model. Both operation pickers reuse the same wf_formoperation form, scoped
 * by the number of the entity chosen in srcentity or lockentity and preselected with the stored
 * operation number. The filter dialog receives the lock entity number, the saved filter and the
 * bill status, and its result is stored in filtervalueds.
 */
package kd.bd.mpdm.formplugin.lockconfig;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 加锁配置单据
 */
public class MpdmLockconfigPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three control keys raise click events, so the switch in click must use the
        // same key strings.
        this.addClickListeners("operation", "lockoperation", "filterdescds");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key){
            case "operation":
                showOperationList();
                break;
            case "lockoperation":
                showLockOperationList();
                break;
            case "filterdescds":
                showFilterAp();
                break;
            // Clicks on any other control fall through and do nothing.
            default:
        }
    }

    /**
     * 设置单据过滤条件
     */
    private void showFilterAp(){
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mpdm_filterap");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The action id must equal the string tested in closedCallBack, otherwise the filter
        // returned by the dialog is dropped.
        fsp.setCloseCallBack(new CloseCallBack(this, "conditionsetcallback"));
        Map<String, Object> params = new HashMap<>(16);
        // filtervalueds holds the filter string returned earlier by this same dialog, so reopening
        // it starts from the saved condition.
        Object filterds = this.getModel().getValue("filtervalueds");
        String status = (String) this.getModel().getValue("status");
        Object lockEntity = this.getModel().getValue("lockentity");
        // The number key is only added when a lock entity is chosen, whereas filter and status are
        // always put, even when they are null.
        if(lockEntity instanceof DynamicObject){
            String number = ((DynamicObject) lockEntity).getString("number");
            params.put("number",number);
        }
        params.put("filter",filterds);
        params.put("status",status);
        fsp.setCustomParams(params);
        this.getView().showForm(fsp);
    }

    private void showOperationList(){
        // srcentity must be filled before the click; if it is empty, a tip is shown and no
        // list is opened.
        DynamicObject entity = (DynamicObject) this.getModel().getValue("srcentity");
        if (entity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源单据。",
                "MpdmLockconfigPlugin_1", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        // The source entity number becomes formKey below, so the picker lists the operations of
        // that form.
        String formKey = entity.getString("number");
        // The stored operation number goes in as selectValues so the previous choice is
        // preselected; on the first pick it is null.
        String originalOperationNumber = (String)this.getModel().getValue("opernumber");
        FormShowParameter parameter = new FormShowParameter();
        // This id is what closedCallBack uses to route the returned name and number to operation
        // and opernumber.
        parameter.setCloseCallBack(new CloseCallBack(this, "operationCallBack"));
        // 同wf_formoperation
        parameter.setFormId("wf_formoperation");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setHasRight(true);
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        // 选择值
        parameter.setCustomParam("selectValues", originalOperationNumber);
        // The picker receives the nesting context → nodeProperties → formKey; for a source entity
        // numbered X that is {nodeProperties: {formKey: X}}.
        Map<String, Object> context = new HashMap<>();
        Map<String, Object> nodeProperties = new HashMap<>();
        nodeProperties.put("formKey", formKey);
        context.put("nodeProperties", nodeProperties);
        parameter.setCustomParam("context", context);

        this.getView().showForm(parameter);
    }

    private void showLockOperationList(){
        // lockentity must be filled before the click, or a tip is shown and no list is opened.
        DynamicObject entity = (DynamicObject) this.getModel().getValue("lockentity");
        if (entity == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择加锁单据。",
                "MpdmLockconfigPlugin_2", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        String formKey = entity.getString("number");
        // Same steps as showOperationList, but driven by lockentity and lockopernumber and
        // answered through lockOperationCallBack.
        String originalOperationNumber = (String)this.getModel().getValue("lockopernumber");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, "lockOperationCallBack"));
        // 同wf_formoperation
        parameter.setFormId("wf_formoperation");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setHasRight(true);
        parameter.getCustomParams().put("isIgnoreLicense", Boolean.TRUE);
        // 选择值
        parameter.setCustomParam("selectValues", originalOperationNumber);
        Map<String, Object> context = new HashMap<>();
        Map<String, Object> nodeProperties = new HashMap<>();
        nodeProperties.put("formKey", formKey);
        context.put("nodeProperties", nodeProperties);
        parameter.setCustomParam("context", context);

        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The three action ids are distinct, so at most one of the branches below runs for a given
        // close.
        String callBackID = event.getActionId();
        if ("operationCallBack".equals(callBackID)) {
            Object returnData = event.getReturnData();
            // Return data is null when the dialog closes without a selection, and the fields then
            // keep their values.
            if (returnData != null) {
                Map<String, Object> data = (Map<String, Object>)returnData;
                // The name fills the display field and the number fills the code field, and that
                // number is sent back as selectValues when the picker is next opened.
                this.getModel().setValue("operation", data.get("name"));
                this.getModel().setValue("opernumber", data.get("number"));
            }
        }
        if ("lockOperationCallBack".equals(callBackID)) {
            // 回填所选的加锁操作
            Object returnData = event.getReturnData();
            if (returnData != null) {
                Map<String, Object> data = (Map<String, Object>)returnData;
                this.getModel().setValue("lockoperation", data.get("name"));
                this.getModel().setValue("lockopernumber", data.get("number"));
            }
        }
        if("conditionsetcallback".equals(event.getActionId())){
            // If the dialog closes without a result, data is null and both filter fields stay
            // unchanged.
            Map<String, Object> data = (Map<String, Object>)event.getReturnData();
            if(data != null){
                String filter = (String) data.get("filter");
                this.getModel().setValue("filtervalueds",filter);
                // filterdescds only shows a fixed "set" label; the filter itself lives in
                // filtervalueds.
                this.getModel().setValue("filterdescds", ResManager.loadKDString("已设置",
                    "MpdmLockconfigPlugin_0", "bd-mpdm-formplugin", new Object[0]));
            }
        }
    }
}
