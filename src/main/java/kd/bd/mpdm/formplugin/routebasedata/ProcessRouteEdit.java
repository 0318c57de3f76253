/*
 * Keeps the edit form of a process route consistent across four parts: a header, a sequence entry
 * (entryentity), an operation entry (processentry) and processentry1, a grid showing only the
 * operations of the selected sequence. Selecting a sequence rebuilds processentry1 from the
 * processentry rows whose parent equals that sequence's number, and stores each source index in
 * row3. The four operation pages copy one operation into suffixed header fields, and edits flow
 * back through row1 or row3. Cross-references are kept as comma-joined page-cache lists, and the
 * page-cache keys flag, isbatchAdd and isIgnoreChangeListener stop write-backs from re-entering
 * the handlers.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.route.ProcessRouteVersionUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 工艺路线基础资料编辑插件
 * 
 */
public class ProcessRouteEdit extends AbstractBillPlugIn implements  
            TabSelectListener, RowClickEventListener, BeforeF7SelectListener
{

    /**
     * Wires this plug-in to the controls it handles. Row clicks on the sequence grid go to
     * entryRowClick, and tab switches in both tab containers go to tabSelected. Clicks on the
     * reference, output and input text fields go to beforeClick, and each listed basedata field
     * sends its F7 opening through beforeF7Select. taxrate5 gets no listener; it only has its
     * display property set to taxrate.
     */
    @Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);	
    	// 工艺序列分录事件
    	EntryGrid entryGrid = this.getView().getControl("entryentity");
    	entryGrid.addRowClickListener(this);
    	// 页签切换事件
    	Tab tab = (Tab) this.getControl("tabap");
        tab.addTabSelectListener(this);
        tab = (Tab) this.getControl("tabap1");
        tab.addTabSelectListener(this);
    	// 工艺序列分录，增加参照序列，进入弹框事件处理。
    	TextEdit text = (TextEdit) this.getView().getControl("reference");
        text.addClickListener(this);
        // 增加输出工序，输入工序
        text = (TextEdit) this.getView().getControl("output");
        text.addClickListener(this);
        text = (TextEdit) this.getView().getControl("input");
        text.addClickListener(this);
        // 活动录入F7事件
        BasedataEdit edit = (BasedataEdit) this.getView().getControl("activity");
        edit.addBeforeF7SelectListener(this);
        // 标准公式F7事件
        edit = (BasedataEdit) this.getView().getControl("standardformula");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("standardformula1");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("taxrate5");
        edit.setDisplayProp("taxrate");
        edit = (BasedataEdit) this.getView().getControl("purchaseorg5");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("purchasegroup5");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("purchaseperson5");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("supplier5");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("oprctrlstrategy3");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("resource");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("version");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("routeversion");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("productionorg3");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("workcenter3");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("productionworkshop3");
        edit.addBeforeF7SelectListener(this);
        edit = (BasedataEdit) this.getView().getControl("operation3");
        edit.addBeforeF7SelectListener(this);
    }

    /**
     * After a copy, the cached cross-reference lists are rebuilt first because the change handlers
     * read them. The type-dependent layout is applied next. If the sequence grid has rows but
     * nothing is selected, the first row is made current and selected and processentry1 is rebuilt
     * for it.
     */
    @Override
    public void afterCopyData(EventObject e) {
        IDataModel model = this.getModel();
        
        // 将数据存储在缓存中
        this.putDatatoPageCache();
        // 根据工艺路线类型显示不同的字段
        this.showDataWithProcessType(model, this.getView());    
        
        int count = this.getModel().getEntryRowCount("entryentity");
        // 默认选中第一行记录
        if (count > 0) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            if (entryGrid.getSelectRows().length == 0) {                
                this.getModel().setEntryCurrentRowIndex("entryentity", 0);
                entryGrid.selectRows(0, true);                
                count = this.getModel().getEntryRowCount("processentry1");
                this.showData(this.getModel(), entryGrid.getSelectRows()[0]);                
            }
        }       
        
    }
    
	/**
	 * Runs the defaults only when the form was opened in ADDNEW status. The route-type layout is
	 * applied, and the first sequence row gets number 1 and the localized name loaded under key
	 * ProcessRouteEdit_0. Other statuses leave the new data untouched.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

        // 仅新增状态下初始化数据
        if(OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.showDataWithProcessType(this.getModel(), this.getView());
            // 设置工序序列第一行默认数据
            this.getModel().setValue("processseq", 1, 0);
            this.getModel().setValue("processseqname", 
                    ResManager.loadKDString("主序列", "ProcessRouteEdit_0", "bd-mpdm-formplugin"), 0);
        }
    }   
	
	/**
	 * Selects the first sequence row only when the grid has rows and no selection, so a selection
	 * already present survives rebinding. Then routeversion is enabled or disabled from the create
	 * organization through setVersionLock.
	 */
	@Override
    public void afterBindData(EventObject e) {
	    // 默认选中第一行记录
	    int count = this.getModel().getEntryRowCount("entryentity");
	    EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (count > 0 && entryGrid.getSelectRows().length == 0) {               
            entryGrid.selectRows(0, true);            
        }
        
        // 设置版本号字段是否可以输入
        this.setVersionLock(this.getCreateOrg());
	}
	
	/**
	 * Returns the createorg header value as a DynamicObject, or null when it is unset;
	 * setRouteVersionEditInput treats that null as not editable.
	 */
	private DynamicObject getCreateOrg() {
	    Object orgObj = this.getModel().getValue("createorg");
        return (orgObj == null) ? null : (DynamicObject) orgObj;  
	}

	/**
	 * Returns the material header value cast to DynamicObject, or null when no material is chosen.
	 */
	private DynamicObject getMaterial() {
        Object materialObj = this.getModel().getValue("material");
        return (materialObj == null) ? null : (DynamicObject) materialObj;
    }
	
    /**
     * Unlike afterBindData, this always makes the first sequence row current and selected when
     * rows exist, then rebuilds processentry1 from it before applying the route-type layout. With
     * no sequence rows nothing is selected.
     */
    @Override
    public void afterLoadData(EventObject e) {
        
        // 默认选中第一行记录
        int count = this.getModel().getEntryRowCount("entryentity");
        if (count > 0) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            this.getModel().setEntryCurrentRowIndex("entryentity", 0);
            entryGrid.selectRows(0, true);
            count = this.getModel().getEntryRowCount("processentry1");
            this.showData(this.getModel(), entryGrid.getSelectRows()[0]);
        }
        // 根据不同的工艺路线类型，显示不同的数据
        this.showDataWithProcessType(this.getModel(), this.getView());
        
    }
    
    /**
     * 根据不同的工艺路线类型，切换显示的数据
     * @param model
     * @param view
     */
    public void showDataWithProcessType(IDataModel model, IFormView view) {
        // Chooses the layout from the processtype code. A shows the material fields, renames and
        // locks unit, hides and clears materialgroup, and makes material mandatory. B hides the
        // material fields, clears material, auxproperty and bomversion, unlocks unit, and requires
        // materialgroup and unit. C hides both material and group, clears all four and requires
        // only unit. Any other code, including null, changes nothing.
        String processtype = (String) model.getValue("processtype");
        BasedataEdit materialEdit = this.getView().getControl("material");
        BasedataEdit materialgroupEdit = this.getView().getControl("materialgroup");
        if ("A".equals(processtype)) {
            view.setVisible(Boolean.TRUE, new String[] { "material" });
            view.setVisible(Boolean.TRUE, new String[] { "materialname" });
            view.setVisible(Boolean.TRUE, new String[] { "model" });
            view.setVisible(Boolean.TRUE, new String[] { "auxproperty" });
            view.setVisible(Boolean.TRUE, new String[] { "bomversion" });
            view.setVisible(Boolean.TRUE, new String[] { "bomtype" });
            BasedataEdit unitEdit = view.getControl("unit");
            unitEdit.setCaption(new LocaleString(
                    ResManager.loadKDString("基本单位", "ProcessRouteEdit_1", "bd-mpdm-formplugin")));
            view.setVisible(Boolean.TRUE, new String[] { "unit" });
            view.setEnable(Boolean.FALSE, new String[] { "unit" });
            view.setVisible(Boolean.FALSE, new String[] { "materialgroup" });
            model.setValue("materialgroup", null);
            
            // Only material is required for type A; the materialgroup flag is turned off here so
            // that switching back from B does not leave it required.
            materialEdit.setMustInput(true);
            materialgroupEdit.setMustInput(false);
        } else if ("B".equals(processtype)) {
            view.setVisible(Boolean.FALSE, new String[] { "material" });
            view.setVisible(Boolean.FALSE, new String[] { "materialname" });
            view.setVisible(Boolean.FALSE, new String[] { "model" });
            view.setVisible(Boolean.FALSE, new String[] { "auxproperty" });
            view.setVisible(Boolean.FALSE, new String[] { "bomversion" });
            view.setVisible(Boolean.FALSE, new String[] { "bomtype" });
            view.setEnable(Boolean.TRUE, new String[] { "unit" });
            BasedataEdit unitEdit = view.getControl("unit");
            unitEdit.setCaption(new LocaleString(
                    ResManager.loadKDString("默认基本单位", "ProcessRouteEdit_2", "bd-mpdm-formplugin")));
            model.setValue("material", null);
            model.setValue("auxproperty", null);
            model.setValue("bomversion", null);
            view.setVisible(Boolean.TRUE, new String[] { "materialgroup" });
            
            materialEdit.setMustInput(false);
            materialgroupEdit.setMustInput(true);
            unitEdit.setMustInput(true);
        }else if ("C".equals(processtype)) {
            view.setVisible(Boolean.FALSE, new String[] { "material" });
            view.setVisible(Boolean.FALSE, new String[] { "materialname" });
            view.setVisible(Boolean.FALSE, new String[] { "model" });
            view.setVisible(Boolean.FALSE, new String[] { "auxproperty" });
            view.setVisible(Boolean.FALSE, new String[] { "bomversion" });
            view.setVisible(Boolean.FALSE, new String[] { "bomtype" });
            view.setEnable(Boolean.TRUE, new String[] { "unit" });
            BasedataEdit unitEdit = view.getControl("unit");
            unitEdit.setCaption(new LocaleString(
                    ResManager.loadKDString("默认基本单位", "ProcessRouteEdit_2", "bd-mpdm-formplugin")));
            view.setVisible(Boolean.FALSE, new String[] { "materialgroup" });
            model.setValue("material", null);
            model.setValue("auxproperty", null);
            model.setValue("bomversion", null);
            model.setValue("materialgroup", null);
            materialEdit.setMustInput(false);
            materialgroupEdit.setMustInput(false);
            unitEdit.setMustInput(true);
        }
    }	
    
    /**
     * Copies the given unit into headunit and operationunit of every processentry row, whatever
     * the route type, and returns at once when there are no operation rows. The writes sit between
     * beginInit and endInit, the same pairing used by setUnitValue and showData.
     */
    private  void setProcessValue(DynamicObject objUnit) {
    	
		int count = this.getModel().getEntryRowCount("processentry");
		if(count==0)
			return ;
		
		DynamicObjectCollection entrycol = this.getModel().getEntryEntity("processentry");
        this.getModel().beginInit();		
		for (int i = 0; i < entrycol.size(); i++) {
			this.getModel().setValue("headunit", objUnit, i);
			this.getModel().setValue("operationunit", objUnit, i);	    	
	    }	
	    
	    this.getModel().endInit();
    }
    
    /**
     * Central change handler for header and sequence fields; every property not named in the
     * switch falls to propertychange, which handles the mirrored operation fields. While
     * showData(int, String) copies an operation into the page fields, it sets the page-cache key
     * flag to 1. This check ignores those programmatic writes so they are not written back to
     * processentry.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 判断数据源changeData是否被污染

        if ("1".equals(this.getPageCache().get("flag"))) {
            return;
        }
        
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        ChangeData[] changeArr= e.getChangeSet();
        int rowCount=0;
        String oldValue="";
        String newValue="";
        String parentno="";
        // Both lists start empty, so a missing or empty cache entry simply matches nothing below.
        String[] parentnoArr =  new String[0];
        String[] referenceArr = new String[0];
        
        switch (propertyName) {
        // Changing the route type re-lays out the header, then clears routeversion and fills it
        // again through propGetVersionData for the new type.
        case "processtype":
            this.showDataWithProcessType(model, view);
            this.clearAndGetVersionData();
            break;
        case "routeversion":
            // Only the first change entry is checked. When routeversion is cleared while version
            // still has a value, the user is asked whether to clear version too.
            this.tipsClearOldVersion(changeArr[0].getOldValue(), changeArr[0].getNewValue());
            break;
        // A new header unit is pushed into every operation row; clearing unit leaves the operation
        // units as they are.
        case "unit":
        	DynamicObject objUnit = (DynamicObject) model.getValue("unit");
        	if(null!=objUnit)
        		this.setProcessValue(objUnit);
        	break;
        case "processseq":	    	
	    	// Renumbering a sequence moves its references with it. operationparentString holds the
	    	// parent of each processentry row and referenceString the reference of each sequence
	    	// row, one value per row index. Every row whose cached value equals the old number
	    	// gets the new one; for example, parents 1,1,2 and a change from 2 to 5 set the parent
	    	// of operation row 2 to 5. The lists reflect the rows as of the last
	    	// putDatatoPageCache call.
	    	parentno = this.getPageCache().get("operationparentString");
	    	if(parentno!=null && !"".equals(parentno))
			  parentnoArr = parentno.split(",");
            
            parentno=this.getPageCache().get("referenceString");
            if(parentno!=null &&  !"".equals(parentno))
              referenceArr =  parentno.split(",");
            
	    	for (int j = 0; j < changeArr.length; j++) {
				ChangeData changedata = changeArr[j];

                // A null old or new value ends the whole handler, not just this change entry, so
                // later entries in the same change set are not processed.
                if(changedata.getOldValue()==null || changedata.getNewValue()==null)
                    return ;
				oldValue = changedata.getOldValue().toString();
				newValue = changedata.getNewValue().toString();
				rowCount = model.getEntryRowCount("processentry");	
				if(rowCount>0)
				{
					List<Integer> list = new ArrayList<Integer>();
					for (int i = 0; i < parentnoArr.length; i++) {
						if(oldValue.equals(parentnoArr[i]))
							list.add(i);					
						}
					for (int i = 0; i < list.size(); i++) {
						model.setValue("parent", newValue, list.get(i));
					}				
		        }	
				
				rowCount = model.getEntryRowCount("entryentity");
				if(rowCount>0)
				{
					List<Integer> list = new ArrayList<Integer>();
					for (int i = 0; i < referenceArr.length; i++) {
						if(oldValue.equals(referenceArr[i]))
							list.add(i);					
						}
					for (int i = 0; i < list.size(); i++) {
						model.setValue("reference", newValue, list.get(i));
					}				
		        }	
			}
			break;
        case "processseqtype":
	    	
			// When a sequence row becomes type B, every sequence row whose reference equals that
			// row's number loses its reference, output and input. This matches beforeClick, which
			// never offers B rows as references. Changing to any other type leaves references
			// alone.
			for (int j = 0; j < changeArr.length; j++) {
				ChangeData changedata = changeArr[j];
				int rowIndex = changedata.getRowIndex();
				Object value = model.getValue("processseq",rowIndex);
				if("B".equals(changedata.getNewValue()))	
				{
					int count = this.getModel().getEntryRowCount("entryentity");					
					for (int i = 0; i < count; i++) {
						if(value.equals(model.getValue("reference", i))) {
							model.setValue("reference", "", i);
	                        model.setValue("output", "", i);
	                        model.setValue("input", "", i);
						}						
					}					
				}				
	   		}
			break;
			
        // Listed so that operation changes end here instead of falling through to propertychange.
        case "operation":
        	
			break;
		case "operationno":
            
            // Renumbering an operation updates the input and output fields of the sequence rows
            // that point at it. The arrays are filled crosswise: transferprocessnoArr gets the
            // cached input numbers and turnoutprocessnoArr the cached output numbers. parentnoArr
            // is reloaded here from referenceString, so a sequence row matches only when its
            // reference equals the parent of the changed operation row.
            String transferprocessno = this.getPageCache().get("outOperationString");
            String turnoutprocessno = this.getPageCache().get("inOperationString");
            parentno = this.getPageCache().get("referenceString");
            String[] transferprocessnoArr = new String[0];
            String[] turnoutprocessnoArr = new String[0];
            if(transferprocessno!=null && !"".equals(transferprocessno))
                turnoutprocessnoArr = transferprocessno.split(",");
            if(turnoutprocessno!=null && !"".equals(turnoutprocessno))
                transferprocessnoArr = turnoutprocessno.split(",");
            if(parentno!=null && !"".equals(parentno))
                parentnoArr = parentno.split(",");
            
            for (int j = 0; j < changeArr.length; j++) {
                ChangeData changedata = changeArr[j];
                rowCount = model.getEntryRowCount("entryentity");
                if(changedata.getOldValue()==null || changedata.getNewValue()==null)
                    return ;
                oldValue = changedata.getOldValue().toString();
                newValue = changedata.getNewValue().toString();
                if(rowCount>0)
                {
                    List<Integer> list = new ArrayList<Integer>();
                    for (int i = 0; i < transferprocessnoArr.length; i++) {
                        // All three lists come from the same loop in putDatatoPageCache, one entry
                        // per sequence row, so they share index i. For example, a sequence row
                        // with reference 1 and input 20 gets input 25 when operation 20 of
                        // sequence 1 is renumbered to 25.
                        if(oldValue.equals(transferprocessnoArr[i]) && parentnoArr[i].equals(model.getValue("parent", changedata.getRowIndex())))
                            list.add(i);                    
                        }
                    for (int i = 0; i < list.size(); i++) {
                        model.setValue("input", newValue, list.get(i));
                    }
                    list.clear();
                    for (int i = 0; i < turnoutprocessnoArr.length; i++) {
                        if(oldValue.equals(turnoutprocessnoArr[i]) && parentnoArr[i].equals(model.getValue("parent", changedata.getRowIndex())))
                            list.add(i);                    
                        }
                    for (int i = 0; i < list.size(); i++) {
                        model.setValue("output", newValue, list.get(i));
                    }               
                }
            }           			
			
			break;
		default:
			//处理工序分录的数据变化
			this.propertychange(e);
			break;
		}
    }	
	
    /**
     * 设置工艺路线版本号控件是否可以录入
     * @param createOrgObj  组织信息
     * @return true 可以录入， false 不可以录入
     */
    private boolean setRouteVersionEditInput(DynamicObject createOrgObj) {
        // With no organization the result is false; otherwise the decision is delegated to
        // ProcessRouteVersionUtils with the organization's primary key, which the cast requires to
        // be a Long.
        boolean isInput = false;
        if(createOrgObj != null){
            isInput = ProcessRouteVersionUtils.isRouteVsersion((Long) createOrgObj.getPkValue());
            
        }
        return isInput;
    }
    
    /**
     * Asks ProcessRouteVersionUtils for a route version built from the whole current data entity
     * and stores whatever it returns, including null, through setRouteVersionValue.
     */
    private void autoSetRouteVersionValue() {
        DynamicObject version = ProcessRouteVersionUtils.createAndGetRouteVersion(this.getModel().getDataEntity(true), false, null);
        this.setRouteVersionValue(version);

    }
    /**
     * Writes routeversion between beginInit and endInit, then refreshes the control explicitly;
     * propGetVersionData and autoSetRouteVersionValue both store through here.
     */
    private void setRouteVersionValue(DynamicObject version) {
        this.getModel().beginInit();
        this.getModel().setValue("routeversion", version);
        this.getModel().endInit();
        this.getView().updateView("routeversion");
    }
    /**
     * Enables routeversion exactly when setRouteVersionEditInput approves the organization, and
     * disables it for a null organization.
     */
    private void setVersionLock(DynamicObject orgObj) {
        this.getView().setEnable(Boolean.valueOf(setRouteVersionEditInput(orgObj)), new String[] {"routeversion"});
        
    }
    
    /**
     * Copies the material's baseunit into headunit and operationunit of every operation row; with
     * no material nothing changes. propertychange calls it when headunit1 or operationunit1
     * changes while no operation row is current.
     */
    private void setUnitValue() {

        DynamicObjectCollection processEntry = this.getModel().getEntryEntity("processentry");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        if (null != material) {
            this.getModel().beginInit();
            for (int i = 0; i < processEntry.size(); i++) {
                this.getModel().setValue("headunit", material.get("baseunit"), i);
                this.getModel().setValue("operationunit", material.get("baseunit"), i);
            }
            this.getModel().endInit();
        }
    }
	
    /**
     * Handles the mirrored operation fields. Fields ending in 1 or 5 are header copies of the
     * operation shown on the pages and write back to processentry at the index stored in row1.
     * Fields ending in 3, plus remark1, are processentry1 columns and write back to the index held
     * in that grid row's row3. A row of -1 means no linked operation. Several cases set other
     * mirror fields, which re-enter propertyChanged and form chains such as supplier5, then
     * taxrate5, then price5.
     */
    private void propertychange(PropertyChangedArgs e) {
        
        String propertyName = e.getProperty().getName();
		IDataModel model = this.getModel();
        IFormView view = this.getView();
        ChangeData[] changeArr= e.getChangeSet();
        int row=0;
        
        switch (propertyName) {
        
        // Both date columns of processentry1 are checked against each other before being copied to
        // processentry; see handValidDate.
        case "entryvaliddate3":
        case "entryinvaliddate3":

            handValidDate(changeArr, propertyName);
            break;
		case "upperratio1":
	    	
			// Copies the page value to upperratio of the current operation row (row1), skipping
			// the write when the stored value already equals the new one. The same read, compare
			// and write pattern is used by the other numeric and unit mirror cases below.
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];

			    row = (int) model.getValue("row1");

                if (model.getValue("upperratio",
                        row) != null && (row==-1 || model.getValue("upperratio",
                                row).equals(changedata.getNewValue())))
                    continue;
				
				model.setValue("upperratio", changedata.getNewValue(), row);	
				
			}				    	
			break;
        // A change of material or material group recomputes the route version, since
        // filterRouteVersion selects versions by these two fields.
        case "materialgroup":
        case "material":    
            this.propGetVersionData();
            break;
		case "floorratio1":
            	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];

                row = (int) model.getValue("row1");

                if (model.getValue("floorratio",
                        row) != null && (row==-1 || model.getValue("floorratio",
                                row).equals(changedata.getNewValue())))
                    continue;
                
				model.setValue("floorratio", changedata.getNewValue(), row);	
				
			}				    	
			break;		
		case "basebatchqty1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];

                row = (int) model.getValue("row1");

                if (model.getValue("basebatchqty",
                        row) != null && (row==-1 || model.getValue("basebatchqty",
                                row).equals(changedata.getNewValue())))
                    continue;
                
				model.setValue("basebatchqty", changedata.getNewValue(), row);	
				
			}				    			
			break;	
		case "headqty1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];

                row = (int) model.getValue("row1");

                if (model.getValue("headqty",
                        row) != null && (row==-1 || model.getValue("headqty",
                                row).equals(changedata.getNewValue())))
                    continue;
                
				model.setValue("headqty", changedata.getNewValue(), row);	
				
			}				    			
			break;	
		case "headunit1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];

                row = (int) model.getValue("row1");

                if (model.getValue("headunit",
                        row) != null && (row==-1 || model.getValue("headunit",
                                row).equals(changedata.getNewValue()))) {
                    continue;
                }
                // With a current row, the unit goes only to that operation. With row1 at -1, every
                // operation row instead gets the material's base unit through setUnitValue, and
                // the new page value itself is not stored.
                if (row != -1) {
                    model.setValue("headunit", changedata.getNewValue(), row);
                } else {
                    setUnitValue();
                }

			}				    			
			break;					
		case "operationqty1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];

                row = (int) model.getValue("row1");

                if (model.getValue("operationqty",
                        row) != null && (row==-1 || model.getValue("operationqty",
                                row).equals(changedata.getNewValue())))
                    continue;
                
				model.setValue("operationqty", changedata.getNewValue(), row);	
				
			}				    			
			break;			
		case "operationunit1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];

                row = (int) model.getValue("row1");

                if (model.getValue("operationunit",
                        row) != null && (row==-1 || model.getValue("operationunit",
                                row).equals(changedata.getNewValue()))) {
                    continue;
                }
                if (row != -1) {
				model.setValue("operationunit", changedata.getNewValue(), row);	
                } else {
                    this.setUnitValue();
                }
				
			}				    			
			break;	
			
		case "issplit1":
            for (int i = 0; i < changeArr.length; i++) {
                ChangeData changedata = changeArr[i];
                row = (int) model.getValue("row1");
                // Only with a current operation row is issplit written back. splitqty1 and
                // minworktime1 become mandatory exactly while the new value is true; with no
                // current row both stay optional.
                if(row>-1) {
                    model.setValue("issplit", changedata.getNewValue(), row);

                        if (changedata.getNewValue() != null
                                 && (boolean)changedata.getNewValue())
                        {
                                    TextEdit textText = (TextEdit) this.getView().getControl("splitqty1");
                                    textText.setMustInput(true);
                                    textText = (TextEdit) this.getView().getControl("minworktime1");
                                    textText.setMustInput(true);
                        }
                        else {
                                    TextEdit textText = (TextEdit) this.getView().getControl("splitqty1");
                                    textText.setMustInput(false);
                                    textText = (TextEdit) this.getView().getControl("minworktime1");
                                    textText.setMustInput(false);
                        }
                } else {
                        TextEdit textText = (TextEdit) this.getView().getControl("splitqty1");
                        textText.setMustInput(false);
                        textText = (TextEdit) this.getView().getControl("minworktime1");
                        textText.setMustInput(false);
                }

            }                    
            break;
        case "isprocessoverlap1":
            for (int i = 0; i < changeArr.length; i++) {
                ChangeData changedata = changeArr[i];
                row = (int) model.getValue("row1");
                // Same rule as issplit1: a true value makes minoverlaptime1, overlapqty1 and
                // overlapunit1 mandatory, while false, null or no current row makes them optional.
                if(row>-1) {
                    model.setValue("isprocessoverlap", changedata.getNewValue(), row);
                    if (changedata.getNewValue() != null && (boolean)changedata.getNewValue())
                    {
                                TextEdit textText = (TextEdit) this.getView().getControl("minoverlaptime1");
                                textText.setMustInput(true);
                                textText = (TextEdit) this.getView().getControl("overlapqty1");
                                textText.setMustInput(true);
                                BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("overlapunit1");
                                basedataEdit.setMustInput(true);
                    }
                    else {
                                TextEdit textText = (TextEdit) this.getView().getControl("minoverlaptime1");
                                textText.setMustInput(false);
                                textText = (TextEdit) this.getView().getControl("overlapqty1");
                                textText.setMustInput(false);
                                BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("overlapunit1");
                                basedataEdit.setMustInput(false);
                    }             
                   

                }
                else {
                    TextEdit textText = (TextEdit) this.getView().getControl("minoverlaptime1");
                    textText.setMustInput(false);
                    textText = (TextEdit) this.getView().getControl("overlapqty1");
                    textText.setMustInput(false);
                    BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("overlapunit1");
                    basedataEdit.setMustInput(false);
                }

            }                    
            break;
		case "splitqty1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
                row = (int) model.getValue("row1");
                if (model.getValue("splitqty",
                        row) != null && (row==-1 || model.getValue("splitqty",
                                row).equals(changedata.getNewValue())))
                    continue;
                
				model.setValue("splitqty", changedata.getNewValue(), row);	
				
			}				    			
			break;	
		case "minworktime1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
                row = (int) model.getValue("row1");
                if (model.getValue("minworktime",
                        row) != null && (row==-1 || model.getValue("minworktime",
                                row).equals(changedata.getNewValue())))
                    continue;
                
				model.setValue("minworktime", changedata.getNewValue(), row);	
				
			}				    			
			break;	
		case "timeunit1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
                row = (int) model.getValue("row1");
                if (model.getValue("timeunit",
                        row) != null && (row==-1 || model.getValue("timeunit",
                                row).equals(changedata.getNewValue())))
                    continue;
                
				model.setValue("timeunit", changedata.getNewValue(), row);	
				
			}				    			
			break;	
		case "minoverlaptime1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
                row = (int) model.getValue("row1");
                if (model.getValue("minoverlaptime",
                        row) != null && (row==-1 || model.getValue("minoverlaptime",
                                row).equals(changedata.getNewValue())))
                    continue;
                
				model.setValue("minoverlaptime", changedata.getNewValue(), row);	
				
			}				    			
			break;	
		case "overlaptimeunit1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
                row = (int) model.getValue("row1");
                if (model.getValue("overlaptimeunit",
                        row) != null && (row==-1 || model.getValue("overlaptimeunit",
                                row).equals(changedata.getNewValue())))
                    continue;
                
				model.setValue("overlaptimeunit", changedata.getNewValue(), row);	
				
			}				    			
			break;	
		case "overlapqty1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
                row = (int) model.getValue("row1");
                if (model.getValue("overlapqty",
                        row) != null && (row==-1 || model.getValue("overlapqty",
                                row).equals(changedata.getNewValue())))
                    continue;
                
				model.setValue("overlapqty", changedata.getNewValue(), row);	
				
			}				    			
			break;	
		case "overlapunit1":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
                row = (int) model.getValue("row1");
                if (model.getValue("overlapunit",
                        row) != null && (row==-1 || model.getValue("overlapunit",
                                row).equals(changedata.getNewValue())))
                    continue;
                
				model.setValue("overlapunit", changedata.getNewValue(), row);	
				
			}				    			
			break;								
		
		case "productionorg3":
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				// row3 of the changed processentry1 row points at its source operation, and a -1
				// ends the loop. A new production organization clears workcenter3 and
				// productionworkshop3 on the same grid row, which re-enters this method and clears
				// the source work centre and workshop too. Clearing the organization also clears
				// purchaseorg5.
				row = (int) model.getValue("row3",changedata.getRowIndex());
				if(row == -1)break;
				model.setValue("productionorg", changedata.getNewValue(), row);	
				if(changedata.getNewValue() == null){
					model.setValue("purchaseorg5",null);
				}
				
				model.setValue("workcenter3", null, changedata.getRowIndex());	
				model.setValue("productionworkshop3", null, changedata.getRowIndex());	
			}	
			break;
		case "workcenter3":
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				// Writing a work centre makes its source operation current and selected in the
				// processentry grid and empties actentryentity before anything is rebuilt. So even
				// clearing the work centre leaves no activity rows.
				row = (int) model.getValue("row3",changedata.getRowIndex());
				if(row == -1)break;
				model.setValue("workcenter", changedata.getNewValue(), row);	
				model.setEntryCurrentRowIndex("processentry", row);	
				EntryGrid entryGrid = view.getControl("processentry");
	            entryGrid.selectRows(row);
	            model.deleteEntryData("actentryentity");
	            if(changedata.getNewValue() != null){
	            	// The chosen work centre supplies the strategy and workshop for the grid row;
	            	// each value re-enters this method to reach processentry. Its resources and
	            	// activities are then read from mpdm_workcentre by primary key.
	            	DynamicObject obj = (DynamicObject) changedata.getNewValue();
	            	model.setValue("oprctrlstrategy3", obj.get("processstrategy"), changedata.getRowIndex());
	            	
	            	model.setValue("productionworkshop3", obj.get("workshop"), changedata.getRowIndex());
	                // 根据工作中心的工艺资源与工艺活动，生成工艺活动明细
	            	QFilter qf []= {new QFilter("id", "=",  obj.getPkValue())};
	            	
	            	DynamicObjectCollection reEntrys = 
	                        QueryServiceHelper.query("mpdm_workcentre","id,entryresouce.resource resource",qf);
	            	
	            	DynamicObjectCollection acEntrys = 
	                        QueryServiceHelper.query("mpdm_workcentre",
	                        		"id,processactivetable.processnumber processnumber,processactivetable.processnumber.processstage processstage,processactivetable.processqty processqty,processactivetable.activeformula activeformula,processactivetable.reportformula reportformula",qf);
	            	
	                // Activity rows are generated from the work centre, skipping activities with
	                // processnumber 0. Each remaining activity gives one row when the work centre
	                // has no resources, or one row per resource otherwise. For example, two
	                // activities and three resources give six rows, each with stage, activity,
	                // base quantity, both formulas and its resource.
	                if(acEntrys.size() != 0){
	                	for (int x = 0; x < acEntrys.size(); x++) {
		                	
		                	DynamicObject acEntry = acEntrys.get(x);
		                	if(acEntry.getLong("processnumber")!=0){
		                		
		                		if(reEntrys.size() == 0){
		                			int rowNumber = model.createNewEntryRow("actentryentity");
				                	model.setValue("processstage",acEntry.get("processstage"),rowNumber);
				                	model.setValue("activity",acEntry.getLong("processnumber"),rowNumber);
				                	model.setValue("baseqty",acEntry.getBigDecimal("processqty"),rowNumber);
				                	model.setValue("standardformula",acEntry.getLong("activeformula"),rowNumber);
				                	model.setValue("standardformula1",acEntry.getLong("reportformula"),rowNumber);
		                		}else{
		                			for (int y = 0; y < reEntrys.size(); y++) {
					                	DynamicObject reEntry = reEntrys.get(y);
					                	int rowNumber = model.createNewEntryRow("actentryentity");
				                		model.setValue("processstage",acEntry.get("processstage"),rowNumber);
				                		model.setValue("activity",acEntry.getLong("processnumber"),rowNumber);
				                		model.setValue("baseqty",acEntry.getBigDecimal("processqty"),rowNumber);
				                		model.setValue("standardformula",acEntry.getLong("activeformula"),rowNumber);	                		
				                		model.setValue("standardformula1",acEntry.getLong("reportformula"),rowNumber);	
				                		model.setValue("actresource", reEntry.getLong("resource"),rowNumber);
				                	}
		                		}
			                	
			                 }	                	
		                }
	                }
	                
	            }
				
			}
			break;
		case "productionworkshop3":
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row3",changedata.getRowIndex());
				if(row == -1)break;
				model.setValue("productionworkshop", changedata.getNewValue(), row);	
				
			}	
			break;
		case "operationdesc3":
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row3",changedata.getRowIndex());
				if(row == -1)break;
				model.setValue("operationdesc", changedata.getNewValue(), row);	
				
			}	
			break;		
		case "operation3":
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row3",changedata.getRowIndex());
				if(row == -1)break;
				// Besides writing operation back, a chosen operation fills operationdesc3 with its
				// name, which writes operationdesc back through the case above; clearing operation
				// keeps the old description.
				model.setValue("operation", changedata.getNewValue(), row);	
				if(changedata.getNewValue() != null){
					DynamicObject obj = (DynamicObject) changedata.getNewValue();
	            	model.setValue("operationdesc3", obj.getString("name"), changedata.getRowIndex());
	            }
				
			}	
			break;
		case "oprctrlstrategy3":
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row3",changedata.getRowIndex());
				if(row == -1)break;
				// The strategy's promode becomes machiningtype3, or an empty string when the
				// strategy is cleared. The machiningtype3 case then copies it to processentry,
				// where showData reads machiningtype to decide whether the purchase fields are
				// shown.
				model.setValue("oprctrlstrategy", changedata.getNewValue(), row);	
				//根据工序控制策略的加工模式带出加工类型
				DynamicObject obj = (DynamicObject) changedata.getNewValue();
				if(obj != null){
					String promode = obj.getString("promode");
					model.setValue("machiningtype3", promode, changedata.getRowIndex());
	            }else{
	            	model.setValue("machiningtype3", "", changedata.getRowIndex());
	            }
			}	
			break;
        case "remark1":
            for (int i = 0; i < changeArr.length; i++) {
                ChangeData changedata = changeArr[i];
                row = (int) model.getValue("row3",changedata.getRowIndex());
                if(row == -1)break;
                model.setValue("remark", changedata.getNewValue(), row);    
                
            }   
            break;
		case "purchaseorg5":
	    	
			// Fields ending in 5 are single values on the outsourcing page; they are written back
			// only when row1 names an operation.
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				if(row !=-1)
					model.setValue("purchaseorg", changedata.getNewValue(), row);	
				
			}				    			
			break;	
		case "purchasegroup5":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				// A new purchase group clears purchaseperson5, whose own case then clears
				// purchaseperson on the operation. This keeps the buyer within the group, as
				// beforeF7Select only offers the group's operators.
				if(row !=-1){
					model.setValue("purchasegroup", changedata.getNewValue(), row);	
					//采购组变化时清空采购员
					 model.setValue("purchaseperson5", null);
				}
				
			}				     			
			break;	
			
		case "entrymaterial5":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				if(row !=-1)
					model.setValue("entrymaterial", changedata.getNewValue(), row);	
			}				     			
			break;	
		case "purchaseperson5":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				if(row !=-1)
					model.setValue("purchaseperson", changedata.getNewValue(), row);	
				
			}				     			
			break;	
		case "purchaser5":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				if(row !=-1)
					model.setValue("purchaser", changedata.getNewValue(), row);	
				
			}				     			
			break;	
		case "supplier5":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				if(row !=-1)
					model.setValue("supplier", changedata.getNewValue(), row);	
				// A chosen supplier supplies taxrate5, or null when it has none; that write
				// re-enters this method and recalculates price5, and price5 then writes price
				// back.
				if(changedata.getNewValue() != null){
					DynamicObject obj = (DynamicObject) changedata.getNewValue();
					model.setValue("taxrate5", obj.get("taxrate")==null?null:obj.getDynamicObject("taxrate"), row);
				}
			}				     			
			break;
		case "settlementunit5":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				if(row !=-1)
					model.setValue("settlementunit", changedata.getNewValue(), row);	
			}				     			
			break;
		case "settlementcoefficient5":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				if(row !=-1)
					model.setValue("settlementcoefficient", changedata.getNewValue(), row);	
				
			}				     			
			break;
		case "currencyfield5":	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				if(row !=-1)
					model.setValue("currencyfield", changedata.getNewValue(), row);	
				// price5 is recomputed only when the currency, the tax rate and the tax-included
				// price are all present and both the rate and the price are above zero.
				if(changedata.getNewValue() != null){
					if(model.getValue("taxrate5")!=null){
						BigDecimal taxRate = ((DynamicObject) model.getValue("taxrate5")).getBigDecimal("taxrate");
						BigDecimal taxPrice = (BigDecimal) model.getValue("taxprice5");
						if(BigDecimal.ZERO.compareTo(taxRate)<0 && BigDecimal.ZERO.compareTo(taxPrice)<0){
							if(isNull(this.getModel().getValue("currencyfield5"))){
								// price5 is taxprice / (1 + taxrate / 100), with the rate divided
								// to 12 significant digits. The result has scale 2 when no
								// currency is set, or the currency's priceprecision when one is
								// set, rounded ROUND_HALF_DOWN. For example,
								// 113 at rate 13 gives 100.00, and 100 at rate 13 gives 88.50.
								model.setValue("price5", taxPrice.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100),new MathContext(12))),2,BigDecimal.ROUND_HALF_DOWN));
							}else{
								DynamicObject obj = (DynamicObject)this.getModel().getValue("currencyfield5");
								model.setValue("price5", taxPrice.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100),new MathContext(12))),obj.getInt("priceprecision"),BigDecimal.ROUND_HALF_DOWN));
							}
						}
					}
				}
			}				     			
			break;	
		case "taxrate5":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				if(row !=-1)
					model.setValue("taxrate", changedata.getNewValue(), row);	
				// A new tax rate recomputes price5 with the same division used for a currency
				// change; for example, taxprice 226 at rate 13 with no currency gives 200.00. A
				// zero or negative rate or price leaves price5 unchanged, and so does clearing the
				// rate.
				if(changedata.getNewValue() != null){
					BigDecimal taxRate = BigDecimal.ZERO,taxPrice = BigDecimal.ZERO;
					taxRate=((DynamicObject) changedata.getNewValue()).getBigDecimal("taxrate");
					taxPrice=(BigDecimal) model.getValue("taxprice5");
					if(BigDecimal.ZERO.compareTo(taxRate)<0 && BigDecimal.ZERO.compareTo(taxPrice)<0){
						if(isNull(this.getModel().getValue("currencyfield5"))){
							model.setValue("price5", taxPrice.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100),new MathContext(12))),2,BigDecimal.ROUND_HALF_DOWN));
						}else{
							DynamicObject obj = (DynamicObject)this.getModel().getValue("currencyfield5");
							model.setValue("price5", taxPrice.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100),new MathContext(12))),obj.getInt("priceprecision"),BigDecimal.ROUND_HALF_DOWN));
						}
						
					}
				}
			}				     			
			break;	
		case "taxprice5":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				if(row !=-1)
					model.setValue("taxprice", changedata.getNewValue(), row);	
				// The price is recomputed only when the new tax-included price is above zero and
				// taxrate5 is set; the inner check then tests the signs of both values. With a
				// currency whose priceprecision is 4, a price of 100 at rate 13 gives 88.4956.
				if(BigDecimal.ZERO.compareTo((BigDecimal) changedata.getNewValue())<0 && !isNull(model.getValue("taxrate5"))){
					BigDecimal taxRate = ((DynamicObject) model.getValue("taxrate5")).getBigDecimal("taxrate");
					BigDecimal taxPrice = (BigDecimal) changedata.getNewValue();
					if(BigDecimal.ZERO.compareTo(taxRate)<0 && BigDecimal.ZERO.compareTo(taxPrice)<0){
						if(isNull(this.getModel().getValue("currencyfield5"))){
							model.setValue("price5", taxPrice.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100),new MathContext(12))),2,BigDecimal.ROUND_HALF_DOWN));
						}else{
							DynamicObject obj = (DynamicObject)this.getModel().getValue("currencyfield5");
							model.setValue("price5", taxPrice.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100),new MathContext(12))),obj.getInt("priceprecision"),BigDecimal.ROUND_HALF_DOWN));
						}
					}
				}
			}				     			
			break;	
		case "price5":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row1");
				if(row !=-1 )
					model.setValue("price", changedata.getNewValue(), row);	
				
			}				     			
			break;	
		case "machiningtype3":
	    	
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				row = (int) model.getValue("row3",changedata.getRowIndex());
                if (row == -1)
					break;
                model.setValue("machiningtype", changedata.getNewValue(), row);
			}				     			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Only clicks on the sequence grid are handled. With a row selected, processentry1 is
		// rebuilt for that sequence. If its first row already belongs to that sequence (parent3
		// equals the sequence number), the method returns before refreshing the pages. With no
		// selection, processentry1 is emptied, and the four operation pages then show
		// processentry1 row 0, or are cleared with -1 when processentry1 is empty.
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
        IDataModel model = this.getModel();
        if(StringUtils.equals("entryentity",entryGrid.getKey())){
        	if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0) 
        	{
	        	int count= model.getEntryRowCount("processentry1");
	        	if(count >0){	
	        	  //当前序列的工序已显示则不刷新
	        	  if(model.getValue("processseq",
	                  entryGrid.getSelectRows()[0]).equals(model.getValue("parent3",0))){
	                return;
	              }
	              
	        		showData(model,entryGrid.getSelectRows()[0]);
	        	}else
	        		showData(model,entryGrid.getSelectRows()[0]);
	        	
        	}else
        		model.deleteEntryData("processentry1");
        	
        	int count= model.getEntryRowCount("processentry1");
        	if(count >0)
        	{ 
        		showData(0,"detailpage");
        		showData(0,"schepage");
        		showData(0,"activitypage");
        		showData(0,"outsourcingpage");
        	}else
        	{
        		showData(-1,"detailpage");
        		showData(-1,"schepage");
        		showData(-1,"activitypage");
        		showData(-1,"outsourcingpage");
        	}

       
        }
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Narrows or blocks basedata pickers before they open. Activities and both formulas are
		// filtered to the processstage of the same actentryentity row. A purchaser needs a
		// purchase group first, and a purchase organization needs productionorg5 first. version
		// lists only records whose dates enclose the current time, and routeversion uses
		// filterRouteVersion. The strategy and the organization, work centre, workshop and
		// operation columns allow single selection.
		int rowIndex=e.getRow();
		
		BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        String key = basedataEdit.getKey();

        if("activity".equals(key) || "standardformula".equals(key) || "standardformula1".equals(key)){
        	String stage=this.getModel().getValue("processstage",rowIndex).toString();
        	ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        	QFilter filter= new QFilter("processstage","=",stage);
        	formShowParameter.getListFilterParameter().getQFilters().add(filter);
        }else if("purchasegroup5".equals(key)){
        	
        }else if("purchaseperson5".equals(key)){
			if(isNull(this.getModel().getValue("purchasegroup5"))){
				  getView().showTipNotification(ResManager.loadKDString("请先填写采购组。", "ProcessRouteEdit_34", "bd-mpdm-formplugin"));
	               e.setCancel(true);
	               return;
			}
			//获取采购组
			DynamicObject obj = (DynamicObject) this.getModel().getValue("purchasegroup5");
			//获取分录下的采购员
			HashSet<Long> set = new HashSet<>();
			// Operator ids are collected from the group's own entryentity rows, skipping entries
			// without an operator, and the in filter then limits the list to those ids.
			for(int i=0;i<obj.getDynamicObjectCollection("entryentity").size();i++){
				DynamicObject entryObj = obj.getDynamicObjectCollection("entryentity").get(i);
				if(entryObj.getDynamicObject("operator") != null)
					set.add(entryObj.getDynamicObject("operator").getLong("id"));
			}
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter filter= new QFilter("id","in",set);
        	formShowParameter.getListFilterParameter().getQFilters().add(filter);
        }else if("oprctrlstrategy3".equals(key)){
        	ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			formShowParameter.setMultiSelect(false);
        }else if("purchaseorg5".equals(key)){
        	if(isNull(this.getModel().getValue("productionorg5"))){
        		 getView().showTipNotification(ResManager.loadKDString("请先填写当前工序的生产组织。", "ProcessRouteEdit_35", "bd-mpdm-formplugin"));
	               e.setCancel(true);
	               return;
        	}
        }else if("supplier5".equals(key)){
        }else if("entrymaterial5".equals(key)){
        }else if("version".equals(key)){
        	ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        	// new Date() is taken separately for each bound, so both compare against the moment
        	// the picker opens.
        	QFilter filter1= new QFilter("effectivedate","<=", new Date());
        	filter1.and(new QFilter("expirationdate",">=", new Date()));
        	formShowParameter.getListFilterParameter().getQFilters().add(filter1);
        }else if("routeversion".equals(key)){
            //工艺路线版本号处理
            this.filterRouteVersion(e);
        }else if ("productionorg3".equals(key)||"workcenter3".equals(key)||"productionworkshop3".equals(key)||"operation3".equals(key)){
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.setMultiSelect(false);
        }
	}
	
    public void filterRouteVersion(BeforeF7SelectEvent e) {
        // Lists only enabled route versions of type B that match the route's target: the material
        // for route type A, the material group for type B, and material and material group both 0
        // for any other type. A missing material or group is replaced by -1 in the filter. The
        // filter is added to those already present in the list parameter.
        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        basedataEdit.getKey();
        String processtype = (String) this.getModel().getValue("processtype");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        DynamicObject materialGroup = (DynamicObject) this.getModel().getValue("materialgroup");
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        Long materialId = -1L;
        if (material != null) {
            materialId = (Long) material.getPkValue();
        }
        Long materialGroupId = -1L;
        if (materialGroup != null) {
            materialGroupId = (Long) materialGroup.getPkValue();
        }
        
        QFilter filter1= new QFilter("enable","=","1");
        filter1.and(new QFilter("type","=","B"));
        if("A".equals(processtype)) {
            filter1.and(new QFilter("material","=",materialId));
        }else if("B".equals(processtype)) {
            filter1.and(new QFilter("materialgroup","=", materialGroupId));
        }else {
            filter1.and(new QFilter("material","=",0L));
            filter1.and(new QFilter("materialgroup","=", 0L));
        }      
        formShowParameter.getListFilterParameter().getQFilters().add(filter1);
    }
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Checks entry operations before they run and cancels them with a tip when their
		// precondition fails. The processentry add and insert operations need a selected
		// operation, donothing_addnew needs a selected sequence, and donothing_insert needs both a
		// sequence and a processentry1 row. afterDoOperation relies on these selections when it
		// does the matching work.
		FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        int row=0;
        String operationno="";
        int rowCount=0;
        	
            switch (operateKey) {

	            case "insertentry_sub":
		                EntryGrid entryGrid = (EntryGrid) view.getControl("processentry");
		                if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length != 0) {
		                	break;
		                }
		                view.showTipNotification(ResManager.loadKDString("请先选中一行工序分录。", "ProcessRouteEdit_14", "bd-mpdm-formplugin"));
		                args.setCancel(true);
		                return;
	            case "newentry_sub":{
	                    entryGrid = view.getControl("processentry");
                        if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length != 0) {
                            break;
                        }
                        view.showTipNotification(ResManager.loadKDString("请先选中一行工序分录。", "ProcessRouteEdit_14", "bd-mpdm-formplugin"));
                        args.setCancel(true);
                        return;
                    }
		        case "donothing_addnew":{
                    entryGrid = view.getControl("entryentity");
                    if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length != 0) {
                        break;
                    }
                    view.showTipNotification(ResManager.loadKDString("请先选中一行工序序列分录。", "ProcessRouteEdit_12", "bd-mpdm-formplugin"));
                    args.setCancel(true);
                    return;
                }
	            case "donothing_insert":
                        entryGrid = view.getControl("entryentity");
                        if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length==0) {
                            view.showTipNotification(ResManager.loadKDString("请先选中一行工序序列分录。", "ProcessRouteEdit_12", "bd-mpdm-formplugin"));
                            args.setCancel(true);
                            return;
                        } 
                        entryGrid = (EntryGrid) view.getControl("processentry1");
                        if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length != 0) {
                            break;
                        }
                        view.showTipNotification(ResManager.loadKDString("请先选中一行工序分录。", "ProcessRouteEdit_14", "bd-mpdm-formplugin"));
                        args.setCancel(true);
                        return;
                    
	            case "donothing_delete":
                        // An operation cannot be deleted while a sequence row uses it. Each row
                        // whose reference equals the operation's sequence (parent3) and whose
                        // input or output equals its number adds a message naming that row,
                        // counted from 1, with input checked before output. Any message cancels
                        // the delete.
                        entryGrid = (EntryGrid) view.getControl("processentry1");
                        if (entryGrid.getSelectRows()==null || entryGrid.getSelectRows().length==0) {
                            view.showTipNotification(ResManager.loadKDString("请选中要删除的分录。", "ProcessRouteEdit_36", "bd-mpdm-formplugin"));
                            args.setCancel(true);
                            return;
                        } 
                        operationno = model.getValue("operationno3",
                                entryGrid.getSelectRows()[0]).toString();
                        String parentno=model.getValue("parent3",
                                   entryGrid.getSelectRows()[0]).toString();
                        rowCount=0;
                        StringBuilder error = new StringBuilder();
                        rowCount = model.getEntryRowCount("entryentity");
                        for (int i = 0; i < rowCount; i++) {
                        	if(operationno.equals(model.getValue("input",i).toString())&& parentno.equals(model.getValue("reference",i).toString()))
                        		error.append(String.format(ResManager.loadKDString(
                                        "该工序已经被工序序列分录中第%1$s行转入工序引用。",
                                        "ProcessRouteEdit_49", "bd-mpdm-formplugin"),i+1));
                        	else if(operationno.equals(model.getValue("output",i).toString())&& parentno.equals(model.getValue("reference",i).toString()))
                        		error.append(String.format(ResManager.loadKDString(
                                        "该工序已经被工序序列分录中第%1$s行转出工序引用。",
                                        "ProcessRouteEdit_50", "bd-mpdm-formplugin"),i+1));
                    	}
                        if(error.length()!=0){
                            view.showTipNotification(error.toString());
                            args.setCancel(true);
                            return;
                        }
                        break;
	                case "deleteentry_seq":
	                	// A sequence that still owns operations cannot be deleted; an operation is
	                	// owned when its parent equals the sequence number, and the first match
	                	// cancels the delete. With no selected sequence the operation goes ahead
	                	// without this check.
	                	entryGrid = (EntryGrid) view.getControl("entryentity");
	                    if (entryGrid.getSelectRows()!=null && entryGrid.getSelectRows().length>0){ 
	                        operationno = model.getValue("processseq",
	                                entryGrid.getSelectRows()[0]).toString();
	                        error = new StringBuilder();
	                        rowCount = model.getEntryRowCount("processentry");
	                        
	                        
	                        for (int i = 0; i < rowCount; i++) {
	                            if(model.getValue("parent",i)!=null && operationno.equals(model.getValue("parent",i).toString())){
	                                error.append(ResManager.loadKDString(
	                                		"该工序序列下存在工序,不允许删除。",
	                                        "ProcessRouteEdit_39", "bd-mpdm-formplugin"));
	                                break;
	                            }
	                        }
	                   
	                        if (error.length() != 0) {
	                            view.showTipNotification(error.toString());
	                            args.setCancel(true);
	                            return;
	                        }   
	                    }
	                    break;
	                case "previousentry":
	                	// row4 holds the processentry1 index shown on the pages. Previous is
	                	// refused at index 0, and next at the last index (row4 + 1 equal to the
	                	// row count). A row4 of -1 passes both checks, and afterDoOperation then
	                	// moves to row 0.
	                	row = (int) model.getValue("row4");
	                	if(row==0){
	                		view.showTipNotification(ResManager.loadKDString(
	                				"当前数据已经是第一行。",
                                    "ProcessRouteEdit_47", "bd-mpdm-formplugin"));
	                		args.setCancel(true);
	                        return;
	                	}
	                	break;
	                case "nextentry":
	                	row = (int) model.getValue("row4");
	                	rowCount = model.getEntryRowCount("processentry1");
	                	if(row+1 == rowCount){
	                		view.showTipNotification(ResManager.loadKDString(
	                				"当前数据已经是最后一行。",
                                    "ProcessRouteEdit_48", "bd-mpdm-formplugin"));
	                		args.setCancel(true);
	                        return;
	                	}
	                	break;
	                case "submit":
	                	
	                     // A record whose primary key is still 0 is first run through the save
	                     // operation by OperationServiceHelper, with no options, before submit
	                     // continues; the key must be a Long for the cast.
	                     if(0L == (Long) this.getModel().getDataEntity().getPkValue()){
	                            
	                            OperationServiceHelper.executeOperate("save", getModel().getDataEntityType().getName(),
	                            		new DynamicObject[] { getModel().getDataEntity() }, null);
	                      }
	                       
	                     break;
	                      
                    // Before saving or auditing, operations without a production organization get
                    // the create organization; see setProductOrg.
                    case "save" :
                        this.setProductOrg();
                        break;
                    case "audit" :
                        
                        this.setProductOrg();
                        break;
					default:
						break;
            }
		
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
    
        // Completes the entry operations checked in beforeDoOperation and refreshes the pages
        // after save, submit and audit. donothing_addnew appends a processentry row, which
        // afterAddRow links to the selected sequence and numbers. donothing_insert inserts one at
        // the source index (row3) of the selected processentry1 row. donothing_delete removes that
        // source row, except on the pdm_ecoroute form.
        IDataModel model = this.getModel();
        String operateKey = e.getOperateKey();
        int row=0;
        int rowCount=0;
        switch (operateKey) {
            case "donothing_addnew":
            	model.createNewEntryRow("processentry");
            	break;
        	case "donothing_insert":
        		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("processentry1");
        		model.insertEntryRow("processentry", (int)model.getValue("row3", entryGrid.getSelectRows()[0]));
	            break;
	        case "donothing_delete":
	            if(!isEcoRoute()) {
	                entryGrid = (EntryGrid) this.getView().getControl("processentry1");
                    model.deleteEntryRow("processentry", (int)model.getValue("row3", entryGrid.getSelectRows()[0]));
                }	

	            break;
	        // After a sequence row is added, processentry1 is emptied; afterAddRow for entryentity
	        // clears it as well.
	        case "insertentry_seq":
	                model.deleteEntryData("processentry1");              

	            break;
	        case "newentry_seq":

                model.deleteEntryData("processentry1"); 

	            break;
	        case "previousentry":
	            // Moves the pages one operation back (row4 - 1), so a row4 of 2 shows row 1. When
	            // nothing was shown (row4 of -1) and processentry1 has rows, it shows row 0
	            // instead.
	            row = (int) model.getValue("row4");
	            
	            rowCount = model.getEntryRowCount("processentry1");
	            if(row==-1 && rowCount>0)
	            {
	                showData(0,"detailpage");
	                showData(0,"schepage");
	                showData(0,"activitypage");
	                showData(0,"outsourcingpage");
	            }else{
	                showData(row-1,"detailpage");
	                showData(row-1,"schepage");
	                showData(row-1,"activitypage");
	                showData(row-1,"outsourcingpage");
	            }
	            
	            break;
	        case "nextentry":
	        	 // Same as previousentry but forward with row4 + 1; beforeDoOperation has already
	        	 // refused a move past the last row.
	        	 row = (int) model.getValue("row4");
	             rowCount = model.getEntryRowCount("processentry1");
	             if(row==-1 && rowCount>0)
	             {
	                 showData(0,"detailpage");
	                 showData(0,"schepage");
	                 showData(0,"activitypage");
	                 showData(0,"outsourcingpage");
	             }else{
	                 showData(row+1,"detailpage");
	                 showData(row+1,"schepage");
	                 showData(row+1,"activitypage");
	                 showData(row+1,"outsourcingpage");
	             }
	             
	            break;
	        case "save" :
	            // After save and submit, processentry1 is rebuilt for the selected sequence,
	            // missing production organizations are filled, and the version fields and the
	            // field panel are redrawn from the model.
	            this.selectRow();
	            // 工序生产组织为空时默认取创建组织
	            this.setProductOrg();
                
                // 刷新版本号字段
                this.getView().updateView("version");
                this.getView().updateView("routeversion");
                this.getView().updateView("fieldsetpanelap");
                
                break;
            case "submit" :
            	 
                this.selectRow();
                // 工序生产组织为空时默认取创建组织
                this.setProductOrg();
                
                // 刷新版本号字段
                this.getView().updateView("version");
                this.getView().updateView("routeversion");
                this.getView().updateView("fieldsetpanelap");
                
                break;
            case "audit" :
                this.selectRow();
                // 工序生产组织为空时默认取创建组织
                this.setProductOrg();
                
                this.getView().updateView("fieldsetpanelap");
                break;
			default:
				break;
	            
		}
		
	}
	
	/**
     * 工序分录的生产组织为空时，取单据的创建组织。
     * 
     */
    private void setProductOrg() {
        // Only rows with no organization are filled, in both the source entry and processentry1,
        // so both grids show the same create organization.
        int count = this.getModel().getEntryRowCount("processentry");

        for (int i = 0; i < count; i++) {

            if (this.getModel().getValue("productionorg", i) == null) {
                this.getModel().setValue("productionorg", this.getModel().getValue("createorg"), i);
            }

        }
        count = this.getModel().getEntryRowCount("processentry1");
        for (int i = 0; i < count; i++) {

            if (this.getModel().getValue("productionorg3", i) == null) {
                this.getModel().setValue("productionorg3",
                        this.getModel().getValue("createorg"), i);
            }

        }
    }
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Each entry has its own follow-up after a row is added: sequence rows are renumbered,
		// operation rows get defaults and numbers, and rows added to processentry1 create their
		// source operations.
		String entityName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
        IFormView view = this.getView();
        
		if("entryentity".equals(entityName))
		{	
			
		     //将数据存储在缓存中
             this.putDatatoPageCache();
	         int rowCount = model.getEntryRowCount("entryentity");
	         RowDataEntity t = e.getRowDataEntities()[0];
	         // The cache is refreshed before renumbering, so the processseq changes made here find
	         // references by their old numbers. A row appended at the end of a grid that already
	         // had rows alone gets type B and number rowCount; the fourth row gets 4. Any other
	         // add, such as an insert or the first row, renumbers every row 1 to n, with row 0 as
	         // type A and the rest as B.
	         if(rowCount-1==t.getRowIndex() && rowCount!=1)
	        {
	             model.setValue("processseqtype", "B", rowCount-1);
	             model.setValue("processseq", rowCount, rowCount-1);	        	 
	         }else
	         {
	        	 for (int i = 0; i < rowCount; i++) {
	        		 if(i==0)
	        			 model.setValue("processseqtype", "A", i);
	        		 else
	        			 model.setValue("processseqtype", "B", i);
	        		 model.setValue("processseq", i+1, i);	        		          		          
	        	}	        	 
	         }	 
           
	        //清空工序分录
	        model.deleteEntryData("processentry1");
	         
	        // Then any reference pointing at a type B sequence is blanked, keeping the rule that
	        // only non-B sequences are referenced.
	        for (int i = 0; i < rowCount; i++) {
	            if("B".equals(model.getValue("processseqtype",i)))
	            {
	                for (int j = 0; j < rowCount; j++) {
	                     if(model.getValue("processseq",i).equals(model.getValue("reference",j)))
	                         model.setValue("reference", "", j);                  
	                }
	            }       
	        }
	          
		}else if("processentry".equals(entityName)) {


			// Rows created by the processentry1 branch below arrive with isbatchAdd set to 1 and
			// are left alone here, since that branch sets their parent, number and defaults
			// itself.
			if(this.getPageCache().get("isbatchAdd")!=null && "1".equals(this.getPageCache().get("isbatchAdd"))) {
                return;
            }
		    this.putDatatoPageCache();
		    
            int rowCount  = model.getEntryRowCount("processentry");
            EntryGrid entryGrid = view.getControl("entryentity");
            // A sequence row must be selected. The new operation takes the header unit for its
            // quantity, overlap and settlement units, the create organization, and the selected
            // sequence's number as parent. Then all operations of that sequence are renumbered 10,
            // 20, 30 in entry order, and processentry1 is rebuilt.
            int row = entryGrid.getSelectRows()[0];
            String parentno = model.getValue("processseq",row).toString();
            RowDataEntity t = e.getRowDataEntities()[0];
            model.setValue("headunit", model.getValue("unit"), t.getRowIndex());
            model.setValue("operationunit", model.getValue("unit"), t.getRowIndex());
            model.setValue("productionorg", model.getValue("createorg"), t.getRowIndex());
            model.setValue("overlapunit", model.getValue("unit"), t.getRowIndex());
            model.setValue("settlementunit", model.getValue("unit"), t.getRowIndex());
            model.setValue("parent", parentno, t.getRowIndex());
            row = 0;
            for (int i = 0; i < rowCount; i++){
            	if(parentno.equals(model.getValue("parent",i)))
            	{
            		model.setValue("operationno", (row+1)*10, i);	        		          		          
                    row = row + 1 ;                   
            	}
               
            }
            
            showData(model,entryGrid.getSelectRows()[0]);
        }else if("processentry1".equals(entityName)) {

            RowDataEntity t = e.getRowDataEntities()[0];
            
            // A row added directly to processentry1 without an operation number is backed by new
            // processentry rows. Every processentry1 row whose row3 is -1 gets a new source row
            // and is linked to it through row3. Both rows get the number (i+1)*10 from the grid
            // position, so the third grid row gets 30, plus the selected sequence as parent and
            // the header defaults. isbatchAdd brackets the creation so the processentry branch
            // skips these rows.
            if(getModel().getValue("operationno3",t.getRowIndex())==null || "".equals(getModel().getValue("operationno3",t.getRowIndex()).toString()))
            {
                int cellRow  = model.getEntryRowCount("processentry1");
                
                for (int i = 0; i < cellRow; i++) {
                    if((int)model.getValue("row3",i)==-1)
                    {
                    	EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
                        int row = entryGrid.getSelectRows()[0];
                        String parentno = model.getValue("processseq",row).toString();
                        
                        getPageCache().put("isbatchAdd","1");
                    	row = model.createNewEntryRow("processentry");
                    	model.setValue("row3", row, i);
                    	model.setValue("operationno3", (i+1)*10, i);
                    	model.setValue("parent3", parentno, i);
                    	model.setValue("parent", parentno, row);
                        model.setValue("operationno", (i+1)*10, row);
                        model.setValue("headunit", model.getValue("unit"), row);
                        model.setValue("operationunit", model.getValue("unit"), row);
                        model.setValue("productionorg", model.getValue("createorg"), row);
                        model.setValue("overlapunit", model.getValue("unit"), row);
                        model.setValue("settlementunit", model.getValue("unit"), row);
                        
                    }
                }  
     
                getPageCache().put("isbatchAdd","0");
            }
            
            // The cached lists are refreshed at the end of every processentry1 add.
            this.putDatatoPageCache();
        }
		
	}
	
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String entityName = e.getEntryProp().getName();
		IDataModel model = this.getModel();

        if ("entryentity".equals(entityName)) {
            
             this.putDatatoPageCache();
	         int rowCount = model.getEntryRowCount("entryentity");
	         int row=e.getRowIndexs()[0];
	         // The cache is refreshed first, so the processseq changes made here can find
	         // references by their old numbers. Deleting any row except the last renumbers all
	         // sequence rows 1 to n, with row 0 as type A and the rest as B. For example, deleting
	         // index 1 of four rows leaves rows numbered 1, 2, 3, while deleting index 3 (equal to
	         // the new count) keeps the numbers.
	         if(row!=rowCount && rowCount>0)
	         {
	        	 for (int i = 0; i < rowCount; i++) {
	        		 if(i==0)
	        			 model.setValue("processseqtype", "A", 0);
	        		 else
	        			 model.setValue("processseqtype", "B", i);
	        		 model.setValue("processseq", i+1, i);	        		          		          
	        	}	        	 
	         }        
	         
           
	         EntryGrid entryGrid = this.getView().getControl("entryentity");
	         // The filtered view then follows the current selection, with the same early return
	         // when it already shows the selected sequence, or is emptied when nothing is
	         // selected.
	         if(entryGrid.getSelectRows()!=null && entryGrid.getSelectRows().length>0)
	         {
		         int count= model.getEntryRowCount("processentry1");
		    	
		         if(count >0){	
		        	  //当前序列的工序已显示则不刷新
		        	  if(model.getValue("processseq",
		                  entryGrid.getSelectRows()[0]).equals(model.getValue("parent3",0))){
		                return;
		              }
		              
		          showData(model,entryGrid.getSelectRows()[0]);
		         }else
		        	showData(model,entryGrid.getSelectRows()[0]);
	         }else
	        	 model.deleteEntryData("processentry1");
	             
		}else if ("processentry".equals(entityName)) {

            // The cache is refreshed first, so the operationno changes made by the renumbering
            // update inputs and outputs that still hold the old numbers. For example, deleting 20
            // from 10, 20, 30 turns 30 into 20, and an input of 30 in that sequence follows it. A
            // sequence row must be selected.
            this.putDatatoPageCache();
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int row = entryGrid.getSelectRows()[0];
            String parentno = model.getValue("processseq",row).toString();
            int rowCount  = model.getEntryRowCount("processentry");
            row = 0;
            for (int i = 0; i < rowCount; i++){
                if(parentno.equals(model.getValue("parent",i)))
                {
                    model.setValue("operationno", (row+1)*10, i);                                    
                    row = row + 1 ;                   
                }
               
            }
            
            showData(model,entryGrid.getSelectRows()[0]);
            
            
        }
		
		
	}
   
   @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
     // Receives the row picked in a modal opened by beforeClick. The return data must be a map
     // with number and row, and the action id chooses whether number goes to reference, input or
     // output of that sequence row. Return data that is not a map is ignored.
     String actionId = evt.getActionId();
     Object mapObj = evt.getReturnData();
     //处理选择弹窗返回的数据
     if(mapObj instanceof Map){
         Map<String, Object> map = (Map<String, Object>)mapObj;
         if("queryProcessSeq".equals(actionId)){
        	 String number=map.get("number").toString();
        	 int row = (int)map.get("row");
             this.getModel().setValue("reference", number, row);
        }else if("queryInput".equals(actionId)) {
          String number=map.get("number").toString();
       	  int row = (int)map.get("row");
          this.getModel().setValue("input", number, row);
        }else if("queryOutput".equals(actionId)){
          String number=map.get("number").toString();
       	  int row = (int)map.get("row");
          this.getModel().setValue("output", number, row);
        }
        
     }
        
    }
	
	@Override
    public void beforeClick(BeforeClickEvent evt) {
        // Opens the selection modals for the three text fields of the sequence grid, passing the
        // selected row and a candidate list. The chosen value comes back through closedCallBack
        // under the matching action id. A sequence row must be selected.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        List<Map<String, Object>> maplist = new ArrayList<Map<String, Object>>();
        
        // 工艺序列分录中点击参照序列事件
        if ("reference".equals(fieldKey)) {
        	EntryGrid entryGrid = view.getControl("entryentity");
            int row = entryGrid.getSelectRows()[0];
            int rowCount = model.getEntryRowCount("entryentity");
            // Every sequence row must have a number and a name; otherwise a tip names the first
            // bad row, counted from 1, and nothing opens. Candidates exclude type B rows and the
            // row whose number equals the selected position plus one, which after the 1 to n
            // numbering is the selected row itself.
            for (int i = 0; i < rowCount; i++) {
            	if(model.getValue("processseq",i)==null ||StringUtils.isEmpty(model.getValue("processseq",i).toString())) {
            		view.showTipNotification(String.format(
                            ResManager.loadKDString("工序序列分录第%1$s行序列号不能为空。",
                                    "ProcessRouteEdit_51", "bd-mpdm-formplugin"),
                                    i + 1));
                    return;
            	}
            	if(model.getValue("processseqname",i)==null ||StringUtils.isEmpty(model.getValue("processseqname",i).toString())) {
            		view.showTipNotification(String.format(
                            ResManager.loadKDString("工序序列分录第%1$s行序列名称不能为空。",
                                    "ProcessRouteEdit_52", "bd-mpdm-formplugin"),
                                    i + 1));
                    return;
            	}
                if (row + 1 == Integer.parseInt((String) model.getValue("processseq",i))
                		||"B".equals(model.getValue("processseqtype",i).toString())) {
                 continue;
                }
                Map<String, Object> map0 = new HashMap<>();
                map0.put("processseq", model.getValue("processseq",i).toString());
                map0.put("processseqname", model.getValue("processseqname",i).toString());
                map0.put("processseqtype", model.getValue("processseqtype",i).toString());
                maplist.add(map0);
                
            }

            Map<String, Object> params = new HashMap<>();
            params.put("row", row);
            params.put("list", maplist);
            params.put("formId", "dataselect_opr");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "queryProcessSeq"));
            view.showForm(showParameter);
        }else if ("output".equals(fieldKey)) {
        	EntryGrid entryGrid = view.getControl("entryentity");
            int row = entryGrid.getSelectRows()[0];
            int rowCount = model.getEntryRowCount("processentry");
            // Outputs are chosen from the operations of the referenced sequence, so reference must
            // be filled first. Every operation of that sequence must have a number. Each candidate
            // carries the sequence, number, operation primary key (0 when unset), description and
            // work centre key (null when unset). With no matching operations, a tip names the
            // sequence and no modal opens.
            if(model.getValue("reference",row)==null ||  "".equals(model.getValue("reference",row).toString())) {
        		view.showTipNotification(ResManager.loadKDString("请先填写参照序列。", "ProcessRouteEdit_42", "bd-mpdm-formplugin"));
        		return;
        	}
            for (int i = 0; i < rowCount; i++) {
                if (model.getValue("reference",row).equals(model.getValue("parent",i))) {
                	if(model.getValue("operationno",i) == null || StringUtils.isEmpty(model.getValue("operationno",i).toString())) {
                		String tipNotification = String.format(ResManager.loadKDString("工序序列：%1$s下的工序号不能为空。", "ProcessRouteEdit_53", "bd-mpdm-formplugin"), model.getValue("reference",row));
                		view.showTipNotification(tipNotification);
                		return;
                	}
                    Map<String, Object> map0 = new HashMap<>();
                    DynamicObject operationObject = (DynamicObject) model.getValue("operation", i);
                    map0.put("processseq", model.getValue("reference",row));
                    map0.put("operationno", model.getValue("operationno",i).toString());
                    map0.put("operation", operationObject == null ? 0L :operationObject.getPkValue());
                    map0.put("operationdesc", model.getValue("operationdesc",i));

                    if(model.getValue("workcenter", i)!=null){
                    	DynamicObject workObject = (DynamicObject) model.getValue("workcenter", i);
                    	map0.put("workcenter", workObject.getPkValue());
                    }else{
                    	map0.put("workcenter", null);
                    }
                    maplist.add(map0);
                } 
            }
            if(maplist.isEmpty()) {
                view.showTipNotification(String.format(
						ResManager.loadKDString(
								"请录入序列[%1$s]的工序分录。",
								"ProcessRouteEdit_54", "bd-mpdm-formplugin"),
								model.getValue("reference",row)));
            	return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("row", row);
            params.put("list", maplist);
            params.put("formId", "dataselect_operation");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "queryOutput"));
            view.showForm(showParameter);
        } else if ("input".equals(fieldKey)) {
        	EntryGrid entryGrid = view.getControl("entryentity");
            int row = entryGrid.getSelectRows()[0];
            int rowCount = model.getEntryRowCount("processentry");
           // Same candidate list as for output, returned under queryInput so closedCallBack writes
           // the value to input.
           if(model.getValue("reference",row)==null || "".equals(model.getValue("reference",row).toString())) {
        		view.showTipNotification(ResManager.loadKDString("请先填写参照序列。", "ProcessRouteEdit_42", "bd-mpdm-formplugin"));
        		return;
        	}
            for (int i = 0; i < rowCount; i++) {
                if (model.getValue("reference",row).equals(model.getValue("parent",i))) {
                	if(model.getValue("operationno",i) == null || StringUtils.isEmpty(model.getValue("operationno",i).toString())) {
                		String tipNotification = String.format(ResManager.loadKDString("工序序列：%1$s下的工序号不能为空。", "ProcessRouteEdit_53", "bd-mpdm-formplugin"), model.getValue("reference",row));
                		view.showTipNotification(tipNotification);
                		return;
                	}
                    Map<String, Object> map0 = new HashMap<>();
                    DynamicObject operationObject = (DynamicObject) model.getValue("operation", i);
                    map0.put("processseq", model.getValue("reference",row));
                    map0.put("operationno", model.getValue("operationno",i).toString());
                    map0.put("operation", operationObject == null ? 0L : operationObject.getPkValue());
                    map0.put("operationdesc", model.getValue("operationdesc",i));

                    if(model.getValue("workcenter", i)!=null){
                    	DynamicObject workObject = (DynamicObject) model.getValue("workcenter", i);
                    	map0.put("workcenter", workObject.getPkValue());
                    }else{
                    	map0.put("workcenter", null);
                    }
                    
                    maplist.add(map0);
                }
            }
            if(maplist.isEmpty()) {
                view.showTipNotification(String.format(ResManager.loadKDString(
						"请录入序列[%1$s]的工序分录。",
						"ProcessRouteEdit_54", "bd-mpdm-formplugin"),model.getValue("reference",row)));
            	return;
            }
            
            Map<String, Object> params = new HashMap<>();
            params.put("row", row);
            params.put("list", maplist);
            params.put("formId", "dataselect_operation");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "queryInput"));
            view.showForm(showParameter);
        } 
    }
	
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) { 
    	// Records the active tab key in the page cache and fills the chosen operation page. Each
    	// of the four operation pages shows the selected processentry1 row, or selects and shows
    	// row 0 when none is selected. With an empty processentry1, a tip asks for operations and
    	// the page is cleared with -1. tabpageap4 instead makes sure a sequence is selected and
    	// processentry1 is built for it.
    	String tabKey = tabSelectEvent.getTabKey();
    	IFormView view = this.getView();
        EntryGrid entryGrid = view.getControl("processentry1");
    	//计算行数
    	int row =  this.getModel().getEntryRowCount("processentry1");
    	switch (tabKey) {
    		case "operationpage":
    		    getPageCache().put("activeTab", tabKey);
                break;
    		case "detailpage":
    		    getPageCache().put("activeTab", tabKey);
	    		if(row >0)
	    		{ 
	    			// Only detailpage also rejects a selected index of -1; the other pages take
	    			// any first selected index.
	    			if(entryGrid.getSelectRows().length > 0 && entryGrid.getSelectRows()[0] !=-1)
	    				showData(entryGrid.getSelectRows()[0],tabKey);
	    			else
	    			{
	    				this.getModel().setEntryCurrentRowIndex("processentry1", 0);
	    				entryGrid.selectRows(0);
	    				showData(0,tabKey);
	    			}
	    		}else
	    		{
	    			view.showTipNotification(ResManager.loadKDString("请先录入工序信息。", "ProcessRouteEdit_32", "bd-mpdm-formplugin"));
	    			showData(-1,tabKey);
	    		}
	    		
                break;
    		case "schepage":
    		    getPageCache().put("activeTab", tabKey);
	    		if(row>0)
	    		{ 
	    			if(entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0)
	    				showData(entryGrid.getSelectRows()[0],tabKey);
	    			else
	    			{
	    				this.getModel().setEntryCurrentRowIndex("processentry1", 0);
	    				entryGrid.selectRows(0);
	    				showData(0,tabKey);
	    			}
	    				
	    		}else
	    		{
	    			view.showTipNotification(ResManager.loadKDString("请先录入工序信息。", "ProcessRouteEdit_32", "bd-mpdm-formplugin"));
	    			showData(-1,tabKey);
	    		}
                break;
    		case "activitypage":
    		    getPageCache().put("activeTab", tabKey);
	    		if(row>0)
	    		{ 
	    			if(entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0)
	    				showData(entryGrid.getSelectRows()[0],tabKey);
	    			else
	    			{
	    				this.getModel().setEntryCurrentRowIndex("processentry1", 0);
	    				entryGrid.selectRows(0);
	    				showData(0,tabKey);
	    			}
	    				
	    		}else
	    		{
	    			view.showTipNotification(ResManager.loadKDString("请先录入工序信息。", "ProcessRouteEdit_32", "bd-mpdm-formplugin"));
	    			showData(-1,tabKey);
	    		}
                break;
    		case "outsourcingpage":
    		    getPageCache().put("activeTab", tabKey);
	    		if(row>0)
	    		{ 
	    			if(entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0)
	    				showData(entryGrid.getSelectRows()[0],tabKey);
	    			else
	    			{
	    				this.getModel().setEntryCurrentRowIndex("processentry1", 0);
	    				entryGrid.selectRows(0);
	    				showData(0,tabKey);
	    			}
	    				
	    		}else
	    		{
	    			view.showTipNotification(ResManager.loadKDString("请先录入工序信息。", "ProcessRouteEdit_32", "bd-mpdm-formplugin"));
	    			showData(-1,tabKey);
	    		}
                break;
            case "tabpageap4":
                // Work is done only when sequences exist and none is selected: the first becomes
                // current, and processentry1 is rebuilt unless it already shows that sequence.
                int count = this.getModel().getEntryRowCount("entryentity");
                if (count > 0) {
                    entryGrid = this.getView().getControl("entryentity");
                    if (entryGrid.getSelectRows().length == 0) {                
                        this.getModel().setEntryCurrentRowIndex("entryentity", 0);
                        entryGrid.selectRows(0);                
                        count = this.getModel().getEntryRowCount("processentry1");
                        if(count >0){   
                              //当前序列的工序已显示则不刷新
                              if(this.getModel().getValue("processseq",
                                      entryGrid.getSelectRows()[0]).equals(this.getModel().getValue("parent3",0))){
                                return;
                              }
                            this.showData(this.getModel(),entryGrid.getSelectRows()[0]);
                        }else
                            this.showData(this.getModel(),entryGrid.getSelectRows()[0]);
                    }
                }
                break;
			default:
				break;
    	}
    }
    
    private void showData(int rowIndex, String tabKey) {
    	// Copies one operation into the header fields of one page. rowIndex is a processentry1
    	// index, and its row3 gives the processentry index, which becomes the current, selected
    	// processentry row and is stored in row1, row2, row6 and row8. rowIndex itself goes to
    	// row4, row5, row7 and row9. A rowIndex of -1 resets the page fields, sets every pointer
    	// to -1 and disables the page's field panel.
    	IDataModel model = this.getModel();
    	EntryGrid entryGrid = this.getView().getControl("processentry");
    	IFormView view = this.getView();
    	// A flag of 1 makes propertyChanged ignore the writes below, so copying values onto the
    	// page does not write them back; it returns to 0 at the end of the method.
    	getPageCache().put("flag","1");
    	switch (tabKey) {
	    	case "detailpage":
	    		if(rowIndex > -1){
		    		model.setEntryCurrentRowIndex("processentry", (int)model.getValue("row3",rowIndex));
		            entryGrid.selectRows((int)model.getValue("row3",rowIndex));
		          
		            model.setValue("operationno1",
		            		model.getValue("operationno",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("parent1",
		            		model.getValue("parent",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("operationdesc1",
		            		model.getValue("operationdesc",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("productionorg1",
		            		model.getValue("productionorg",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("workcenter1",
		            		model.getValue("workcenter",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("productionworkshop1",
		            		model.getValue("productionworkshop",
		                    (int)model.getValue("row3",rowIndex)));
		           
		            model.setValue("operation1",
		            		model.getValue("operation",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("oprctrlstrategy1",
		            		model.getValue("oprctrlstrategy",
		                    (int)model.getValue("row3",rowIndex)));
		            
		            
		            model.setValue("row1",model.getValue("row3",rowIndex));
		            model.setValue("row2",model.getValue("row3",rowIndex));
		            model.setValue("row4",rowIndex);
		            model.setValue("row5",rowIndex);
		            model.setValue("row6",model.getValue("row3",rowIndex));
		            model.setValue("row7",rowIndex);
		            model.setValue("row8",model.getValue("row3",rowIndex));
		            model.setValue("row9",rowIndex);
		            
		            
		            
		            model.setValue("upperratio1",
		            		model.getValue("upperratio",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("floorratio1",
		            		model.getValue("floorratio",
		                    (int)model.getValue("row3",rowIndex)));
		            
		            model.setValue("headqty1",
		            		model.getValue("headqty",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("headunit1",
		            		model.getValue("headunit",
		                    (int)model.getValue("row3",rowIndex)));
		            
		            model.setValue("operationqty1",
		            		model.getValue("operationqty",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("operationunit1",
		            		model.getValue("operationunit",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("basebatchqty1",
		            		model.getValue("basebatchqty",
		                    (int)model.getValue("row3",rowIndex)));
		            // With an operation shown, the quantities and units are required; they become
		            // optional again when the page is cleared.
		            TextEdit textText = (TextEdit) this.getView().getControl("headqty1");
	                textText.setMustInput(true);
	                textText = (TextEdit) this.getView().getControl("operationqty1");
	                textText.setMustInput(true);
	                textText = (TextEdit) this.getView().getControl("basebatchqty1");
	                textText.setMustInput(true);
	                BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("headunit1");
                    basedataEdit.setMustInput(true);
                    basedataEdit = (BasedataEdit) this.getView().getControl("operationunit1");
                    basedataEdit.setMustInput(true);
			            		
		            view.setEnable(Boolean.TRUE, new String[] {"fieldsetpanelap3"});
	    		}else
	    		{
	    			model.setValue("operationno1", "");
			        model.setValue("parent1",null);
		            model.setValue("productionorg1", null);
		            model.setValue("workcenter1", null);
		            model.setValue("productionworkshop1", null);
		            model.setValue("operation1", null);
		            model.setValue("operationdesc1", null);
		            model.setValue("oprctrlstrategy1", null);
		            model.setValue("row1",-1);
		            model.setValue("row2",-1);
		            model.setValue("row4",-1);
		            model.setValue("row5",-1);
		            model.setValue("row6",-1);
		            model.setValue("row7",-1);
		            model.setValue("row8",-1);
		            model.setValue("row9",-1);
		            
		            // Clearing resets both ratios to 100 and the base batch quantity to 1 rather
		            // than to null.
		            model.setValue("upperratio1",100);
		            model.setValue("floorratio1",100);
		            model.setValue("headunit1",null);
		            model.setValue("headqty1",null);
		            
		            model.setValue("operationunit1",null);
		            model.setValue("operationqty1",null);
		            model.setValue("basebatchqty1",1);
		            TextEdit textText = (TextEdit) this.getView().getControl("headqty1");
                    textText.setMustInput(false);
                    textText = (TextEdit) this.getView().getControl("operationqty1");
                    textText.setMustInput(false);
                    textText = (TextEdit) this.getView().getControl("basebatchqty1");
                    textText.setMustInput(false);
                    BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("headunit1");
                    basedataEdit.setMustInput(false);
                    basedataEdit = (BasedataEdit) this.getView().getControl("operationunit1");
                    basedataEdit.setMustInput(false);
		            
		            
		            view.setEnable(Boolean.FALSE, new String[] {"fieldsetpanelap3"});
	    			
	    		}	  
	    		// 设置数据至页面
	    		this.showPageTagDataExt(rowIndex,tabKey,model,view);
	    		this.getView().updateView("detailpage");
	    	break;
    		case "schepage":
    		    
    			if(rowIndex > -1){
		    		model.setEntryCurrentRowIndex("processentry", (int)model.getValue("row3",rowIndex));
		            entryGrid.selectRows((int)model.getValue("row3",rowIndex));
		          
		            model.setValue("operationno2",
		            		model.getValue("operationno",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("parent2",
		            		model.getValue("parent",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("operationdesc2",
		            		model.getValue("operationdesc",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("productionorg2",
		            		model.getValue("productionorg",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("workcenter2",
		            		model.getValue("workcenter",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("productionworkshop2",
		            		model.getValue("productionworkshop",
		                    (int)model.getValue("row3",rowIndex)));
		           
		            model.setValue("operation2",
		            		model.getValue("operation",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("oprctrlstrategy2",
		            		model.getValue("oprctrlstrategy",
		                    (int)model.getValue("row3",rowIndex)));
		            
		            
		            model.setValue("row1",model.getValue("row3",rowIndex));
		            model.setValue("row2",model.getValue("row3",rowIndex));
		            model.setValue("row4",rowIndex);
		            model.setValue("row5",rowIndex);
		            model.setValue("row6",model.getValue("row3",rowIndex));
		            model.setValue("row7",rowIndex);
		            model.setValue("row8",model.getValue("row3",rowIndex));
		            model.setValue("row9",rowIndex);
		            
		            model.setValue("issplit1",
		            		model.getValue("issplit",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("isprocessoverlap1",
		            		model.getValue("isprocessoverlap",
		                    (int)model.getValue("row3",rowIndex)));
		            
		            model.setValue("splitqty1",
		            		model.getValue("splitqty",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("minworktime1",
		            		model.getValue("minworktime",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("timeunit1",
		            		model.getValue("timeunit",
		                    (int)model.getValue("row3",rowIndex)));
		            
		            model.setValue("minoverlaptime1",
		            		model.getValue("minoverlaptime",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("overlaptimeunit1",
		            		model.getValue("overlaptimeunit",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("overlapqty1",
		            		model.getValue("overlapqty",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("overlapunit1",
		            		model.getValue("overlapunit",
		                    (int)model.getValue("row3",rowIndex)));
		            
		            view.setEnable(Boolean.TRUE, new String[] {"fieldsetpanelap4"});
		        }else
		    		{
		    			model.setValue("operationno2", "");
				        model.setValue("parent2",null);
			            model.setValue("productionorg2", null);
			            model.setValue("workcenter2", null);
			            model.setValue("productionworkshop2", null);
			            model.setValue("operation2", null);
			            model.setValue("operationdesc2", null);
			            model.setValue("oprctrlstrategy2", null);
			            model.setValue("row1",-1);
			            model.setValue("row2",-1);
			            model.setValue("row4",-1);
			            model.setValue("row5",-1);
			            model.setValue("row6",-1);
			            model.setValue("row7",-1);
			            model.setValue("row8",-1);
			            model.setValue("row9",-1);
			            
			            // The cleared schedule page shows both switches off, zero quantities and
			            // times, and code A for both time units.
			            model.setValue("issplit1",false);
			            model.setValue("isprocessoverlap1",false);
			            
			            model.setValue("splitqty1",0);
			            model.setValue("minworktime1",0);
			            model.setValue("timeunit1","A");
			            
			            model.setValue("minoverlaptime1",0);
			            model.setValue("overlaptimeunit1","A");
			            model.setValue("overlapqty1",0);
			            model.setValue("overlapunit1",null);
			            
			            view.setEnable(Boolean.FALSE, new String[] {"fieldsetpanelap4"});
		    			
		    		}
    			// 设置数据至页面
	    		this.showPageTagDataExt(rowIndex,tabKey,model,view);
	    		this.getView().updateView("schepage");
	    	break;
    		case "activitypage":
    			if(rowIndex > -1){
		    		model.setEntryCurrentRowIndex("processentry", (int)model.getValue("row3",rowIndex));
		            entryGrid.selectRows((int)model.getValue("row3",rowIndex));
		          
		            model.setValue("operationno4",
		            		model.getValue("operationno",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("parent4",
		            		model.getValue("parent",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("operationdesc4",
		            		model.getValue("operationdesc",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("productionorg4",
		            		model.getValue("productionorg",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("workcenter4",
		            		model.getValue("workcenter",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("productionworkshop4",
		            		model.getValue("productionworkshop",
		                    (int)model.getValue("row3",rowIndex)));
		           
		            model.setValue("operation4",
		            		model.getValue("operation",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("oprctrlstrategy4",
		            		model.getValue("oprctrlstrategy",
		                    (int)model.getValue("row3",rowIndex)));
		            
		            
		            model.setValue("row1",model.getValue("row3",rowIndex));
		            model.setValue("row2",model.getValue("row3",rowIndex));
		            model.setValue("row4",rowIndex);
		            model.setValue("row5",rowIndex);
		            model.setValue("row6",model.getValue("row3",rowIndex));
		            model.setValue("row7",rowIndex);
		            model.setValue("row8",model.getValue("row3",rowIndex));
		            model.setValue("row9",rowIndex);
		        }else
		    	{
		    			model.setValue("operationno4", "");
				        model.setValue("parent4",null);
			            model.setValue("productionorg4", null);
			            model.setValue("workcenter4", null);
			            model.setValue("productionworkshop4", null);
			            model.setValue("operation4", null);
			            model.setValue("operationdesc4", null);
			            model.setValue("oprctrlstrategy4", null);
			            model.setValue("row1",-1);
			            model.setValue("row2",-1);
			            model.setValue("row4",-1);
			            model.setValue("row5",-1);
			            model.setValue("row6",-1);
			            model.setValue("row7",-1);
			            model.setValue("row8",-1);
			            model.setValue("row9",-1);
			            
			            
			    			
			    }
			    // 设置数据至页面
	    		this.showPageTagDataExt(rowIndex,tabKey,model,view);
	    		this.getView().updateView("activitypage");
	    	break;
    		case "outsourcingpage":
    			if(rowIndex > -1){
		    		model.setEntryCurrentRowIndex("processentry", (int)model.getValue("row3",rowIndex));
		            entryGrid.selectRows((int)model.getValue("row3",rowIndex));
		          
		            model.setValue("operationno5",
		            		model.getValue("operationno",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("parent5",
		            		model.getValue("parent",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("operationdesc5",
		            		model.getValue("operationdesc",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("productionorg5",
		            		model.getValue("productionorg",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("workcenter5",
		            		model.getValue("workcenter",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("machiningtype5",
		            		model.getValue("machiningtype",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("productionworkshop5",
		            		model.getValue("productionworkshop",
		                    (int)model.getValue("row3",rowIndex)));
		           
		            model.setValue("operation5",
		            		model.getValue("operation",
		                    (int)model.getValue("row3",rowIndex)));
		            model.setValue("oprctrlstrategy5",
		            		model.getValue("oprctrlstrategy",
		                    (int)model.getValue("row3",rowIndex)));
		            
		            // Purchase and pricing fields are copied only when the source operation's
		            // machiningtype equals 1002. For any other type they are reset (coefficient 1,
		            // prices 0) and the outsourcing field panel is disabled. setFMMProcessValue1
		            // and setFMMProcessValue2 are the hooks for further fields in each case.
		            if("1002".equals(model.getValue("machiningtype", (int)model.getValue("row3",rowIndex))))
					{
						model.setValue("purchaseorg5",
			            		model.getValue("purchaseorg",
			                    (int)model.getValue("row3",rowIndex)));
			            model.setValue("purchasegroup5",
			            		model.getValue("purchasegroup",
			                    (int)model.getValue("row3",rowIndex)));
			            model.setValue("purchaseperson5",
			            		model.getValue("purchaseperson",
			                    (int)model.getValue("row3",rowIndex)));
			            model.setValue("purchaser5",
			            		model.getValue("purchaser",
			                    (int)model.getValue("row3",rowIndex)));
			            model.setValue("supplier5",
			            		model.getValue("supplier",
			                    (int)model.getValue("row3",rowIndex)));
			            
			            model.setValue("settlementunit5",
			            		model.getValue("settlementunit",
			                    (int)model.getValue("row3",rowIndex)));
			            model.setValue("settlementcoefficient5",
			            		model.getValue("settlementcoefficient",
			                    (int)model.getValue("row3",rowIndex)));
			            model.setValue("currencyfield5",
			            		model.getValue("currencyfield",
			                    (int)model.getValue("row3",rowIndex)));
			            
			            model.setValue("taxrate5",
			            		model.getValue("taxrate",
			                    (int)model.getValue("row3",rowIndex)));
			            model.setValue("taxprice5",
			            		model.getValue("taxprice",
			                    (int)model.getValue("row3",rowIndex)));
			            model.setValue("price5",
			            		model.getValue("price",
			                    (int)model.getValue("row3",rowIndex)));
			            
			            //设置不是外协有前缀的字段
						this.setFMMProcessValue1(rowIndex);
						
						view.setEnable(Boolean.TRUE, new String[] {"fieldsetpanelap5"});
					
		            }else
		            {
						model.setValue("purchaseorg5",null);
			            model.setValue("purchasegroup5",null);
			            model.setValue("purchaseperson5",null);
			            model.setValue("purchaser5",null);
			            model.setValue("supplier5",null);
			            
			            model.setValue("settlementunit5",null);
			            model.setValue("settlementcoefficient5",1);
			            model.setValue("currencyfield5",null);
			            
			            model.setValue("taxrate5",null);
			            model.setValue("taxprice5",0);
			            model.setValue("price5",0);
			            
			            //设置不是外协有前缀的字段
						this.setFMMProcessValue2();
						
						view.setEnable(Boolean.FALSE, new String[] {"fieldsetpanelap5"});
		            }
		            
		            
		            model.setValue("row1",model.getValue("row3",rowIndex));
		            model.setValue("row2",model.getValue("row3",rowIndex));
		            model.setValue("row4",rowIndex);
		            model.setValue("row5",rowIndex);
		            model.setValue("row6",model.getValue("row3",rowIndex));
		            model.setValue("row7",rowIndex);
		            model.setValue("row8",model.getValue("row3",rowIndex));
		            model.setValue("row9",rowIndex);
		        }else
		    	{
		    			model.setValue("operationno5", "");
				        model.setValue("parent5",null);
			            model.setValue("productionorg5", null);
			            model.setValue("workcenter5", null);
			            model.setValue("machiningtype5", null);
			            
			            
			            model.setValue("productionworkshop5", null);
			            model.setValue("operation5", null);
			            model.setValue("operationdesc5", null);
			            model.setValue("oprctrlstrategy5", null);
			            
			            
						model.setValue("purchaseorg5",null);
			            model.setValue("purchasegroup5",null);
			            model.setValue("purchaseperson5",null);
			            model.setValue("purchaser5",null);
			            model.setValue("supplier5",null);
			            
			            model.setValue("settlementunit5",null);
			            model.setValue("settlementcoefficient5",1);
			            model.setValue("currencyfield5",null);
			            
			            model.setValue("taxrate5",null);
			            model.setValue("taxprice5",0);
			            model.setValue("price5",0);
			            
			            
			            //设置不是外协有前缀的字段
						this.setFMMProcessValue2();
						
			            
			            model.setValue("row1",-1);
			            model.setValue("row2",-1);
			            model.setValue("row4",-1);
			            model.setValue("row5",-1);
			            model.setValue("row6",-1);
			            model.setValue("row7",-1);
			            model.setValue("row8",-1);
			            model.setValue("row9",-1);
			            
			            
			            view.setEnable(Boolean.FALSE, new String[] {"fieldsetpanelap5"});
			            
		    			
		    	}			   
	    		// 设置数据至页面
	    		this.showPageTagDataExt(rowIndex,tabKey,model,view);
	    		this.getView().updateView("outsourcingpage");
   		break;
			default:
				break;
    	}
    	getPageCache().put("flag","0");
    	
    }
    
	/**
	 * 设置工序字段中非外协加工信息字段的数据。
	 */
	protected void setFMMProcessValue2(){
		
	}
	
	/**
	 * 设置工序字段中不是工序字段中非外协加工信息字段的数据。
	 */
	protected void setFMMProcessValue1(int rowIndex){
		
	}
	
	/**
	 * Rebuilds processentry1 as the view of one sequence. It is emptied, then every processentry
	 * row whose parent equals the selected sequence's processseq is copied through
	 * genShowFieldMap, with basedata values reduced to their primary keys. For example, parents 1,
	 * 2, 1 with sequence 1 give two grid rows with row3 0 and 2. The rows are created in one batch
	 * inside beginInit and endInit, and the grid is then redrawn.
	 */
	public void showData(IDataModel model, int selectRow) {
    	
        
        model.deleteEntryData("processentry1");
        
        int count  = model.getEntryRowCount("processentry");
        final AbstractFormDataModel modelData = (AbstractFormDataModel) this.getModel();
        modelData.beginInit();
        TableValueSetter vs = new TableValueSetter();
        String srcField = "";
        String showField = "";
        int row = 0;
        Map<String, String> showMap = genShowFieldMap();
        for (int i = 0; i < count; i++) {
	        if(model.getValue("processseq",selectRow).equals(model.getValue("parent",i)))
	        {      
	           
	            for (Map.Entry<String, String> entrys : showMap.entrySet()) {
		            showField = entrys.getKey();
		            srcField = entrys.getValue();
		            Object srcValue = model.getValue(srcField, i);
		            if (srcValue instanceof DynamicObject) {
		            	vs.set(showField, ((DynamicObject) srcValue).getPkValue(), row);
		            } else {
		            	vs.set(showField, srcValue, row);	
		            }
	            }
	            //设置不是工序分录中的字段的工序信息。
	            this.setFMMProcessValue3(vs, row, i);
	            // row3 links the grid row back to processentry index i; every write-back and
	            // showData(int, String) depend on it.
	            vs.set("row3", i, row);
	            row = row +1;

	        }  
        }
        modelData.batchCreateNewEntryRow("processentry1", vs);
        modelData.endInit();
        this.getView().updateView("processentry1");
	}
	
	/**
	 * 设置过滤出不是工序字段中的工序信息。
	 */
	protected void setFMMProcessValue3(TableValueSetter vs, int row, int i){
		
	}
	
	/**
	 * Caches the cross-reference fields as comma-joined strings in row order.
	 * operationparentString comes from the parent of each processentry row, and referenceString,
	 * inOperationString and outOperationString from the reference, input and output of each
	 * sequence row. Empty values are stored as -1 so a value's position matches its row index; for
	 * example, references "", 1, "" become -1,1,-1.
	 */
	private void putDatatoPageCache() {
	     IDataModel model = this.getModel();
         
         String parentno="";
         String reference = "";
         StringBuilder  parentString=new StringBuilder();
         StringBuilder  referenceString=new StringBuilder();
         
         String inOperationNo = "";
         String outOperationNo = "";
         StringBuilder  inOperationString=new StringBuilder();
         StringBuilder  outOperationString=new StringBuilder();
         
         
         int rowCount  = model.getEntryRowCount("processentry");
         
         for (int i = 0; i < rowCount; i++) {
        	parentno = model.getValue("parent",i).toString();
        	if("".equals(parentno))
        		parentno="-1";
        	if(i==rowCount-1)
        		parentString.append(parentno);
            else
            	parentString.append(parentno).append( ',' );
	     }
         this.getPageCache().put("operationparentString", parentString.toString());
         
         //工艺序列分录
         rowCount  = model.getEntryRowCount("entryentity");
         
         for (int i = 0; i < rowCount; i++) {
        	reference = model.getValue("reference",i).toString();
        	if("".equals(reference))
        		reference="-1";
         	if(i==rowCount-1)
         		referenceString.append(reference);
             else
             	referenceString.append(reference).append( ',' );
         	
         	inOperationNo = model.getValue("input",i).toString();
         	if("".equals(inOperationNo))
         		inOperationNo="-1";
         	if(i==rowCount-1)
         		inOperationString.append(inOperationNo);
             else
             	inOperationString.append(inOperationNo).append( ',' );
         	
         	outOperationNo = model.getValue("output",i).toString();
         	if("".equals(outOperationNo))
         		outOperationNo="-1";
         	if(i==rowCount-1)
         		outOperationString.append(outOperationNo);
             else
             	outOperationString.append(outOperationNo).append( ',' );
	     }
         this.getPageCache().put("referenceString", referenceString.toString());
         this.getPageCache().put("inOperationString", inOperationString.toString());
         this.getPageCache().put("outOperationString", outOperationString.toString());
    }
	
	private void selectRow() {
		 // Keeps a sequence selected after save, submit or audit. The first row is selected when
		 // none is; otherwise the existing selection is made current again. Either way
		 // processentry1 is rebuilt from it.
		 int count= this.getModel().getEntryRowCount("entryentity");
	        if(count >0){ 
	        	EntryGrid entryGrid = this.getView().getControl("entryentity");
	            if(entryGrid.getSelectRows().length == 0){                
	                 this.getModel().setEntryCurrentRowIndex("entryentity", 0);
	                 entryGrid.selectRows(0);
	                 showData(this.getModel(),0);
	             }else{
	            	 
	            	 //查询工序明细
                     this.getModel().setEntryCurrentRowIndex("entryentity",entryGrid.getSelectRows()[0]);
	            	 entryGrid.selectRows(entryGrid.getSelectRows()[0]);
	            	 count= this.getModel().getEntryRowCount("processentry1");
	            	 showData(this.getModel(),entryGrid.getSelectRows()[0]);
	             }
	        }
	}
	   
   /**
      * 判断是否为空，为空返回true，不为空返回false。值为0返回不为空。 
      * @param obj  传入参数
      * @return Boolean
      */
    private boolean isNull(Object obj){
        boolean flag=true;
        // Strings are trimmed before the length test, so a string of spaces also counts as empty.
        if((obj instanceof String) && (obj==null || obj.toString().trim().length()==0))
        {
            return flag; 
        }else if(obj==null)
        {
            return flag;
        }
        return !flag;
    }
    
    public boolean isEcoRoute() {
        // True when the form was opened with the id pdm_ecoroute, compared ignoring case;
        // afterDoOperation then keeps the processentry row of a deleted processentry1 row.
        String formId = this.getView().getFormShowParameter().getFormId();
        return "pdm_ecoroute".equalsIgnoreCase(formId);
    }
    
    
    private String getSrcField(String propertyName){
    	// Maps entryvaliddate3 to entryvaliddate and any other name to entryinvaliddate;
    	// handValidDate only calls it with the two date columns.
    	if("entryvaliddate3".equals(propertyName)){
    		return "entryvaliddate";
    	}else {
    		return "entryinvaliddate";
    	}
    }
    
    private void handValidDate(ChangeData[] changeArr, String propertyName){
    	
    	// Checks a date edited in processentry1 before copying it to processentry. A cleared date
    	// is rejected with a tip and its old value put back. So is a valid date later than the
    	// row's invalid date, or an invalid date earlier than its valid date. Only an accepted,
    	// changed value is written to the source row given by row3. Rows with row3 of -1 and
    	// unchanged values are skipped.
    	if(!"entryvaliddate3".equals(propertyName) && !"entryinvaliddate3".equals(propertyName)){
    		return;
    	}
    	// isIgnoreChangeListener is true while this method restores an old value, so the change
    	// that the restore causes returns here at once instead of being checked again.
    	if("true".equals(this.getPageCache().get("isIgnoreChangeListener"))){
    		return;
    	}
        IDataModel model = this.getModel();
        
        String srcPropertyName = getSrcField(propertyName);
    	
        for (int i = 0; i < changeArr.length; i++) {
            ChangeData changedata = changeArr[i];
            int row = (int) model.getValue("row3", changedata.getRowIndex());
            if (row == -1) {
                continue;
            }
            Object oldValue = changedata.getOldValue();
            Object newValue = changedata.getNewValue();

            if (Objects.equals(oldValue, newValue)) {
                continue;
            }

            if (newValue == null) {
                // 生效日期与失效日期不允许为空
                if ("entryvaliddate3".equals(propertyName)) {
                    this.getView().showTipNotification(ResManager.loadKDString("工序信息的生效时间不能为空。", "ProcessRouteEdit_3",
                            "bd-mpdm-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("工序信息的失效时间不允许为空。", "ProcessRouteEdit_4",
                            "bd-mpdm-formplugin"));
                }
                // When there was no old value, the cleared date stays cleared in processentry1 and
                // nothing is written to processentry.
                if (oldValue != null) {
                    this.getPageCache().put("isIgnoreChangeListener", "true");
                    model.setValue(propertyName, oldValue, changedata.getRowIndex());
                    this.getPageCache().put("isIgnoreChangeListener", "false");
                }
            } else {
                // 判断生效日期是否小于失效日期，（生效时间和失效时间都不为空的情况下）
                if ("entryvaliddate3".equals(propertyName)) {
                    // before and after are strict, so a valid date equal to the invalid date is
                    // accepted.
                    Date inValidDate = (Date) model.getValue("entryinvaliddate3", changedata.getRowIndex());
                    if (inValidDate != null && inValidDate.before((Date) newValue)) {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("生效时间不允许大于失效时间。", "ProcessRouteEdit_5", "bd-mpdm-formplugin"));
                        if (oldValue != null) {
                            this.getPageCache().put("isIgnoreChangeListener", "true");
                            model.setValue(propertyName, oldValue, changedata.getRowIndex());
                            this.getPageCache().put("isIgnoreChangeListener", "false");
                        }
                        continue;
                    }
                } else {
                    Date validDate = (Date) model.getValue("entryvaliddate3", changedata.getRowIndex());
                    if (validDate != null && validDate.after((Date) newValue)) {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("生效时间不允许大于失效时间。", "ProcessRouteEdit_5", "bd-mpdm-formplugin"));
                        if (oldValue != null) {
                            this.getPageCache().put("isIgnoreChangeListener", "true");
                            model.setValue(propertyName, oldValue, changedata.getRowIndex());
                            this.getPageCache().put("isIgnoreChangeListener", "false");
                        }
                        continue;
                    }
                }

                model.setValue(srcPropertyName, changedata.getNewValue(), row);
            }
        }
        
    }
    
    public Map<String, String> genShowFieldMap() {
        // Pairs each processentry1 column with its processentry source field. The LinkedHashMap
        // keeps insertion order, so showData writes the twelve columns in this order for each row.
        // propertychange and handValidDate write the same fields back one by one.
        Map<String, String> map = new LinkedHashMap<>(32);
        map.put("parent3", "parent");
        map.put("operationno3", "operationno");
        map.put("operationdesc3", "operationdesc");
        map.put("productionorg3", "productionorg");
        map.put("workcenter3", "workcenter");
        map.put("productionworkshop3", "productionworkshop");
        map.put("operation3", "operation");
        map.put("oprctrlstrategy3", "oprctrlstrategy");
        map.put("machiningtype3", "machiningtype");
        map.put("remark1", "remark");
        map.put("entryvaliddate3", "entryvaliddate");
        map.put("entryinvaliddate3", "entryinvaliddate");
        return map;
    }
    /**
     * Empty in this class. showData calls it for every page, with rowIndex -1 when a page is
     * cleared, after the page fields are set and before the page is redrawn.
     */
    public void showPageTagDataExt(int rowIndex, String tabKey, IDataModel model, IFormView view) {
        
    }
    
    public void tipsClearOldVersion(Object oldVersion, Object newVersion) {
        // Asks only when routeversion was cleared (old value set, new value null) and version
        // still holds a value; the answer arrives in confirmCallBack under the id
        // tipsClearOldVersion.
        if (oldVersion != null && newVersion == null && getModel().getValue("version") != null) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("tipsClearOldVersion", this);
            this.getView().showConfirm(ResManager.loadKDString("是否同时清空旧版本号数据？", "ProcessRouteEdit_6", "bd-mpdm-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Clears version only when that prompt is answered Yes; every callback first goes to the
        // base class.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        
        if ("tipsClearOldVersion".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            this.getModel().setValue("version", null);
        }
        
    }
    
    public void clearAndGetVersionData() {
        // Called when the route type changes: routeversion is cleared first, then
        // propGetVersionData may fill it again.
        this.getModel().setValue("routeversion", null);
        this.propGetVersionData();
    }
    
    public void propGetVersionData() {
        
        // When the create organization allows route versions, a version is obtained and stored;
        // otherwise routeversion is set to null. The field is then enabled or disabled by the same
        // organization check, so a null organization leaves it empty and disabled.
        DynamicObject orgObj = this.getCreateOrg();
        // 设置工艺路线版本号控件是否可以录入
        if (this.setRouteVersionEditInput(orgObj)) {
            this.autoSetRouteVersionValue();
        }else {
            this.setRouteVersionValue(null);
        }

        this.setVersionLock(orgObj);
    }
}
