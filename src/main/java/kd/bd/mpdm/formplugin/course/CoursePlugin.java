/*
 * Runs the course form: it switches fields between required and optional from three flag fields,
 * picks an authorization category into a text field, enables or disables selected entry rows, and
 * blocks deleting referenced entry rows. afterBindData and propertyChanged apply the same
 * required-field rules, so the flags match the data both when it loads and while it is edited. A
 * click on authorizemajorids opens a modal lookup list, and closedCallBack receives the result
 * under the action id "callback". The toolbar handlers change each row in the model and also write
 * the flag straight to the stored course, and the delete checks cancel the operation before it
 * runs.
 */
package kd.bd.mpdm.formplugin.course;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 *	课程  表单界面插件
 */
public class CoursePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Only items on these three toolbars reach beforeItemClick, so the enable and disable item
        // keys must sit on one of them.
        this.addItemClickListeners("advapply","advprecourse","advinventory");

        // A click listener on the text field routes its clicks to beforeClick, which opens the
        // lookup instead of allowing free typing.
        TextEdit authorizemajorids = this.getControl("authorizemajorids");
        authorizemajorids.addClickListener(this);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);

        final String key = e.getProperty().getName();
        switch (key) {
        case "withoutcourse":
            // 是否无课程
            final String without = this.getModel().getValue("withoutcourse").toString();
            final FieldEdit code = this.getControl("wocoursecode");
            if("false".equals(without)){
                code.setMustInput(false);
            }else{
                code.setMustInput(true);
            }
            break;
        case "clientcourse":
            // 是否第三方课程
            final String clientCourse = this.getModel().getValue("clientcourse").toString();
            final FieldEdit client = this.getControl("client");
            if("false".equals(clientCourse)){
                client.setMustInput(false);
            }else{
                client.setMustInput(true);
            }
            break;
        case "retrainingcourse":
            // 是否定期复训课程
            final String retrainingCourse = DynamicObjDataUtil.getDataModelStringData(this.getModel(), "retrainingcourse");
            final FieldEdit cycle = this.getControl("retrainingcycle");
            final FieldEdit cycleUnit = this.getControl("cycleunit");
            final FieldEdit courseNumber = this.getControl("coursenumberid");
            final FieldEdit classStatus = this.getControl("insclassstatus");
            // The four fields are always switched together, so a retraining course needs the
            // cycle, the unit, the course number and the class status.
            if("false".equals(retrainingCourse)){
                cycle.setMustInput(false);
                cycleUnit.setMustInput(false);
                courseNumber.setMustInput(false);
                classStatus.setMustInput(false);
            }else{
                cycle.setMustInput(true);
                cycleUnit.setMustInput(true);
                courseNumber.setMustInput(true);
                classStatus.setMustInput(true);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        // The same rules as in propertyChanged are applied here, so a loaded record gets its
        // required fields before the user changes anything.
        final String without = this.getModel().getValue("withoutcourse").toString();
        final FieldEdit code = this.getControl("wocoursecode");
        if("false".equals(without)){
            code.setMustInput(false);
        }else{
            code.setMustInput(true);
        }

        // 是否第三方课程
        final String clientCourse = this.getModel().getValue("clientcourse").toString();
        final FieldEdit client = this.getControl("client");
        if("false".equals(clientCourse)){
            client.setMustInput(false);
        }else{
            client.setMustInput(true);
        }

        // 是否定期复训课程
        final String retrainingCourse = DynamicObjDataUtil.getDataModelStringData(this.getModel(), "retrainingcourse");
        final FieldEdit cycle = this.getControl("retrainingcycle");
        final FieldEdit cycleUnit = this.getControl("cycleunit");
        final FieldEdit courseNumber = this.getControl("coursenumberid");
        final FieldEdit classStatus = this.getControl("insclassstatus");
        // On load cycle, cycle unit, course number and insclassstatus are toggled, as on edit.
        if("false".equals(retrainingCourse)){
            cycle.setMustInput(false);
            cycleUnit.setMustInput(false);
            courseNumber.setMustInput(false);
            classStatus.setMustInput(false);
        }else{
            cycle.setMustInput(true);
            cycleUnit.setMustInput(true);
            courseNumber.setMustInput(true);
            classStatus.setMustInput(true);
        }

    }

    @Override
    public void beforeClick(final BeforeClickEvent evt) {
        super.beforeClick(evt);
        final Control control = (Control)evt.getSource();
        switch (control.getKey()) {
            case "authorizemajorids":
                // The lookup is modal, single-select and 960 by 580, listing fmm_authorizecategory
                // records in the bos_listf7 list form.
                final ListShowParameter fsp = new ListShowParameter();
                fsp.setBillFormId("fmm_authorizecategory");
                fsp.setFormId("bos_listf7");
                fsp.setLookUp(true);
                fsp.setMultiSelect(false);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                final StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("580");
                inlineStyleCss.setWidth("960");
                fsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
                // Only records with status "C" and enable "1" can be picked.
                final QFilter qFilter = new QFilter("status", "=", "C");
                qFilter.and("enable", "=", "1");
                final ListFilterParameter lfp = new ListFilterParameter();
                lfp.setFilter(qFilter);
                fsp.setListFilterParameter(lfp);
                // The action id "callback" must match the check in closedCallBack, or the choice
                // is never written back.
                fsp.setCloseCallBack(new CloseCallBack(this,"callback"));
                this.getView().showForm(fsp);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if("callback".equals(closedCallBackEvent.getActionId())){
            final ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // The null check covers a lookup that closes without returning rows.
            if(returnData!=null){
                // Only the first row is read, which fits the single-select lookup.
                final ListSelectedRow listSelectedRow = returnData.get(0);
                final String name = listSelectedRow.getName();
                // The row's name is stored as text, not its id.
                this.getModel().setValue("authorizemajorids", name);
            }
        }
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String itemKey = evt.getItemKey();
        // Each pair of item keys points to one entry and its status field; "startusing" passes
        // true and "forbidden" passes false.
        switch (itemKey) {
            case "applystartusing":
                this.entryEntityStatus("applytype", "applystatus", true);
                break;
            case "applyforbidden":
                this.entryEntityStatus("applytype", "applystatus", false);
                break;
            case "prestartusing":
                this.entryEntityStatus("precourse", "prestatus", true);
                break;
            case "preforbidden":
                this.entryEntityStatus("precourse", "prestatus", false);
                break;
            case "inventorystartusing":
                this.entryEntityStatus("courseinventory", "insclassstatus", true);
                break;
            case "inventoryforbidden":
                this.entryEntityStatus("courseinventory", "insclassstatus", false);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        final AbstractOperate op = (AbstractOperate)evt.getSource();
        switch (op.getOperateKey()) {
            case "applydeleteentry":
                // Both delete operations pass an entry key and its reference-flag field to
                // delectEntry, which may cancel evt.
                this.delectEntry(evt, "applytype", "applyisquote");
                break;
            case "predeleteentry":
                this.delectEntry(evt, "precourse", "preisquote");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        final String status = DynamicObjDataUtil.getDataModelStringData(this.getModel(), "status");
        // Fields without bindings are skipped in the close check.
        e.setSkipNoField(true);
        // 如果是已审核，则关闭时不提示数据保存
        if("C".equals(status)){
            // For status "C" the check for changed data is turned off.
            e.setCheckDataChange(false);
        }
    }

    /**
     * 分录状态 启用/禁用
     * @param entryEntity
     *            分录
     * @param field
     *            分录状态字段
     * @param status
     *            状态，启用、禁用
     */
    private void entryEntityStatus(final String entryEntity, final String field, final Boolean status) {
        // The selected rows come from the grid, so the toolbar acts only on the rows the user has
        // highlighted.
        final EntryGrid entryGrid = this.getControl(entryEntity);
        // The stored flag is written as 1 for enable and 0 for disable, while the model gets the
        // Boolean itself.
        final int num = status ? 1 :0;
        final int[] selectRows = entryGrid.getSelectRows();
        // The stored course with the form's current id is loaded with only the status field, so
        // the change can be saved apart from the form.
        final DynamicObject[] loads =
            BusinessDataServiceHelper.load("mpdm_course", field, new QFilter[] { new QFilter("id", "=", this.getModel().getValue("id")) });
        for (int i = 0; i < selectRows.length; i++) {
            this.getModel().setValue(field, status, selectRows[i]);
            for (final DynamicObject load : loads) {
                final DynamicObjectCollection dynObjCollection = load.getDynamicObjectCollection(entryEntity);
                // num is written to the property at ordinal 1 of the stored entry row, if that row is stored.
                if (selectRows[i] < dynObjCollection.size()) {
                    dynObjCollection.get(selectRows[i]).set(1, num);
                }
            }
        }
        // The save runs right away, whatever the user later does with the form; if no course with
        // this id is stored, loads is empty.
        SaveServiceHelper.save(loads);
    }

    /**
     * 删除前校验并进行提示
     * @param evt
     *            操作前事件
     * @param entity 分录标识
     * @param field 分录引用标识字段
     */
    private void delectEntry(final BeforeDoOperationEventArgs evt, final String entity, final String field) {
        final EntryGrid applyControl = this.getControl(entity);
        final int[] selectRows = applyControl.getSelectRows();
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entity);
        final long id = dataEntity.getLong("id");
        // The check is made once for the whole course, by entity name and id, not per row.
        final boolean isQuote = BaseDataRefrenceHelper.isRefrenced(this.getModel().getDataEntity().getDataEntityType().getName(), id);
        final List<Integer> rows = new ArrayList<>(16);
        for (int i = 0; i < selectRows.length; i++) {
            final DynamicObject applyType = entryEntity.get(selectRows[i]);
            final String applyIsQuote = applyType.getString(field);
            // A row is blocked only when the course is referenced and the row's flag field equals
            // "A"; otherwise the delete goes ahead.
            if (isQuote && "A".equals(applyIsQuote)) {
                // One is added so the message shows row numbers counted from one. For example,
                // blocked rows 0 and 3 appear as [1, 4].
                rows.add(selectRows[i] + 1);
            }
        }
        if (!rows.isEmpty()) {
            final String msg =
                String.format(ResManager.loadKDString("分录第 %1$s 行存在引用不能被删除。", "CoursePlugin_0", "bd-mpdm-formplugin"), Arrays.toString(rows.toArray()));
            this.getView().showTipNotification(msg);
            // Cancelling stops the delete for every selected row, including rows that were not
            // blocked.
            evt.setCancel(true);
        }
    }

}
