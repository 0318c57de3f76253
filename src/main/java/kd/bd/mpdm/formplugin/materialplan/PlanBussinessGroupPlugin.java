/*
 * Validates and fills the plan business group's entry of operators. Before a save, rows that
 * repeat the same operator and business area combination cancel the save and open a modal tips
 * form listing them. When a row is added through newentry, it takes the previous row's area.
 * Picking an operator copies the department id and localized position from that user's first entry
 * row, or clears both when the operator is removed. The same fill runs over all rows after
 * loading.
 */
package kd.bd.mpdm.formplugin.materialplan;

import java.util.EventObject;

import kd.bd.mpdm.business.helper.MpdmComboxFieldValidator;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class PlanBussinessGroupPlugin extends AbstractBasePlugIn {

    /**
     * Entry name used both for this form's rows and for the user object's own entry read in
     * setDptAntPostion.
     */
    private static final String ENTRYENTITY = "entryentity";

    private static final String TITLE = "title";
    /**
     * Form that displays the verification messages passed under ERRORMESSAGE and TITLE.
     */
    private static final String FORMID = "mrp_verify_tips";
    private static final String ERRORMESSAGE = "errorMsg";
    private static final String OPERATOR = "operator";
    private static final String DPT = "dpt";
    private static final String POSITION = "position";

    private static final String AREA = "businessarea";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only the Save operation is validated; other operations go through unchecked.
        if (e.getSource() instanceof Save) {
            dataVerify(e);
        }
    }

    private void dataVerify(BeforeDoOperationEventArgs e) {
        String errorhtml =
            ResManager.loadKDString("<br>计划业务组单据体中%s行的业务员和业务领域数据重复，请处理掉重复行。</br>", "PlanBussinessGroupPlugin_4", "bd-mpdm-formplugin", new Object[] {});
        // The %s in the template receives the offending row numbers. The operator and area arrays
        // form the combination that must not repeat, each flagged true in both Boolean arrays.
        StringBuilder errormessage = MpdmComboxFieldValidator.verifyComboxFields(this.getModel(), ENTRYENTITY,
            new String[] {OPERATOR}, new String[] {AREA}, errorhtml, new Boolean[] {true}, new Boolean[] {true});
        // A null or empty builder means no duplicates were found, and the save continues.
        if (errormessage != null && errormessage.length() > 0) {
            e.setCancel(true);
            showMessage(errormessage);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        if ("newentry".equals(key)) {
            setBuinessByPre();
        }

    }

    private void setBuinessByPre() {
        // The new row is taken to be the last one. A non-first row copies the previous row's
        // non-null area, so consecutive rows keep the same business area.
        int rowIndex = this.getModel().getEntryRowCount(ENTRYENTITY) - 1;
        if (rowIndex != 0) {
            if (this.getModel().getValue(AREA, rowIndex - 1) != null) {
                this.getModel().setValue(AREA, this.getModel().getValue(AREA, rowIndex - 1), rowIndex);
            }
        }
    }

    private void showMessage(StringBuilder errormessage) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID);
        showParameter.setCustomParam(ERRORMESSAGE, errormessage);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(TITLE,
            ResManager.loadKDString("计划业务组", "PlanBussinessGroupPlugin_3", "bd-mpdm-formplugin", new Object[] {}));
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change in the set is examined.
        ChangeData data = e.getChangeSet()[0];
        Object oldValue = data.getOldValue();
        Object newValue = data.getNewValue();
        // A non-null value that did not change skips the refill.
        if (null != newValue && newValue.equals(oldValue)) {
            return;
        }
        String key = e.getProperty().getName();
        int index = data.getRowIndex();

        if (OPERATOR.equals(key)) {
            IDataModel model = getModel();
            // The operator is read back from the model row rather than taken from newValue, so the
            // refill uses the object stored in the row.
            DynamicObject user = model.getEntryRowEntity(ENTRYENTITY, index).getDynamicObject(OPERATOR);
            setDptAntPostion(user, index);
        }
    }

    private void setDptAntPostion(DynamicObject user, int index) {

        if (user == null) {
            this.getModel().setValue(DPT, null, index);
            this.getModel().setValue(POSITION, null, index);
        } else {
            DynamicObjectCollection userCol = user.getDynamicObjectCollection(ENTRYENTITY);
            // A user without entry rows leaves the current department and position untouched.
            if (null != userCol && userCol.size() != 0) {
                DynamicObject cuser = userCol.get(0);
                Object position = cuser.getLocaleString(POSITION);
                // The department is stored as the id of the user's department object, or null when
                // the user row has none.
                Long dpt = cuser.get(DPT) != null ? Long.valueOf(((DynamicObject)cuser.get(DPT)).getLong("id")) : null;
                this.getModel().setValue(DPT, dpt, index);
                this.getModel().setValue(POSITION, position, index);
            }
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection operCol = this.getModel().getEntryEntity(ENTRYENTITY);
        if (null == operCol) {
            return;
        }
        for (int i = 0; i < operCol.size(); i++) {
            DynamicObject user = operCol.get(i).getDynamicObject(OPERATOR);
            setDptAntPostion(user, i);
        }
        // The values filled by setDptAntPostion are derived, so the form is reset to unchanged
        // after the fill.
        getModel().setDataChanged(false);
    }

}
