/*
 * Keeps the outconversionrule field's mandatory flag in step with the isautocreat checkbox, fills
 * defaults on new records, and limits the transactiontype picker. registerListener hooks this
 * plugin onto the transactiontype field so beforeF7Select runs when its picker opens.
 * afterCreateNewData always makes the rule required and sets pomorom to "O". afterBindData then
 * sets the flag from the stored checkbox value. propertyChanged resets it whenever isautocreat is
 * edited.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.EventObject;

import kd.bd.mpdm.common.transactproduct.helper.TransactProductEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 内外制生产事务类型选择
 */
public class TransactionProductOMEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String ISAUTOCREAT = "isautocreat";
    private static final String OUTCONVERSIONRULE = "outconversionrule";
    private static final String OM = "O";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control is cast to BasedataEdit, and this plugin registers itself so its
        // beforeF7Select method below receives the picker event.
        final BasedataEdit bizType = (BasedataEdit) this.getControl("transactiontype");
        bizType.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Object isautocreatObj = this.getModel().getValue(ISAUTOCREAT);
        // A null value is treated as false, so a record without the flag leaves the rule optional.
        boolean isautocreat = false;
        if (isautocreatObj != null)
            isautocreat = (boolean) isautocreatObj;
        final FieldEdit fieldEdit = (FieldEdit) this.getControl(OUTCONVERSIONRULE);
        if(isautocreat)
            fieldEdit.setMustInput(Boolean.TRUE);
        else
            fieldEdit.setMustInput(Boolean.FALSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();
        final FieldEdit fieldEdit = (FieldEdit) this.getControl(OUTCONVERSIONRULE);
        // New records start with the rule required whatever isautocreat holds; afterBindData and
        // later edits of isautocreat set it again.
        fieldEdit.setMustInput(Boolean.TRUE);
        //处理默认的业务类型
        TransactProductEditHelper.setBizTypeValue(view, model, "transactiontype");
        view.getModel().setValue("pomorom",OM);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only edits to isautocreat matter here; the literal is the same key as ISAUTOCREAT.
        if("isautocreat".equals(key)){
            isAutoCreatChange(e);
        }
    }

    /**
     * isAutoCreat字段变更事件
     */
    private void isAutoCreatChange(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, and the new value is unboxed, so this
        // relies on a non-null Boolean.
        final ChangeData changeData = e.getChangeSet()[0];
        final Object newValue = changeData.getNewValue();
        final FieldEdit fieldEdit = (FieldEdit) this.getControl(OUTCONVERSIONRULE);
        if ((Boolean) newValue)
            fieldEdit.setMustInput(Boolean.TRUE);
        else
            fieldEdit.setMustInput(Boolean.FALSE);
    }

    /**
     * 业务类型过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final String propertyName = e.getProperty().getName();
        if ("transactiontype".equals(propertyName)) {
            // Clearing first drops any filters already on the event, so only domain "5" remains.
            e.getCustomQFilters().clear();
            e.getCustomQFilters().add(new QFilter("domain", "=", "5"));
        }
    }
}
