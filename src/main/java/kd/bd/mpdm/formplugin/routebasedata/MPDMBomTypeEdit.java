/*
 * Keeps the dependent fields of a BOM type form in step with the choices made on it. Changes to
 * isversion, purpose, issurereplace and checkrepeat are routed through fieldChanged, which fills
 * or clears the version rule, sets the super-BOM and sales-BOM flags, and toggles whether
 * configtype, replaceobj and verifydimension are required. The version-rule picker and the default
 * version-rule lookup share one filter, so the default comes from the same rules the picker
 * offers. On binding, a record without a number gets issyspre false and the verifydimension
 * requirement follows the loaded checkrepeat.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * BOM类型编辑插件
 */
public class MPDMBomTypeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String number = (String) this.getModel().getValue("number");
        // A record without a number is treated as not system-preset.
        if (StringUtils.isEmpty(number)) {
            this.getModel().setValue("issyspre", false);
        }
        setVerifyDimensionMust();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit versionrule = (BasedataEdit)this.getControl("versionrule");
        if (versionrule != null) {
            versionrule.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control con = (Control)e.getSource();
        String source = con.getKey();
        if ("versionrule".equals(source)) {
            ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
            // The shared version-rule condition is added to the picker's existing filters rather
            // than replacing them.
            listShowParameter.getListFilterParameter().getQFilters().add(getVersionRuleQfilter());
        }
    }

    private void setVerifyDimensionMust() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object checkrepeatObj = model.getValue("checkrepeat");
        MulComboEdit verifyDimensionControl = (MulComboEdit)view.getControl("verifydimension");
        // checkrepeat A makes the dimension optional; any other value, including none, makes it
        // required.
        if (checkrepeatObj != null && "A".equals(String.valueOf(checkrepeatObj))) {
            verifyDimensionControl.setMustInput(false);
        } else {
            verifyDimensionControl.setMustInput(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] changeDatas = e.getChangeSet();
        // Each entry of the change set is handled separately under the same field name.
        for (ChangeData changeData : changeDatas) {
            fieldChanged(fieldName, changeData);
        }
    }

    public void fieldChanged(String fieldName, ChangeData changeData) {
        if ("isversion".equals(fieldName)) {
            boolean isVersion = (boolean)changeData.getNewValue();
            setDefaultVerRule(isVersion);
        } else if ("purpose".equals(fieldName)) {
            String purpose = String.valueOf(changeData.getNewValue());
            isConfigTypeMustInput(purpose);
            setSuperBomOrSaleBom(purpose);
        } else if ("issurereplace".equals(fieldName)) {
            boolean isReplace = (boolean)changeData.getNewValue();
            isReplaceObjMustInput(isReplace);
        } else if ("checkrepeat".equals(fieldName)) {
            setVerifyDimensionMust();
        }
    }

    /**
     * Purpose B marks a super BOM, C a sales BOM, and any other value clears both flags, so this
     * method sets at most one of them; both fields are refreshed afterwards.
     */
    private void setSuperBomOrSaleBom(String purpose) {
        if ("B".equals(purpose)) {
            this.getModel().setValue("issuperbom", true);
            this.getModel().setValue("issalebom", false);
        } else if ("C".equals(purpose)) {
            this.getModel().setValue("issuperbom", false);
            this.getModel().setValue("issalebom", true);
        } else {
            this.getModel().setValue("issuperbom", false);
            this.getModel().setValue("issalebom", false);
        }
        getView().updateView("issuperbom");
        getView().updateView("issalebom");
    }

    /**
     * Turning versioning on fills versionrule with the default rule for type A; turning it off
     * clears it. The value is set between beginInit and endInit, and the field is then refreshed
     * explicitly.
     */
    public void setDefaultVerRule(boolean isVersion) {
        this.getModel().beginInit();
        if (isVersion) {
            DynamicObject versionRule = getDefaultVersionRule("A");
            this.getModel().setValue("versionrule", versionRule);
        } else {
            this.getModel().setValue("versionrule", null);
        }
        this.getModel().endInit();
        this.getView().updateView("versionrule");
    }

    public QFilter getVersionRuleQfilter() {
        // Keeps rules with status C, enable 1 and a multype containing A.
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterType = new QFilter("multype", "like", "%A%");
        return qFilterStatus.and(qFilterEnable).and(qFilterType);
    }

    public DynamicObject getDefaultVersionRule(String type) {
        // Type B reads isdefaultroute, C reads isdefaultprograme and anything else isdefault; e.g.
        // setDefaultVerRule passes A, so isdefault = true is combined with the shared picker
        // filter.
        String defField = "B".equals(type) ? "isdefaultroute" : "C".equals(type) ? "isdefaultprograme" : "isdefault";
        QFilter qFilter2 = new QFilter(defField, "=", Boolean.TRUE);
        return BusinessDataServiceHelper.loadSingleFromCache("bd_bomversionrule_new", "id,number,entryentity.version", new QFilter[] {qFilter2, getVersionRuleQfilter()});
    }

    public void isConfigTypeMustInput(String purpose) {
        FieldEdit configTypeEdit = (FieldEdit)this.getView().getControl("configtype");
        if ("B".equals(purpose)) {
            // Purpose B makes the config type required; for any other purpose it is optional and
            // any entered value is cleared.
            configTypeEdit.setMustInput(true);
        } else {
            configTypeEdit.setMustInput(false);
            this.getModel().setValue("configtype", null);
        }
    }

    public void isReplaceObjMustInput(boolean isReplace) {
        FieldEdit replaceobjEdit = (FieldEdit)this.getView().getControl("replaceobj");
        if (isReplace) {
            replaceobjEdit.setMustInput(true);
        } else {
            replaceobjEdit.setMustInput(false);
        }
    }

}
