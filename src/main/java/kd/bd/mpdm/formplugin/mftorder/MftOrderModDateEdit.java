/*
 * Dialog for choosing how order dates are changed: the user picks a modtype and, for type "B", a
 * datetime, and OK returns both to the calling form in a map before closing. propertyChanged makes
 * datetime mandatory exactly when modtype is "B". click enforces that rule by refusing to close
 * without a date in that case.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
* 描述：修改日期编辑界面
 */
public class MftOrderModDateEdit extends AbstractFormPlugin{
    /**
     * 绑定界面数据
     *
     * @param event 事件
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        String jsonString = getPageCache().get("billAndSelectRowMapList");
        getPageCache().put("billAndSelectRowMapList", jsonString);
    }
    /**
     * 注册监听
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // modtype is registered here too, but click acts only on the two buttons.
        this.addClickListeners(new String[]{"btncancel", "btnok", "modtype"});
    }

    /**
     * 点击
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            Object date = getModel().getValue("datetime");
            Object type = getModel().getValue("modtype");
            // Type "B" needs a date, so OK does nothing without one; no message is shown at this
            // point.
            if (null == date && "B".equals(type)) return;
            Object modType = getModel().getValue("modtype");
            // modtype is read again; an empty type shows a tip and keeps the dialog open.
            if (null == modType) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择修改类型。", "MftOrderModDateEdit_0", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("datetime", date);
            hashMap.put("modtype", modType);
            // The parent receives the keys datetime and modtype; datetime may be null for types
            // other than "B".
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        } else if (StringUtils.equals(source.getKey(), "btncancel")) {
            // Cancel returns null, so the parent can tell it apart from a confirmed choice.
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }

    /**
     * 属性改变事件
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Any value other than "B", including null, clears the must-input mark on datetime.
        if ("modtype".equals(keyName)) {
            ((FieldEdit) this.getView().getControl("datetime")).setMustInput("B".equals(newValue));
        }
    }

}
