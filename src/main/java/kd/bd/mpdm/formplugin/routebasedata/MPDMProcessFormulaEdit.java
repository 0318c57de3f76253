/*
 * Lets a user build a calculation formula in the platform formula designer over ten
 * process-related business object types, pick sample bills of those types, and run the formula
 * against them to show a result. Clicking the alias field opens the designer, and clicking a
 * bill-id field opens a filtered bill list. Both dialogs return through closedCallBack, which uses
 * the action id to decide where the returned value goes. runFormula reads the stored script and
 * the picked ids, loads each bill, and passes the bills to the formula engine as variables keyed
 * by entity number. beforeDoOperation requires the formula alias to end with ";" on save or
 * submit, and also runs the formula for the run operation key.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.utils.MPDMCustFormulaFuntions;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.platform.api.VarInfo;
import kd.bos.formula.platform.builder.FormulaDesigner;
import kd.bos.formula.platform.builder.FormulaDesignerParameter;
import kd.bos.formula.platform.builder.FormulaDesignerResult;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MPDMProcessFormulaEdit extends AbstractFormPlugin implements BeforeFilterF7SelectListener {

    /**
     * Shared by every instance; runFormula and beforeDoOperation write their failures here.
     */
    private static Log logger = LogFactory.getLog(MPDMProcessFormulaEdit.class);

    /**
     * The display (alias) form of the formula. It seeds the designer, and save or submit check
     * that it ends with ";".
     */
    private static final String Key_Text_FormulaAlias = "formulaalias";
    /**
     * The executable form of the formula. It is filled only from the designer result, and it is
     * the form runFormula executes.
     */
    private static final String Key_Text_FormulaScript = "formula";
    private static final String Key_Button_ShowFormula = "btn_showformula";
    private static final String Key_Button_runFormula = "btn_runformula";
    private static final String Key_Text_Result = "result";


    /**
     * Metadata entity that lists business object types. Its primary key is used as the entity
     * number string in showFormulaForm, runFormula and showBillList.
     */
    private static final String BOS_ENTITYOBJECT = "bos_entityobject";


    //工序活动
    private static final String PDM_PROCESSACTIVITY = "mpdm_processactivity";
    //工序计划
    private static final String PDM_manufacturetechnics = "sfc_manftech";
    //工序汇报单
    private static final String PDM_processreportbill = "sfc_processreportbill";

    //工单汇报单
    private static final String POM_MFTORDERREPORT = "pom_mftorderreport";
    //工序转移单
    private static final String POM_PROTRANSFERBILL = "pom_protransferbill";

    //委外工序汇报单
    private static final String OM_PROCESSREPORT = "om_processreport";
    //委外工序计划
    private static final String OM_MFTTECHNICS = "om_mfttechnics";

    //流程工单汇报单
    private static final String PROP_MFTORDERDERRRPORT = "prop_mftorderreport";
    //流程工序汇报单
    private static final String PROP_PROCESSREPORTBILL = "prop_processreportbill";
    //流程工序计划
    private static final String PROP_MANFTECH = "prop_manftech";


    /**
     * Action id that tells closedCallBack the dialog was the formula designer rather than a bill
     * list.
     */
    private static final String CallBackActionId_FormulaForm = "formulaform";
    /**
     * This key and the bill-id keys below have three roles: clickable control key, close-callback
     * action id, and model property name. closedCallBack writes the selected primary key to the
     * property named by the action id, so all three must stay equal.
     */
    private static final String Key_Text_ActivityId = "processactivity";
    private static final String Key_Text_ReprotId = "processreport";
    private static final String Key_Text_PlanId = "processplan";
    private static final String Key_Text_protransferbill = "protransferbill";

    private static final String Key_Text_mftorderreport = "mftorderreport";
    private static final String Key_Text_omProcessreport = "omprocessreport";

    private static final String Key_Text_omMfttechnics = "ommfttechnics";

    private static final String Key_Text_propMftorderreport = "propmftorderreport";

    private static final String Key_Text_propProcessreportbill = "propprocessreportbill";

    private static final String Key_Text_propManftech = "propmanftech";


    @Override
    public void registerListener(EventObject event) {

        // The literals repeat the key constants. Only these controls reach click();
        // "btn_showformula" is not registered, so the designer opens from the alias field itself.
        this.addClickListeners("formulaalias", "btn_runformula", "processactivity", "processreport", "processplan", "protransferbill",
                "mftorderreport", "omprocessreport", "ommfttechnics", "propmftorderreport", "propprocessreportbill", "propmanftech");

    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {

    }


    @Override
    public void initialize() {
        super.initialize();

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The control key alone selects the branch; the event carries no other data.
        Control source = (Control) evt.getSource();

        // The first five keys are compared ignoring case; the last seven use a case-sensitive
        // equals.
        if (StringUtils.equalsIgnoreCase(Key_Text_FormulaAlias, source.getKey())) {
            this.showFormulaForm();
        } else if (StringUtils.equalsIgnoreCase(Key_Button_runFormula, source.getKey())) {

            this.runFormula();
        } else if (StringUtils.equalsIgnoreCase(Key_Text_ActivityId, source.getKey()) ||
                StringUtils.equalsIgnoreCase(Key_Text_ReprotId, source.getKey()) ||
                StringUtils.equalsIgnoreCase(Key_Text_PlanId, source.getKey()) ||
                StringUtils.equals(Key_Text_protransferbill, source.getKey()) ||
                StringUtils.equals(Key_Text_mftorderreport, source.getKey()) ||
                StringUtils.equals(Key_Text_omProcessreport, source.getKey()) ||
                StringUtils.equals(Key_Text_omMfttechnics, source.getKey()) ||
                StringUtils.equals(Key_Text_propManftech, source.getKey()) ||
                StringUtils.equals(Key_Text_propMftorderreport, source.getKey()) ||
                StringUtils.equals(Key_Text_propProcessreportbill, source.getKey())
        ) {
            // The key is passed through unchanged and becomes the callback action id, so the
            // selection lands back in the same field.
            this.showBillList(source.getKey());
        }

    }


    /**
     * 显示公式编辑窗
     */
    private void showFormulaForm() {
        // The designer is seeded with the current alias text, so reopening it shows the formula
        // previously confirmed.
        FormulaDesignerParameter parameter = new FormulaDesignerParameter();
        parameter.setRunMode(0);
        parameter.setEditable(true);
        parameter.setFormulaStr((String) this.getModel().getValue(Key_Text_FormulaAlias));
        // The same ten entity numbers appear in runFormula's filter. An entity added in one place
        // but not the other would be usable in the designer but never bound at run time, or the
        // reverse.
        QFilter filter = new QFilter("number", "in", new String[]{PDM_PROCESSACTIVITY, PDM_manufacturetechnics,
                PDM_processreportbill, POM_PROTRANSFERBILL, POM_MFTORDERREPORT, OM_PROCESSREPORT, OM_MFTTECHNICS, PROP_MANFTECH, PROP_PROCESSREPORTBILL, PROP_MFTORDERDERRRPORT});
        DynamicObject[] objectTypes = BusinessDataServiceHelper.load(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});

        for (DynamicObject objectType : objectTypes) {
            // The primary key of a bos_entityobject row is the entity number string itself, for
            // example "sfc_manftech".
            String entityNumber = (String) objectType.getPkValue();
            parameter.addEntity(entityNumber);
            // Each entity becomes a designer variable named by its entity number, typed "Long",
            // with the literal "in", and grouped under a localized category label. Script
            // references such as "sfc_manftech.xxx" resolve against these variables.
            parameter.addVarInfo(new VarInfo(entityNumber, objectType.getString("name"), "Long", "", "in", ResManager.loadKDString("业务对象", "MPDMProcessFormulaEdit_0", "bd-mpdm-formplugin", new Object[0])));
        }
        // The base functions plus the custom set. runFormula registers the same custom set on the
        // engine, so any function offered here must also exist there.
        parameter.addBaseFormulaFunctions();
        parameter.addFormulaFunctions(new MPDMCustFormulaFuntions());
        // The action id sends the designer's return data to receiveFormulaDesignResult.
        CloseCallBack closeCallBack = new CloseCallBack(this, CallBackActionId_FormulaForm);
        FormulaDesigner.showModal(this.getView(), closeCallBack, parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The event is null-checked; an unknown action id is ignored.
        if (closedCallBackEvent != null) {
            if (StringUtils.equalsIgnoreCase(CallBackActionId_FormulaForm, closedCallBackEvent.getActionId())) {
                this.receiveFormulaDesignResult(closedCallBackEvent.getReturnData());
            } else if (StringUtils.equalsIgnoreCase(Key_Text_ActivityId, closedCallBackEvent.getActionId()) ||
                    StringUtils.equalsIgnoreCase(Key_Text_ReprotId, closedCallBackEvent.getActionId()) ||
                    StringUtils.equalsIgnoreCase(Key_Text_PlanId, closedCallBackEvent.getActionId()) ||
                    StringUtils.equalsIgnoreCase(Key_Text_protransferbill, closedCallBackEvent.getActionId()) ||
                    StringUtils.equalsIgnoreCase(Key_Text_mftorderreport, closedCallBackEvent.getActionId()) ||
                    StringUtils.equalsIgnoreCase(Key_Text_omProcessreport, closedCallBackEvent.getActionId()) ||
                    StringUtils.equalsIgnoreCase(Key_Text_omMfttechnics, closedCallBackEvent.getActionId()) ||
                    StringUtils.equalsIgnoreCase(Key_Text_propManftech, closedCallBackEvent.getActionId()) ||
                    StringUtils.equalsIgnoreCase(Key_Text_propMftorderreport, closedCallBackEvent.getActionId()) ||
                    StringUtils.equalsIgnoreCase(Key_Text_propProcessreportbill, closedCallBackEvent.getActionId())
            ) {
                // A bill list returns a selected-row collection. If nothing was picked, the field
                // keeps its old value.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (rows != null && !rows.isEmpty()) {
                    // Only the first selected row is used, even if the list allowed several. Its
                    // primary key is written to the property named by the action id, for example
                    // "processplan".
                    this.getModel().setValue(closedCallBackEvent.getActionId(), rows.get(0).getPrimaryKeyValue());
                    // The property is flagged as not business-changed. The picked id is test
                    // input, so the form does not count it as an edit by the user.
                    this.getModel().getDataEntity().getDataEntityState()
                            .setBizChanged(getModel().getDataEntityType()
                                    .getProperty(closedCallBackEvent.getActionId()).getOrdinal(), false);
                }
            }
        }

    }

    /**
     * 接收计算公式返回值
     *
     * @param returnStr 接收的返回值
     */
    private void receiveFormulaDesignResult(Object returnStr) {
        // When the designer returns blank data, both formula fields stay as they were.
        if (StringUtils.isBlank(returnStr)) {
            return;
        }
        // The designer returns JSON. Deserializing it gives both the display form and the
        // executable form of the formula.
        FormulaDesignerResult designResult = SerializationUtils.fromJsonString((String) returnStr, FormulaDesignerResult.class);
        // The two forms are kept in separate fields. The designer is reopened from the alias, and
        // only the script is run.
        this.getModel().setValue(Key_Text_FormulaAlias, designResult.getFormulaAliasStr());
        this.getModel().setValue(Key_Text_FormulaScript, designResult.getFormulaStr());

    }

    private void runFormula() {
        // This reads the executable script, not the alias, so a formula typed into the alias field
        // without passing through the designer is not what runs.
        String formulaStr = (String) this.getModel().getValue(Key_Text_FormulaScript);
        // An empty script stops here with a tip before any data is loaded.
        if (StringUtils.isBlank(formulaStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先设置计算公式。", "MPDMProcessFormulaEdit_1", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> varValues = new HashMap<>();
        // Same ten entity numbers as in showFormulaForm, in a different order. The order does not
        // matter because the loop below matches each type by number.
        QFilter filter = new QFilter("number", "in", new String[]{PDM_PROCESSACTIVITY, PDM_manufacturetechnics,
                PDM_processreportbill, POM_PROTRANSFERBILL, OM_PROCESSREPORT, OM_MFTTECHNICS, POM_MFTORDERREPORT,
                PROP_MANFTECH, PROP_PROCESSREPORTBILL, PROP_MFTORDERDERRRPORT});
        DynamicObject[] objectTypes = BusinessDataServiceHelper.load(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});

        // PDM_PROCESSACTIVITY
        String activityId = (String) this.getModel().getValue(Key_Text_ActivityId);
        // An id is required only if the script mentions the entity followed by a dot. For example,
        // the script "mpdm_processactivity.qty*2" with an empty activity id stops here. A script
        // that never mentions that entity runs without the id. The checks stop at the first
        // failure, so the user sees one missing id at a time.
        if (StringUtils.isEmpty(activityId) && formulaStr.contains("mpdm_processactivity.")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写工序活动内码。", "MPDMProcessFormulaEdit_2", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        // PDM_manufacturetechnics
        String planId = (String) this.getModel().getValue(Key_Text_PlanId);
        // Same rule as above for the entity "sfc_manftech". Note that a check on
        // "om_processreport." would also match inside "prop_processreportbill." only if that text
        // contained it; it does not, so each prefix test matches only its own entity.
        if (StringUtils.isEmpty(planId) && formulaStr.contains("sfc_manftech.")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写工序计划内码。", "MPDMProcessFormulaEdit_3", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        // PDM_processreportbill

        String reportId = (String) this.getModel().getValue(Key_Text_ReprotId);
        if (StringUtils.isEmpty(reportId) && formulaStr.contains("sfc_processreportbill.")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写工序汇报单内码。", "MPDMProcessFormulaEdit_4", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        // POM_MFTORDERREPORT

        String mftorderreport = (String) this.getModel().getValue(Key_Text_mftorderreport);
        if (StringUtils.isEmpty(mftorderreport) && formulaStr.contains("pom_mftorderreport.")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写工单汇报单内码。", "MPDMProcessFormulaEdit_5", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        // POM_PROTRANSFERBILL
        String protransferbill = (String) this.getModel().getValue(Key_Text_protransferbill);
        if (StringUtils.isEmpty(protransferbill) && formulaStr.contains("pom_protransferbill.")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写工序转移内码。", "MPDMProcessFormulaEdit_6", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        // OM_PROCESSREPORT
        String processreport = (String) this.getModel().getValue(Key_Text_omProcessreport);
        if (StringUtils.isEmpty(processreport) && formulaStr.contains("om_processreport.")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写委外工序汇报单内码。", "MPDMProcessFormulaEdit_7", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        // OM_MFTTECHNICS
        String mfttechnics = (String) this.getModel().getValue(Key_Text_omMfttechnics);
        if (StringUtils.isEmpty(mfttechnics) && formulaStr.contains("om_mfttechnics.")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写委外工序计划内码。", "MPDMProcessFormulaEdit_8", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        // PROP_MANFTECH
        String manftech = (String) this.getModel().getValue(Key_Text_propManftech);
        if (StringUtils.isEmpty(manftech) && formulaStr.contains("prop_manftech.")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写流程工序计划内码。", "MPDMProcessFormulaEdit_11", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        // PROP_PROCESSREPORTBILL
        String processreportbill = (String) this.getModel().getValue(Key_Text_propProcessreportbill);
        if (StringUtils.isEmpty(processreportbill) && formulaStr.contains("prop_processreportbill.")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写流程工序汇报单内码。", "MPDMProcessFormulaEdit_12", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        // PROP_MFTORDERDERRRPORT
        String propMftorderreport = (String) this.getModel().getValue(Key_Text_propMftorderreport);
        if (StringUtils.isEmpty(propMftorderreport) && formulaStr.contains("prop_mftorderreport.")) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写流程工单汇报单内码。", "MPDMProcessFormulaEdit_13", "bd-mpdm-formplugin", new Object[0]));
            return;
        }

        // The bills are loaded only when at least one id field has text.
        if (objectTypes != null && objectTypes.length > 0 && (StringUtils.isNotBlank(activityId) ||
                StringUtils.isNotBlank(planId) || StringUtils.isNotBlank(reportId)) || StringUtils.isNotBlank(protransferbill) || StringUtils.isNotBlank(processreport)
                || StringUtils.isNotBlank(mfttechnics) || StringUtils.isNotBlank(mftorderreport)
                || StringUtils.isNotBlank(manftech) || StringUtils.isNotBlank(processreportbill) || StringUtils.isNotBlank(propMftorderreport)) {
            // Every loaded entity type gets a map entry. Types whose id is empty are put with a
            // null value, so the engine still sees the variable name.
            for (DynamicObject objectType : objectTypes) {
                DynamicObject billObj = null;
                String entityNumber = (String) objectType.getPkValue();
                // Metadata comes from the cache by entity number and is needed by loadSingle to
                // read the bill with its full structure.
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
                // Each entity number is paired with its own id field. An id typed for one entity
                // is never used to load another.
                if (StringUtils.equalsIgnoreCase(entityNumber, PDM_PROCESSACTIVITY) && StringUtils.isNotEmpty(activityId)) {
                    billObj = BusinessDataReader.loadSingle(activityId, mainType);
                } else if (StringUtils.equalsIgnoreCase(entityNumber, PDM_manufacturetechnics) && StringUtils.isNotEmpty(planId)) {
                    billObj = BusinessDataReader.loadSingle(planId, mainType);
                } else if (StringUtils.equalsIgnoreCase(entityNumber, PDM_processreportbill) && StringUtils.isNotEmpty(reportId)) {
                    billObj = BusinessDataReader.loadSingle(reportId, mainType);
                } else if (StringUtils.equalsIgnoreCase(entityNumber, POM_MFTORDERREPORT) && StringUtils.isNotEmpty(mftorderreport)) {
                    billObj = BusinessDataReader.loadSingle(mftorderreport, mainType);
                } else if (StringUtils.equalsIgnoreCase(entityNumber, POM_PROTRANSFERBILL) && StringUtils.isNotEmpty(protransferbill)) {
                    billObj = BusinessDataReader.loadSingle(protransferbill, mainType);
                } else if (StringUtils.equalsIgnoreCase(entityNumber, OM_PROCESSREPORT) && StringUtils.isNotEmpty(processreport)) {
                    billObj = BusinessDataReader.loadSingle(processreport, mainType);
                } else if (StringUtils.equalsIgnoreCase(entityNumber, OM_MFTTECHNICS) && StringUtils.isNotEmpty(mfttechnics)) {
                    billObj = BusinessDataReader.loadSingle(mfttechnics, mainType);
                } else if (StringUtils.equalsIgnoreCase(entityNumber, PROP_MANFTECH) && StringUtils.isNotEmpty(manftech)) {
                    billObj = BusinessDataReader.loadSingle(manftech, mainType);
                } else if (StringUtils.equalsIgnoreCase(entityNumber, PROP_MFTORDERDERRRPORT) && StringUtils.isNotEmpty(propMftorderreport)) {
                    billObj = BusinessDataReader.loadSingle(propMftorderreport, mainType);
                } else if (StringUtils.equalsIgnoreCase(entityNumber, PROP_PROCESSREPORTBILL) && StringUtils.isNotEmpty(processreportbill)) {
                    billObj = BusinessDataReader.loadSingle(processreportbill, mainType);
                }

                // The key is the entity number, matching the variable names registered in the
                // designer.
                varValues.put(entityNumber, billObj);
            }
        }

        try {
            // Functions are registered before each run, so custom functions used in the designer
            // resolve in the engine.
            FormulaEngine.registerFunctions(new MPDMCustFormulaFuntions());
            Object result = FormulaEngine.runFormula(formulaStr, varValues);
            // The engine's return value is stored as is in the result field.
            this.getModel().setValue(Key_Text_Result, result);
            // The computed result is flagged as not business-changed, like the picked ids, so
            // running the formula does not count as an edit.
            this.getModel().getDataEntity().getDataEntityState()
                    .setBizChanged(getModel().getDataEntityType()
                            .getProperty(Key_Text_Result).getOrdinal(), false);
        } catch (RunFormulaException exp) {
            this.getView().showConfirm(ResManager.loadKDString("公式执行失败,请检查公式语法是否正确。", "MPDMProcessFormulaEdit_9", "bd-mpdm-formplugin", new Object[0]), MessageBoxOptions.OK);
            logger.error("公式执行失败！", exp);
        } catch (NullPointerException poexp) {
            this.getView().showConfirm(ResManager.loadKDString("公式执行失败,请检查公式语法是否正确。", "MPDMProcessFormulaEdit_9", "bd-mpdm-formplugin", new Object[0]), MessageBoxOptions.OK);
            logger.error("公式执行失败！", poexp);
        }

    }


    /**
     * 业务对象列表
     */
    private void showBillList(String sourcekey) {
        // Each branch looks up the bos_entityobject row for one entity number. If the key matches
        // no branch, or no row is found, objectType stays null and no list opens.
        DynamicObject objectType = null;
        if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_ActivityId)) {
            QFilter filter = new QFilter("number", "in", new String[]{PDM_PROCESSACTIVITY});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter});

        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_PlanId)) {
            QFilter filter1 = new QFilter("number", "in", new String[]{PDM_manufacturetechnics});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter1});

        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_ReprotId)) {

            QFilter filter2 = new QFilter("number", "in", new String[]{PDM_processreportbill});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter2});

        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_protransferbill)) {
            QFilter filter3 = new QFilter("number", "in", new String[]{POM_PROTRANSFERBILL});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter3});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_omProcessreport)) {
            QFilter filter11 = new QFilter("number", "in", new String[]{OM_PROCESSREPORT});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter11});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_omMfttechnics)) {
            QFilter filter12 = new QFilter("number", "in", new String[]{OM_MFTTECHNICS});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter12});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_mftorderreport)) {
            QFilter filter4 = new QFilter("number", "in", new String[]{POM_MFTORDERREPORT});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter4});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_propManftech)) {
            QFilter filter5 = new QFilter("number", "in", new String[]{PROP_MANFTECH});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter5});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_propMftorderreport)) {
            QFilter filter6 = new QFilter("number", "in", new String[]{PROP_MFTORDERDERRRPORT});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter6});
        } else if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_propProcessreportbill)) {
            QFilter filter7 = new QFilter("number", "in", new String[]{PROP_PROCESSREPORTBILL});
            objectType = BusinessDataServiceHelper.loadSingle(BOS_ENTITYOBJECT, "id,number,name", new QFilter[]{filter7});
        }
        // Without metadata for the entity there is no list form to show, so the click does
        // nothing.
        if (objectType != null) {
            String entityNumber = (String) objectType.getPkValue();
            // The list form is built for the entity number read from the metadata row.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
            // The source key becomes the action id. closedCallBack then writes the selection back
            // to the field that was clicked.
            CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
            showParameter.setCloseCallBack(closeCallBack);
            // Process activities are filtered on "status" = "C" and "enable" = true. All other
            // entities are filtered on "billstatus" = "C" only.
            if (StringUtils.equalsIgnoreCase(sourcekey, Key_Text_ActivityId)) {
                QFilter statusFilter = new QFilter("status", "=", "C");
                QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(enableFilter, statusFilter));
            } else {
               // Every entity except the activity is filtered on a field named "billstatus".
               QFilter statusFilter = new QFilter("billstatus", "=", "C");
                List<QFilter> qfilters = new ArrayList<>();
                qfilters.add(statusFilter);
                showParameter.getListFilterParameter().setQFilters(qfilters);
            }
            this.getView().showForm(showParameter);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {

        // Operation events come from a FormOperate, whose operate key selects the branch.
        FormOperate op = (FormOperate) event.getSource();

        // The check uses the alias field, not the executable script.
        String formulaScript = (String)this.getModel().getValue(Key_Text_FormulaAlias);
        // Only "save" and "submit" are checked; other operations pass through untouched.
        if (StringUtils.equals("save", op.getOperateKey())||StringUtils.equals("submit", op.getOperateKey())) {
            // For example, the alias "a+b" cancels the operation and shows a message, while "a+b;"
            // lets it proceed.
            if (!formulaScript.endsWith(";")) {
                this.getView().showConfirm(ResManager.loadKDString("公式应以“;”结尾。", "MPDMProcessFormulaEdit_10", "bd-mpdm-formplugin", new Object[0]), MessageBoxOptions.OK);
                logger.error(formulaScript);
                event.setCancel(true);
            }
        } else if (StringUtils.equals(Key_Button_runFormula, op.getOperateKey())) {
            runFormula();
        }
    }
}
