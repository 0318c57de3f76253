/*
 * Drives a batch-edit dialog in which the user picks a field definition (batchopera), enters one
 * new value and starts a batch update over records whose ids the opening form passed in. The
 * chosen definition's "mapping" names which input control on this form is shown, and its "field"
 * names the property on the target entity, whose metadata sets that control's caption, limits or
 * combo items. For the combo-backed fields leadtimetype, lotpolicy and planmode, the selected
 * option also shows and resets a group of dependent inputs. When the "batchupdate" operation runs,
 * the value and those dependent inputs are packed into custom params of a modal mpdm_batchupd
 * form. When that form closes with data, this dialog reports "success" to its parent and closes.
 * The page-cache key "currentMapping" carries the shown control's key from one field change to the
 * next.
 */
package kd.bd.mpdm.formplugin.materialplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialPlanBatchUpdateBasePlugin  extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only in afterDoOperation, where it logs once for every operation, not only for
     * batchupdate.
     */
    private static Log logger = LogFactory.getLog(MaterialPlanBatchUpdateBasePlugin.class);
    /**
     * One key with three roles: the custom param holding the record ids from the opening form, the
     * param passing the converted ids to the child form, and the action id that closedCallBack
     * matches.
     */
    private static final String BATCHUPDFIELD = "batchupdfield";
    /**
     * Form id of the modal child that performs the update.
     */
    private static final String MPDM_BATCHUPD = "mpdm_batchupd";
    /**
     * Custom param key for the target entity's number, read from the opening form and forwarded to
     * the child.
     */
    private static final String ENTITYNUMBER = "entitynumber";
    /**
     * Model key of the field-definition lookup and also the param key under which its id is
     * forwarded.
     */
    private static final String BATCHOPERA = "batchopera";
    /**
     * Param key carrying the main new value to the child form.
     */
    private static final String NEWVALUE = "newvalue";
    /**
     * Param key carrying the map of dependent values built by getExtData.
     */
    private static final String UPDATEEXTFIELD = "updateextfield";

    @Override
    public void registerListener(EventObject event) {
        // The form must define each of these five keys as a base-data field, because each result
        // is cast and used with no null check. All five lookups then go through beforeF7Select.
        super.registerListener(event);
        BasedataEdit handlersEdit = (BasedataEdit) this.getControl("batchopera");
        handlersEdit.addBeforeF7SelectListener(this);
        BasedataEdit updatevaluesupplynetwork = (BasedataEdit) this.getControl("updatevaluesupplynetwork");
        updatevaluesupplynetwork.addBeforeF7SelectListener(this);
        BasedataEdit updatevalueplantags = (BasedataEdit) this.getControl("updatevalueplantags");
        updatevalueplantags.addBeforeF7SelectListener(this);
        BasedataEdit updatevalueoperator = (BasedataEdit) this.getControl("updatevalueoperator");
        updatevalueoperator.addBeforeF7SelectListener(this);
        BasedataEdit updatevaludemandmergerule = (BasedataEdit) this.getControl("updatevaludemandmergerule");
        updatevaludemandmergerule.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject event) {

        // Every value input starts hidden. propertyChanged shows only the control named by the
        // chosen definition's mapping, plus the dependents that belong to the selected combo
        // option.
        this.getView().setVisible(false,
                        "updatevaluecombo"
                        ,"updatevaluemulcombo"
                        ,"updatevaluecheckbox"
                        ,"measureunit"
                        ,"updatevalueqty"
                        ,"updatevalueint"
                        ,"updatevaluspecifiedperiod"
                        ,"updatevaluechangebatch"
                        ,"updatevaluechangeleadtime"
                        ,"updatevaluefixedleadtime"
                        ,"updatevaluetext"
                        ,"updatevaluesupplynetwork"
                        ,"updatevalueplantags"
                        ,"updatevalueoperator"
                        ,"updatevaluebatchqty"
                        ,"updatevaluebatchincrement"
                        ,"updatevalueminlotsize"
                        ,"updatevaluemaxlotsize"
                        ,"updatevaluseparatorsymbol"
                        ,"updatevalueintervalperiod"
                        ,"updatevaluepartitionbase"
                        ,"updatevaluedynamiccycle"
                        ,"updatevaluefixedperiod"
                        ,"updatevaludemandmergerule"
                        ,"updatevaluelongdate"
                        ,"updatevaluedecimal"
                        ,"updatevaluedate"
                        ,"updatevaluereorderpoint"
                        ,"updatevaluemax"
                        ,"updatevaluemin"
                        ,"updatevalisincluderequire"
                        );

    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        IDataModel model = this.getModel();
        IDataEntityProperty property = event.getProperty();
        String propertyKey = property.getName();
        // Two branches. A change of the field definition swaps the visible input. A change of the
        // shared combo input updates the dependent groups.
        if (StringUtils.equals(propertyKey, "batchopera")){

            // The key of the control shown for the previous definition is kept in the page cache,
            // so it survives between requests. Without it, switching definitions would leave the
            // old input and its value in place.
            String currentMapping = getPageCache().get("currentMapping");
            if(currentMapping != null){
                this.getView().setVisible(false, currentMapping);
                // All dependent groups are hidden along with the old input, whichever definition
                // was active. This stops a lead-time or lot-policy group from staying on screen
                // under an unrelated field.
                this.getView().setVisible(false, "updatevaluechangebatch","updatevaluechangeleadtime","updatevaluefixedleadtime");
                this.getView().setVisible(false, "updatevaluepartitionbase","updatevaluebatchqty","updatevaluebatchincrement",
                        "updatevalueminlotsize","updatevaluemaxlotsize","updatevaluseparatorsymbol","updatevalueintervalperiod",
                        "updatevaluedynamiccycle","updatevaluefixedperiod","updatevaluspecifiedperiod");
                this.getView().setVisible(false, "updatevaluereorderpoint","updatevaluemax","updatevaluemin","updatevalisincluderequire");
                // The old input's value is cleared. If the old input was updatevaluecombo and this
                // raises a change event, the null-value guard in the combo branch ends that event
                // early.
                this.getModel().setValue(currentMapping, null);
            }


            DynamicObject batchopera=(DynamicObject) model.getValue(BATCHOPERA);
            if(batchopera == null){
                // A cleared selection leaves every input hidden, since the old one was already
                // hidden above.
                return;
            }
            // "field" is a property key on the target entity, "mapping" is a control key on this
            // form, and "name" is the localized caption shown on that control.
            String field = batchopera.getString("field");
            String mapping = batchopera.getString("mapping");
            String name = batchopera.getLocaleString("name").getLocaleValue();
            // The target entity number comes from the opening form. Its metadata is the source of
            // the limits and combo items applied below.
            String entitynumber = (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entitynumber);

            this.getView().setVisible(true, mapping);
            Control control = this.getControl(mapping);
            // Branch order matters. setComboValue accepts the MulComboEdit, so MulComboEdit is a
            // ComboEdit and must be tested before it. FieldEdit comes last and catches the
            // remaining field controls, setting only the caption.
            if(control instanceof DecimalEdit){

                // The target property must be a DecimalProp whenever the mapped control is a
                // DecimalEdit, or this cast fails.
                DecimalProp decimalProp = (DecimalProp) dataEntityType.getProperty(field);
                BigDecimal max = decimalProp.getMax();
                if(max == null  ){
                    // A property with no maximum gets 9999999999999 as its upper bound. The
                    // minimum is passed on as read, which may be null.
                    max = new BigDecimal(9999999999999L);
                }
                BigDecimal min = decimalProp.getMin();
                int scale = decimalProp.getScale();
                int precision = decimalProp.getPrecision();

                DecimalEdit edit = (DecimalEdit)control;
                // The target field's bounds, precision (pc), scale (sc) and caption (disn) are
                // pushed into the control's client metadata under "item", so the input accepts the
                // same range and digits as the field being updated.
                Map<String, Object> customProperty = new HashMap<>(2);;
                customProperty.put("max",max);
                customProperty.put("min",min);
                customProperty.put("pc",precision);
                customProperty.put("sc",scale);
                customProperty.put("disn",name);

                Map<String, Object> ctrlProps = new HashMap<>(1);
                ctrlProps.put("item",customProperty);
                getView().updateControlMetadata(mapping, ctrlProps);

                edit.setCaption(new LocaleString(name));
            }else if(control instanceof TextEdit){
                TextEdit edit = (TextEdit)control;
                edit.setCaption(new LocaleString(name));
            }else if(control instanceof DateTimeEdit){
                DateTimeEdit edit = (DateTimeEdit)control;
                edit.setCaption(new LocaleString(name));
            }else if(control instanceof DateEdit){
                DateEdit edit = (DateEdit)control;
                edit.setCaption(new LocaleString(name));
            }else if(control instanceof MulComboEdit){
                MulComboEdit edit = (MulComboEdit)control;
                edit.setCaption(new LocaleString(name));
                // Combo options come from the target property's metadata rather than from this
                // form's own control definition, so each definition shows its own option list.
                ComboProp comboProp = (ComboProp) dataEntityType.getProperty(field);
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                setComboValue(edit, comboItems);
            }else if(control instanceof ComboEdit){
                ComboEdit edit = (ComboEdit)control;
                edit.setCaption(new LocaleString(name));
                ComboProp comboProp = (ComboProp) dataEntityType.getProperty(field);
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                setComboValue(edit, comboItems);
            }else if(control instanceof QtyEdit){
                QtyEdit edit = (QtyEdit)control;
                edit.setCaption(new LocaleString(name));

            }else if(control instanceof FieldEdit){
                FieldEdit edit = (FieldEdit)control;
                edit.setCaption(new LocaleString(name));
            }


            // Recorded only after a definition is shown, so the next change can hide and clear
            // exactly this control.
            getPageCache().put("currentMapping", mapping);

        }
        else if (StringUtils.equals(propertyKey, "updatevaluecombo")) {
            // Changes to the shared combo input only matter for the three fields handled below.
            // The definition's field decides which group of dependents applies.
            DynamicObject batchopera=(DynamicObject) model.getValue(BATCHOPERA);
            if(batchopera == null){
                return;
            }
            // Only the first change entry is read. A cleared combo has a null new value and
            // changes nothing.
            ChangeData[] changeDatas = event.getChangeSet();
            ChangeData data = changeDatas[0];
            if(data.getNewValue() == null){
                return;
            }
            String field = batchopera.getString("field");

            // Combo values from other fields have no dependent inputs.
            switch (field)
            {
                case "leadtimetype":
                    {
                        String leadtimetype = data.getNewValue().toString();
                       setVisibleAndDefValue(leadtimetype);
                    }
                    break;
                case "lotpolicy":
                    {
                        String lotpolicy = data.getNewValue().toString();
                        setLotpolicyVisibleAndDefValue(lotpolicy);

                    }
                    break;
                case "planmode":
                {
                    String planmode = data.getNewValue().toString();
                    setpPlanmodeVisibleAndDefValue(planmode);

                }
                break;
                default:
                    break;
            }
        }

    }

    /**
     * For option A, reorder point and the include flag are shown, and max/min are hidden and
     * zeroed. For E, max, min and the flag are shown, and reorder point is hidden and zeroed. Any
     * other option hides all four, zeroes the numbers and sets the flag to false.
     */
    private void setpPlanmodeVisibleAndDefValue(String planmode) {
        if("A".equals(planmode)){
            this.getView().setVisible(false, "updatevaluemax","updatevaluemin");
            this.getView().setVisible(true, "updatevaluereorderpoint","updatevalisincluderequire");
            this.getModel().setValue("updatevaluemax", 0);
            this.getModel().setValue("updatevaluemin", 0);
        }else if("E".equals(planmode)){
            this.getView().setVisible(true, "updatevaluemax","updatevaluemin","updatevalisincluderequire");
            this.getView().setVisible(false, "updatevaluereorderpoint");
            this.getModel().setValue("updatevaluereorderpoint", 0);
        }else{
            this.getView().setVisible(false, "updatevaluereorderpoint","updatevaluemax","updatevaluemin","updatevalisincluderequire");
            this.getModel().setValue("updatevaluereorderpoint", 0);
            this.getModel().setValue("updatevaluemax", 0);
            this.getModel().setValue("updatevaluemin", 0);
            this.getModel().setValue("updatevalisincluderequire", false);

        }
    }

    /**
     * For A, seven batch inputs are shown and the three period inputs are hidden. For B, four are
     * shown and six hidden. For C, all ten are shown. Each branch resets batch quantity and
     * partition base, and A and B also reset the inputs they hide. Any other value changes
     * nothing.
     */
    private void setLotpolicyVisibleAndDefValue(String lotpolicy) {
        if("A".equals(lotpolicy)){
            this.getView().setVisible(false,"updatevaluedynamiccycle","updatevaluefixedperiod","updatevaluspecifiedperiod");
            this.getView().setVisible(true,"updatevaluepartitionbase","updatevaluebatchqty","updatevaluebatchincrement",
                    "updatevalueminlotsize","updatevaluemaxlotsize","updatevaluseparatorsymbol","updatevalueintervalperiod");
            this.getModel().setValue("updatevaluebatchqty", 0);
            this.getModel().setValue("updatevaluepartitionbase", 0);
            this.getModel().setValue("updatevaluebatchqty", 0);
            this.getModel().setValue("updatevaluedynamiccycle", 0);
            this.getModel().setValue("updatevaluefixedperiod", 0);
            this.getModel().setValue("updatevaluspecifiedperiod", null);

        }else if("B".equals(lotpolicy)){
            this.getView().setVisible(true,"updatevaluebatchqty","updatevaluebatchincrement",
                    "updatevaluseparatorsymbol","updatevalueintervalperiod");
            this.getView().setVisible(false,"updatevaluepartitionbase","updatevalueminlotsize",
                    "updatevaluemaxlotsize","updatevaluedynamiccycle","updatevaluefixedperiod","updatevaluspecifiedperiod");

            this.getModel().setValue("updatevaluebatchqty", 0);
            this.getModel().setValue("updatevaluepartitionbase", 0);
            this.getModel().setValue("updatevalueminlotsize", 0);
            this.getModel().setValue("updatevaluemaxlotsize", 0);
            this.getModel().setValue("updatevaluedynamiccycle", 0);
            this.getModel().setValue("updatevaluefixedperiod", 0);
            this.getModel().setValue("updatevaluspecifiedperiod", null);

        }else if("C".equals(lotpolicy)){
            this.getView().setVisible(true,"updatevaluepartitionbase","updatevaluebatchqty","updatevaluebatchincrement",
                    "updatevalueminlotsize","updatevaluemaxlotsize","updatevaluseparatorsymbol","updatevalueintervalperiod"
                    ,"updatevaluedynamiccycle","updatevaluefixedperiod","updatevaluspecifiedperiod");
            this.getModel().setValue("updatevaluebatchqty", 0);
            this.getModel().setValue("updatevaluepartitionbase", 0);
        }
    }

    /**
     * For A, only the fixed lead time is shown, and the change-based inputs are hidden and zeroed.
     * For B, the reverse applies. Any other value leaves visibility and values as they are.
     */
    private void setVisibleAndDefValue(String leadtimetype) {
        if("A".equals(leadtimetype)){
            this.getView().setVisible(false, "updatevaluechangeleadtime","updatevaluechangebatch");
            this.getView().setVisible(true, "updatevaluefixedleadtime");
            this.getModel().setValue("updatevaluechangeleadtime", 0);
            this.getModel().setValue("updatevaluechangebatch", 0);
        }else if ("B".equals(leadtimetype)){
            this.getView().setVisible(true, "updatevaluechangeleadtime","updatevaluechangebatch");
            this.getView().setVisible(false, "updatevaluefixedleadtime");
            this.getModel().setValue("updatevaluefixedleadtime", 0);
        }
    }

    /**
     * Replaces the control's whole option list. Metadata items marked invisible are skipped, so
     * every item added has visibility true. The list is sized for all items even when some are
     * dropped.
     */
    private void setComboValue(ComboEdit comboEdit, List<ValueMapItem> mapItems) {
        List<ComboItem> comboItems = new ArrayList<ComboItem>(mapItems.size());
        for (ValueMapItem entry : mapItems) {
            // Skipping here, rather than adding hidden items, keeps invisible options out of the
            // list entirely.
            if (!entry.isItemVisible()) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setValue(entry.getValue());
            item.setCaption(entry.getName());
            item.setItemVisible(entry.isItemVisible());
            comboItems.add(item);
        }

        comboEdit.setComboItems(comboItems);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Closing the child with no return data leaves this dialog open, so the user can change
        // the input and retry. Only a non-null result with this action id triggers success.
        if (StringUtils.equalsIgnoreCase(BATCHUPDFIELD, key) &&
                closedCallBackEvent.getReturnData() != null) {
            // The parent receives "success" before this dialog is closed through its "close"
            // operation.
            this.getView().returnDataToParent("success");
            this.getView().invokeOperation("close");
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        logger.info("batch operation save start......");
        // This runs after every operation on the form. Only batchupdate goes on to build and open
        // the child.
        if(operateKey.equals("batchupdate"))
        {
            // The ids come from the opening form as a raw list. They are converted to Long in
            // batchUpdFieldData.
            List<Object> ids = (List)this.getView().getFormShowParameter().getCustomParam(BATCHUPDFIELD);
            String entitynumber = (String)this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
            DynamicObject batchopera=(DynamicObject) this.getModel().getValue(BATCHOPERA);
            if(batchopera == null){
                // Without a chosen definition there is no mapped control to read. The user sees a
                // localized prompt to pick the field to edit, and nothing is opened.
                getView().showTipNotification(ResManager.loadKDString("请选择编辑字段。","MaterialPlanBatchUpdateBasePlugin_0","bd-mpdm-formplugin", new Object[0]));
                return;
            }
            String modelField= batchopera.getString("mapping");
            String field = batchopera.getString("field");
            // The value is read from the same control that propertyChanged made visible for this
            // definition.
            Object newValue = this.getModel().getValue(modelField);
            Map<String, Object> extParams = new HashMap<>();
            // getExtData fills the map only for leadtimetype, lotpolicy and planmode, and only
            // when a value is present. For other fields the child receives an empty map.
            getExtData(field, extParams,newValue);
            batchUpdFieldData(ids, entitynumber, batchopera,newValue,extParams);

        }

    }


    /**
     * Collects, for the chosen option, the values of its visible dependent inputs, plus explicit
     * zeros or nulls for the inputs that option does not use. The child can then overwrite those
     * target fields too. Example: lotpolicy "B" reads four inputs and clears six, giving ten keys.
     * Option A gives ten keys (seven read, three cleared), and C reads all ten.
     */
    private void getExtData(String field, Map<String, Object> extParams,Object newValue) {

        // An empty value, such as an unset combo, produces no dependent data.
        if(StringUtils.isBlank(newValue)){
            return;
        }
      switch (field)
      {
          case "leadtimetype":
          {
              String leadtimetype =newValue.toString();
              // Option A sends the fixed lead time and zeros for the change-based pair. B does the
              // opposite, and any other option adds nothing.
              if("A".equals(leadtimetype)){
                  Object  fixedleadtime =this.getModel().getValue("updatevaluefixedleadtime");
                  extParams.put("fixedleadtime", fixedleadtime);
                  extParams.put("changeleadtime", 0);
                  extParams.put("changebatch", 0);
              }else if ("B".equals(leadtimetype)){
                  Object  changeleadtime =this.getModel().getValue("updatevaluechangeleadtime");
                  Object  changebatch =this.getModel().getValue("updatevaluechangebatch");
                  extParams.put("changeleadtime", changeleadtime);
                  extParams.put("changebatch", changebatch);
                  extParams.put("fixedleadtime", 0);
              }
          }
          break;
          case "lotpolicy":
              {
                  String lotpolicy =newValue.toString();
                  if("A".equals(lotpolicy)){
                      Object  partitionbase =this.getModel().getValue("updatevaluepartitionbase");
                      extParams.put("partitionbase", partitionbase);

                      Object  batchqty =this.getModel().getValue("updatevaluebatchqty");
                      extParams.put("batchqty", batchqty);

                      Object  batchincrement =this.getModel().getValue("updatevaluebatchincrement");
                      extParams.put("batchincrement", batchincrement);

                      Object  minlotsize =this.getModel().getValue("updatevalueminlotsize");
                      extParams.put("minlotsize", minlotsize);

                      Object  maxlotsize =this.getModel().getValue("updatevaluemaxlotsize");
                      extParams.put("maxlotsize", maxlotsize);

                      Object  separatorsymbol =this.getModel().getValue("updatevaluseparatorsymbol");
                      extParams.put("separatorsymbol", separatorsymbol);

                      Object  intervalperiod =this.getModel().getValue("updatevalueintervalperiod");
                      extParams.put("intervalperiod", intervalperiod);
                      //清空其他字段
                      extParams.put("dynamiccycle", 0);
                      extParams.put("fixedperiod", 0);
                      extParams.put("specifiedperiod", null);
                  }else if ("B".equals(lotpolicy)){
                      Object  batchqty =this.getModel().getValue("updatevaluebatchqty");
                      extParams.put("batchqty", batchqty);

                      Object  batchincrement =this.getModel().getValue("updatevaluebatchincrement");
                      extParams.put("batchincrement", batchincrement);

                      Object  separatorsymbol =this.getModel().getValue("updatevaluseparatorsymbol");
                      extParams.put("separatorsymbol", separatorsymbol);

                      Object  intervalperiod =this.getModel().getValue("updatevalueintervalperiod");
                      extParams.put("intervalperiod", intervalperiod);
                      //其他字段清空
                      extParams.put("partitionbase", 0);
                      extParams.put("minlotsize", 0);
                      extParams.put("maxlotsize", 0);
                      extParams.put("dynamiccycle", 0);
                      extParams.put("fixedperiod", 0);
                      extParams.put("specifiedperiod", null);

                  }else if ("C".equals(lotpolicy)){
                      // Option C also makes all ten lot inputs visible again before reading them,
                      // matching what setLotpolicyVisibleAndDefValue shows for C.
                      this.getView().setVisible(true,"updatevaluepartitionbase","updatevaluebatchqty","updatevaluebatchincrement",
                              "updatevalueminlotsize","updatevaluemaxlotsize","updatevaluseparatorsymbol","updatevalueintervalperiod"
                              ,"updatevaluedynamiccycle","updatevaluefixedperiod","updatevaluspecifiedperiod");
                      Object  partitionbase =this.getModel().getValue("updatevaluepartitionbase");
                      extParams.put("partitionbase", partitionbase);

                      Object  batchqty =this.getModel().getValue("updatevaluebatchqty");
                      extParams.put("batchqty", batchqty);

                      Object  batchincrement =this.getModel().getValue("updatevaluebatchincrement");
                      extParams.put("batchincrement", batchincrement);

                      Object  minlotsize =this.getModel().getValue("updatevalueminlotsize");
                      extParams.put("minlotsize", minlotsize);

                      Object  maxlotsize =this.getModel().getValue("updatevaluemaxlotsize");
                      extParams.put("maxlotsize", maxlotsize);

                      Object  separatorsymbol =this.getModel().getValue("updatevaluseparatorsymbol");
                      extParams.put("separatorsymbol", separatorsymbol);

                      Object  intervalperiod =this.getModel().getValue("updatevalueintervalperiod");
                      extParams.put("intervalperiod", intervalperiod);

                      Object  dynamiccycle =this.getModel().getValue("updatevaluedynamiccycle");
                      extParams.put("dynamiccycle", dynamiccycle);

                      Object  fixedperiod =this.getModel().getValue("updatevaluefixedperiod");
                      extParams.put("fixedperiod", fixedperiod);

                      // The specified period is a base-data object. Only its primary key is
                      // passed, or null when none is chosen.
                      DynamicObject specifiedperiod =(DynamicObject) this.getModel().getValue("updatevaluspecifiedperiod");
                      if(specifiedperiod != null){
                          extParams.put("specifiedperiod", specifiedperiod.getPkValue());
                      }else{
                          extParams.put("specifiedperiod", null);
                      }
                  }
              }
          break;
          case "planmode":
          {
              String planmode =newValue.toString();
              // For plan mode, option A sends reorder point and the include flag and zeroes
              // max/min. E sends max, min and the flag and zeroes the reorder point. Any other
              // option zeroes all three numbers and sends false for the flag.
              if("A".equals(planmode)){
                  Object orderpoint =this.getModel().getValue("updatevaluereorderpoint");
                  Object  isincluderequire =this.getModel().getValue("updatevalisincluderequire");
                  extParams.put("reorderpoint", orderpoint);
                  extParams.put("isincluderequire", isincluderequire);
                  //其他字段清空
                  extParams.put("max", 0);
                  extParams.put("min",0 );
              }else if ("E".equals(planmode)){
                  Object  max =this.getModel().getValue("updatevaluemax");
                  Object  min =this.getModel().getValue("updatevaluemin");
                  Object  isincluderequire =this.getModel().getValue("updatevalisincluderequire");
                  extParams.put("reorderpoint",0);
                  extParams.put("isincluderequire", isincluderequire);
                  extParams.put("max", max);
                  extParams.put("min", min);
              }else{
                  //其他字段清空
                  extParams.put("max", 0);
                  extParams.put("min",0);
                  extParams.put("reorderpoint", 0);
                  extParams.put("isincluderequire", false);
              }
          }
          break;
         default:
          break;
      }
    }

    /**
     * Packs everything the child form needs into custom params and opens it modally. The close
     * callback uses BATCHUPDFIELD as its action id, which links the child's result back to
     * closedCallBack.
     */
    private void batchUpdFieldData(List<Object> ids, String entitynumber, DynamicObject batchopera,Object newValue,
                                   Map<String, Object> extParams) {

        Map<String, Object> customParams = new HashMap();
        List<Long> dataIds = new ArrayList(ids.size());
        // Each id is parsed through its string form, so a String "1001" and a Long 1001 both
        // become 1001L. A non-numeric id throws NumberFormatException and the form is not opened.
        for (Object id : ids) {
            dataIds.add(Long.valueOf(id.toString()));
        }
        customParams.put(BATCHUPDFIELD, dataIds);
        customParams.put(ENTITYNUMBER, entitynumber);
        // Only the definition's id is forwarded, not the whole object.
        customParams.put(BATCHOPERA, batchopera.getLong("id"));
        customParams.put(NEWVALUE, newValue);
        customParams.put(UPDATEEXTFIELD,extParams);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MPDM_BATCHUPD);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, BATCHUPDFIELD));
        this.getView().showForm(showParameter);
    }

    /**
     * Narrows the list for every lookup registered in registerListener. Each one shows only
     * enabled entries.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        List<QFilter> filters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(new QFilter("enable", "=", "1"));
        // The definition lookup is limited to entries whose source is the entity being edited, so
        // only that entity's fields can be chosen.
        if(StringUtils.equals("batchopera",name)){
            filters.add(new QFilter("source", "=", entitynumber));
        }else if (StringUtils.equalsIgnoreCase(name, "updatevalueoperator")){
            // The operator lookup is limited to operators listed in enabled operator groups of
            // type "JHZ" whose entry is not marked invalid. Without a "useorg" param, the group
            // filter only requires createorg greater than 0.
            String useorg = (String) this.getView().getFormShowParameter().getCustomParam("useorg");
            QFilter qFilter = new QFilter("createorg",">",0L);
            if(StringUtils.isNotBlank(useorg)){
                // With an organization given, the platform's base-data filter for bd_operatorgroup
                // in that organization replaces the default. The param must be numeric text, or
                // parseLong throws.
                qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", Long.parseLong(useorg));
            }
            QFilter typeFilter=new QFilter("operatorgrouptype", "=", "JHZ");
            QFilter enableFilter =new QFilter("enable", "=", '1');
            QFilter invalidFilter =new QFilter("entryentity.invalid","=",false);
            Set<Long> set = new HashSet<>();
            DynamicObjectCollection col = QueryServiceHelper.query("bd_operatorgroup", "id,entryentity.operator operator", new QFilter[]{qFilter,typeFilter,enableFilter,invalidFilter});
            for (DynamicObject obj : col) {
                // Operators that repeat across groups collapse in the set. An entry with no
                // operator adds 0 instead of a real id.
                set.add(obj.get("operator") == null ? 0L : obj.getLong("operator"));
            }
            // The lookup then shows only operator records whose id is in the collected set.
            QFilter filter = new QFilter("id","in",set);
            filters.add(filter);
        }

    }
}
