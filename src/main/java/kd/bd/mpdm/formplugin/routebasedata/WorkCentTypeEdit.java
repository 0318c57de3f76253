/*
 * Form plugin for work centre categories that limits two lookup lists and blocks some deletes. It
 * listens to the F7 pickers on the parent and abilitygroup fields. For the parent picker it
 * filters by the create org when the control strategy is "7", otherwise by enabled status, and
 * leaves out the record being edited. The ability group picker shows only enabled records. Before
 * a delete it refuses when any mpdm_workcentgroup record names this one as its parent.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 工作中心类别插件
 */
public class WorkCentTypeEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 父级类别字段
     */
    private static final String PARENT = "parent";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 注册控件事件
     * 对父级类别和能力组增加监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls are cast to BasedataEdit and must exist on the form; this plugin then
        // handles both pickers in beforeF7Select.
        BasedataEdit parenttype = (BasedataEdit) this.getView().getControl(PARENT);
        parenttype.addBeforeF7SelectListener(this);

        BasedataEdit abilitytype = (BasedataEdit) this.getView().getControl("abilitygroup");
        abilitytype.addBeforeF7SelectListener(this);
    }

    /**
     * 处理父级类别 和 能力组弹框事件
     * * 若管控策略不为空
     * * ** 当管控策略为7时，按当前创建组织过滤
     * * ** 否则，只显示可用的类别
     * * ** 并排除当前数据本身
     * * 能力组只显示可用的数据
     *
     * @param event 事件对象
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String parentname = event.getProperty().getName();
        if (PARENT.equals(parentname)) {
            // With no control strategy set, no filter is applied and the parent list opens
            // unfiltered.
            String ctrl = (String) this.getModel().getValue("ctrlstrategy");
            if (ctrl != null) {
                QFilter filter;
                if ("7".equals(ctrl)) {
                    // Assumes createorg is filled in; the list is limited to categories with that
                    // same create org, enabled or not.
                    filter = new QFilter("createorg", "=", ((DynamicObject) getModel().getValue("createorg")).getPkValue());
                } else {
                    filter = new QFilter("enable", "=", "1");
                }
                DynamicObject obj = getModel().getDataEntity();
                // A record with a primary key is excluded so it cannot pick itself as parent; a
                // record without one has nothing to exclude.
                if (null != obj.getPkValue()) {
                    QFilter filterSec = new QFilter("id", "!=", obj.getPkValue());
                    filter.and(filterSec);
                }
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                // Sets the list filter on the picker, replacing the filter object held there.
                showParameter.getListFilterParameter().setFilter(filter);
            }
        } else if ("abilitygroup".equals(parentname)) {
            QFilter filter = new QFilter("enable", "=", "1");
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }

    }


    /**
     * 删除校验
     *
     * @param e 事件对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        if (StringUtils.equals("delete", formOperate.getOperateKey())) {
            DynamicObject object = getModel().getDataEntity();
            QFilter[] filter = new QFilter[1];
            // Looks for any work centre category whose parent is this record; one match is enough
            // to block the delete.
            filter[0] = new QFilter("parent", "=", object.getPkValue());
            DynamicObject[] dyColl = BusinessDataServiceHelper.load(
                    "mpdm_workcentgroup",
                    "id,name,number",
                    filter);
            if (dyColl.length > 0) {
                String info = String.format(
                        ResManager.loadKDString("%1$s:存在引用不能被删除，“工作中心类别”的字段“上级类别”引用了此资料数据。", "WorkCentTypeEdit_2",
                                "bd-mpdm-formplugin", new Object[0]),
                        object.get("number"));
                this.getView().showErrorNotification(info);
                // Cancelling stops the delete operation after the error notification naming this
                // record's number is shown.
                e.cancel = true;
            }
        }

    }
}
