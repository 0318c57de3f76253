/*
 * Handles the edit form of mpdm_transactproduct records. When data is created or bound, it sets
 * the transactiontype and field visibility through TransactProductEditHelper. When isprocedure,
 * isinnerprocess or bomexpandconfig changes, it enables, resets or fills the related fields. It
 * narrows the conversionrule selection list by purbillmakemethod. On save or submit with isfault
 * ticked, it looks for another record of the same createorg and transactiontype that is already
 * marked. If one is found, it cancels the operation and asks the user. On Yes it unmarks those
 * records and runs the operation again with the option variable "flag" set, so the check is
 * skipped on the second pass.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.transactproduct.helper.TransactProductEditHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TransactionProductEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * omUtil switches enable and must-input states on controls; omp supplies default field values
     * and the conversionrule list filter.
     */
    private OMUtil omUtil = new OMUtil();
    private OMParameter omp = new OMParameter();
    public static final String MPDM_TRANSACTPRODUCT = "mpdm_transactproduct";
    public static final String KEY_CREATEORG = "createorg";
    public static final String KEY_ISFAULT = "isfault";
    public static final String KEY_TRANSACTIONTYPE = "transactiontype";
    /**
     * Name of the operation option variable that marks an operation re-run after confirmation; the
     * code below uses the literal "flag".
     */
    public static final String KEY_FLAG = "flag";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The transactiontype is filled before visibility is applied, because setVisibleByDomain
        // and the domain check below both read it.
        TransactProductEditHelper.setBizTypeValue(view, model, KEY_TRANSACTIONTYPE);
        TransactProductEditHelper.setVisibleByDomain(view, model);
        DynamicObject biztype = (DynamicObject)this.getModel().getValue(KEY_TRANSACTIONTYPE);
        if (biztype != null) {
            String domain = biztype.getString("domain");
            // A business type whose domain is "7" presets backflushtime to "B" and stockmaterials
            // to "C"; other domains keep their values.
            if ("7".equals(domain)) {
                this.getModel().setValue("backflushtime", "B");
                this.getModel().setValue("stockmaterials", "C");
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility is also applied when existing data is loaded, since afterCreateNewData runs
        // only for new records.
        TransactProductEditHelper.setVisibleByDomain(this.getView(), this.getModel());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "isprocedure":
                this.procedureChange();
                break;
            case "transactiontype":
                TransactProductEditHelper.setVisibleByDomain(this.getView(), this.getModel());
                break;
            case "isinnerprocess":
                this.isInnerProcessChanged();
                break;
            case "bomexpandconfig":
                this.bomexpandconfigChanged();
            case "purbillmakemethod":
            case "executionmode":
            case "isautomake":
        }

    }

    private void bomexpandconfigChanged() {
        DynamicObject bomexpandconfig = (DynamicObject)this.getModel().getValue("bomexpandconfig");
        // Clearing the expansion config also clears bomtypes.
        if (bomexpandconfig == null) {
            this.getModel().setValue("bomtypes", null);
        } else {
            // Loads the chosen config by id, together with the bomtype of each of its entries.
            DynamicObject expandconfig = BusinessDataServiceHelper.loadSingle("mpdm_bomexpandconfig", "number,entryentity,entryentity.bomtype", new QFilter[]{new QFilter("id", "=", bomexpandconfig.getPkValue())});
            DynamicObjectCollection entryentity = expandconfig.getDynamicObjectCollection("entryentity");
            if (!entryentity.isEmpty()) {
                List<DynamicObject> bomTypeList = new ArrayList(16);

                for (DynamicObject entry : entryentity) {
                    // Entries with no bomtype are skipped; if every entry is empty, the helper
                    // receives an empty array.
                    if (entry.getDynamicObject("bomtype") != null) {
                        bomTypeList.add(entry.getDynamicObject("bomtype"));
                    }
                }

                // Wraps the collected BOM types into the multi-select value that the bomtypes
                // field of mpdm_transactproduct expects.
                this.getModel().setValue("bomtypes", MulBaseDataUtils.getMulBaseDataDyColl("mpdm_transactproduct", bomTypeList.toArray(new DynamicObject[0]), "bomtypes", "mpdm_bomtype"));
            } else {
                this.getModel().setValue("bomtypes", null);
            }
        }

    }

    private void procedureChange() {
        // The cast is unboxed, so isprocedure must hold a value; null would throw a
        // NullPointerException.
        boolean flag = (Boolean)this.getModel().getValue("isprocedure");
        this.getView().setEnable(flag, new String[]{"isgentechnis"});
        if (flag) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"isprecedingprocess", "executionmode", "conversionrule", "isgentechnis"});
            // Turning procedures on resets executionmode to its default, makes it mandatory and
            // ticks isgentechnis.
            this.getModel().setValue("executionmode", this.omp.getDefaultValue("executionmode"));
            this.omUtil.setMustInput(this.getView(), Boolean.TRUE, new String[]{"executionmode"});
            this.getModel().setValue("isgentechnis", Boolean.TRUE);
        } else {
            // Turning procedures off disables the dependent fields, resets isprecedingprocess to
            // its default, clears three fields, drops the mandatory rule on executionmode and
            // unticks isgentechnis.
            this.omUtil.setEnable(this.getView(), Boolean.FALSE, new String[]{"conversionrule", "automaketime", "isautomake", "executionmode", "proctransmaketime", "purbillmakemethod", "isprecedingprocess"});
            this.getModel().setValue("isprecedingprocess", this.omp.getDefaultValue("isprecedingprocess"));
            this.setModelValueIsNull(new String[]{"executionmode", "proctransmaketime", "purbillmakemethod"});
            this.omUtil.setMustInput(this.getView(), Boolean.FALSE, new String[]{"executionmode"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"isgentechnis"});
            this.getModel().setValue("isgentechnis", Boolean.FALSE);
        }

    }

    private void isInnerProcessChanged() {
        boolean isinnerprocess = (Boolean)this.getModel().getValue("isinnerprocess");
        // Values set between beginInit and endInit do not raise change events, so both fields are
        // pushed to the view explicitly afterwards.
        this.getModel().beginInit();
        if (isinnerprocess) {
            // An inner process sets stockmaterials to "C" and clears isproceduremust; otherwise
            // stockmaterials becomes "A" and isproceduremust is left as it is.
            this.getModel().setValue("stockmaterials", "C");
            this.getModel().setValue("isproceduremust", Boolean.FALSE);
        } else {
            this.getModel().setValue("stockmaterials", "A");
        }

        this.getModel().endInit();
        this.getView().updateView("stockmaterials");
        this.getView().updateView("isproceduremust");
    }

    private void setModelValueIsNull(String... strings) {
        for (String string : strings) {
            this.getModel().setValue(string, null);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit purBillGenManner = this.getControl("conversionrule");
        // The same listener is attached to conversionrule and transactiontype; beforeF7Select
        // branches on the property name.
        purBillGenManner.addBeforeF7SelectListener(this);
        BasedataEdit bizType = this.getControl(KEY_TRANSACTIONTYPE);
        bizType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "conversionrule":
                this.setAutoMakeBillTypeFilter(e);
        }

    }

    private void setAutoMakeBillTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // With no purbillmakemethod, or with no filter returned for it, the selection list opens
        // unfiltered.
        Object purBillMakeMethod = this.getModel().getValue("purbillmakemethod");
        if (purBillMakeMethod != null) {
            QFilter autoMakeBillTypeQfilter = this.omp.getAutoMakeBillTypeQfilter(purBillMakeMethod.toString());
            if (autoMakeBillTypeQfilter != null) {
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(autoMakeBillTypeQfilter);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                // Save and submit share the same default check.
                this.beforeSaveOrSubmit(args, operate);
        }
    }

    private void beforeSaveOrSubmit(BeforeDoOperationEventArgs args, FormOperate operate) {
        // Runs only on the first pass, meaning isfault is ticked and the operation carries no
        // "flag" variable; a confirmed re-run carries it and skips this block.
        if (this.isFirstDoPayment(operate)) {
            DynamicObject createorgInfo = (DynamicObject)this.getModel().getValue("createorg");
            DynamicObject transactiontypeInfo = (DynamicObject)this.getModel().getValue(KEY_TRANSACTIONTYPE);
            // The current record is excluded by number. For example, re-saving record P001, which
            // is itself the marked default, finds no rows and does not prompt.
            QFilter[] filters = new QFilter[]{new QFilter("createorg", "=", createorgInfo.getPkValue()), new QFilter("transactiontype", "=", transactiontypeInfo.getPkValue()), new QFilter("isfault", "=", "1"), new QFilter("number", "!=", this.getModel().getValue("number"))};
            DynamicObject[] cols = BusinessDataServiceHelper.load("mpdm_transactproduct", "id,number,isfault", filters);
            // Records whose status is "C" are not prompted.
            if (cols.length > 0 && !"C".equals(this.getModel().getValue("status"))) {
                // The operation key serves as the callback id, so confirmCallBack knows whether to
                // re-run save or submit.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operate.getOperateKey(), this);
                String msg = ResManager.loadKDString("创建组织（%1$s）已设置默认的%2$s事务类型，是否需要重新设置？", "TransactionProductEditPlugin_2", "bd-mpdm-formplugin", new Object[0]);
                String orgName = createorgInfo.getString("name");
                String biztypeName = transactiontypeInfo.getString("name");
                this.getView().showConfirm(String.format(msg, orgName, biztypeName), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                // The current operation is cancelled, and it runs again from confirmCallBack only
                // after a Yes.
                args.setCancel(true);
                operate.getOption().setVariableValue("flag", "true");
            }
        }

        if (Boolean.TRUE.equals(this.getModel().getValue("isfault"))) {
            this.getModel().setValue("isfault", Boolean.FALSE);
            this.getModel().setValue("isfault", Boolean.TRUE);
        }

    }

    private boolean isFirstDoPayment(FormOperate operate) {
        RefObject<String> afterConfirm = new RefObject();
        // tryGetVariableValue returns true when "flag" is present; the unboxed isfault must not be
        // null.
        return (Boolean)this.getModel().getValue("isfault") && !operate.getOption().tryGetVariableValue("flag", afterConfirm);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // A No answer, or any other callback id, leaves the data unsaved and unchanged.
        if (("save".equals(event.getCallBackId()) || "submit".equals(event.getCallBackId())) && event.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("flag", "true");
            DynamicObject createorgInfo = (DynamicObject)this.getModel().getValue("createorg");
            DynamicObject transactiontypeInfo = (DynamicObject)this.getModel().getValue(KEY_TRANSACTIONTYPE);
            // Unlike the pre-check, this query does not exclude the current record. If that record
            // is already marked in storage, it is unmarked here, and the re-run operation saves
            // the model's isfault value again.
            QFilter[] filters = new QFilter[]{new QFilter("createorg", "=", createorgInfo.getPkValue()), new QFilter("transactiontype", "=", transactiontypeInfo.getPkValue()), new QFilter("isfault", "=", "1")};
            DynamicObject[] cols = BusinessDataServiceHelper.load("mpdm_transactproduct", "id,number,isfault", filters);
            List<DynamicObject> saveList = new ArrayList(cols.length);

            for (DynamicObject info : cols) {
                info.set("isfault", "0");
                saveList.add(info);
            }

            DynamicObject[] saveLi = new DynamicObject[saveList.size()];

            for(int i = 0; i < saveList.size(); ++i) {
                saveLi[i] = saveList.get(i);
            }

            // The old defaults are saved before the re-run, so at most the re-run record remains
            // marked for the pair.
            SaveServiceHelper.save(saveLi);
            // The re-run carries "flag", so isFirstDoPayment returns false and no second prompt
            // appears.
            this.getView().invokeOperation(event.getCallBackId(), operateOption);
        }

    }
}
