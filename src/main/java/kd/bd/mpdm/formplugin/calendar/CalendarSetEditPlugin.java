/*
 * Backs a calendar-setting edit page that can be opened as a child of another page, and keeps the
 * parent's work-calendar view in step with what is picked here. Row clicks, row adds and deletes,
 * and calendar F7 selections in "entryentity" all lead to updateParentPage. That method writes the
 * row's calendar id and a JSON map of this page's "dateentry" rows (date to date type) into the
 * parent page cache, then has the parent run "updateworkcalendarview". This page's cache remembers
 * the last row/calendar pair pushed, and the parent cache remembers the last calendar id, so
 * repeat pushes are skipped. On new data the record is prefilled from the "nodeId"/"nodetype" show
 * parameters, and the two effect flags are kept true on at most one row.
 */
package kd.bd.mpdm.formplugin.calendar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.SerializationUtils;

public class CalendarSetEditPlugin  extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, AfterF7SelectListener {
	/**
	 * The calendar id, date-entry JSON and child page id keys are written into the parent page's
	 * cache, while the last-page-data key lives in this page's own cache.
	 */
	private static final String CACHEKEY_CALCENDARID = "cachecalendarid";
	private static final String CACHEKEY_CALCENDARDTENTRY = "cachecalendardateentry";
	private static final String CACHEKEY_CHILDPAGEID = "cachechildPageId";
	private static final String CACHEKEY_LASTPAGEDATA = "cachelastpagedata";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册分录行点击事件
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
        // Both F7 listeners go on the calendar field: the before hook does nothing, and the after
        // hook pushes the selected row's calendar to the parent.
        BasedataEdit calendar = (BasedataEdit) this.getControl("calendar");
        if (calendar != null) {
            calendar.addBeforeF7SelectListener(this);
            calendar.addAfterF7SelectListener(this);
        }
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {

	}

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp prop = e.getEntryProp();
        String key = prop.getName();
        if("entryentity".equals(key)){
        	// The first added row is used. Without row data the last row, rowCount - 1, is taken,
        	// so a first row gets 0.
        	int rowCount = this.getModel().getEntryRowCount("entryentity");
        	int selectRowIndex = (e.getRowDataEntities() != null && e.getRowDataEntities().length > 0)
        			? e.getRowDataEntities()[0].getRowIndex() : rowCount-1;
        	// An empty entry gives rowCount 0 and an index of -1, so nothing is pushed.
        	if(selectRowIndex>=0){
        		// byCache is true, so adding a row whose row/calendar key matches the last push
        		// does nothing.
        		this.updateParentPage(selectRowIndex, this.getCalendar(selectRowIndex),true);
        	}
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        EntryProp prop = e.getEntryProp();
        String key = prop.getName();
        if("entryentity".equals(key) ||  "dateentry".equals(key)){
        	// The current grid selection is used and may be -1; getCalendar then returns null and
        	// the push key becomes "-1_0".
        	int selectRowIndex = this.getSelectRowIndex();
        	// Deleting from "dateentry" leaves the row and calendar unchanged but alters the date
        	// map, so byCache is false to force a refresh of the parent.
        	boolean isCache = "entryentity".equals(key);
        	this.updateParentPage(selectRowIndex, this.getCalendar(selectRowIndex),isCache);
        }
    }


    /**
     * Returns the first selected row of "entryentity", or -1 when nothing is selected.
     */
    public int getSelectRowIndex(){
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows != null && selectRows.length>0 ){
            return selectRows[0];
        }
        return -1;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
		if (e.getSource() instanceof BasedataEdit){
			BasedataEdit calendarData = (BasedataEdit) e.getSource();
			if (calendarData.getKey().equals("calendar")){
		    	int selectRowIndex = this.getSelectRowIndex();
		    	if(selectRowIndex>=0){
		    		this.updateParentPage(selectRowIndex, this.getCalendar(selectRowIndex),true);
		    	}
			}
		}
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a "nodeId" parameter the new record is left blank.
        if ((this.getView().getFormShowParameter() == null) || this.getView().getFormShowParameter().getCustomParam("nodeId") == null) {
            // 避免非法情况下报错。
            return;
        }
        // 新建页面传值
        String nodeId = this.getView().getFormShowParameter().getCustomParam("nodeId").toString();
        // "0" and "-1" mean no real node; any other value must parse as a long, or Long.parseLong
        // throws.
        if (nodeId != null && !"".equals(nodeId) && !"0".equals(nodeId) && !"-1".equals(nodeId)) {
            String type = (String) this.getView().getFormShowParameter().getCustomParam("nodetype");
            this.getModel().setValue("objecttype", type);
            Long id = Long.parseLong(nodeId);
            // Type "B" loads a workshop and "C" a work centre, each taking its org from its
            // creating org; any other type treats the node id as an org id.
            if ("B".equals(type)) {
                DynamicObject workShop = CalendarSettingUtils.getWorkShop(id);
                this.getModel().setValue("workshop", workShop);
                if (workShop != null && workShop.getDynamicObject("createorg") != null) {
                    this.getModel().setValue("org",CalendarSettingUtils.getOrg((Long) workShop.getDynamicObject("createorg").getPkValue()));
                }
            } else if ("C".equals(type)) {
                DynamicObject workCenter = CalendarSettingUtils.getWorkCenter(id);
                this.getModel().setValue("workcenter", workCenter);
                if (workCenter != null && workCenter.getDynamicObject("createorg") != null) {
                    this.getModel().setValue("org",CalendarSettingUtils.getOrg((Long) workCenter.getDynamicObject("createorg").getPkValue()));
                }
            } else {
            	this.getModel().setValue("org",CalendarSettingUtils.getOrg(id));
            }
            // Clears the business-changed flag on the four prefilled fields, so these defaults are
            // not recorded as user changes.
            this.getModel().getDataEntity().getDataEntityState().setBizChanged(this.getModel().getDataEntityType().getProperty("objecttype").getOrdinal(), false);
            this.getModel().getDataEntity().getDataEntityState().setBizChanged(this.getModel().getDataEntityType().getProperty("workshop").getOrdinal(), false);
            this.getModel().getDataEntity().getDataEntityState().setBizChanged(this.getModel().getDataEntityType().getProperty("workcenter").getOrdinal(), false);
            this.getModel().getDataEntity().getDataEntityState().setBizChanged(this.getModel().getDataEntityType().getProperty("org").getOrdinal(), false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String nodeType = (String) this.getView().getFormShowParameter().getCustomParam("nodetype");
        // When a nodetype is passed, the title panel is hidden and this page's id is stored in the
        // parent cache, so the parent can find this child page.
        if (nodeType != null && !"".equals(nodeType)) {
            // 隐藏标题面板
        	this.getView().setVisible(false, new String[] {"titleapanel"});
        	
        	//在父页面缓存子页面ID
			String pageId = this.getView().getPageId();
			IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
			if(parentView !=null) {
				parentView.getPageCache().put(CACHEKEY_CHILDPAGEID, pageId);
			}
        }
    }

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		//is ignore property change
		if("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		//change proName
		String proName = e.getProperty().getName();
		//change value
		ChangeData[] changeSet = e.getChangeSet();
		if(changeSet.length <= 0) {
			return;
		}
		//get old value and new value
		Object oldValue = changeSet[0].getOldValue();
		Object newValue = changeSet[0].getNewValue();
		//curr row index
		int rowIndex = changeSet[0].getRowIndex();
		//check change
		boolean isChange = Objects.equals(oldValue, newValue);
		if(isChange == true) {
			return;
		}
		//check change property
		if("iseffectplan".equals(proName) || "iseffectproduct".equals(proName)) {
			// newValue is unboxed to boolean, so these fields must hold a non-null Boolean.
			clearValueByEffect((boolean)newValue,rowIndex,proName);
		}
		//calendar property change
		if("calendar".equals(proName)) {
			//get new calendar
			DynamicObject object = (DynamicObject)newValue;

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
	}

	/**
	 * Makes the flag exclusive across rows: when row rowIndex turns it on, every other row that
	 * has it on is set to false. For example, if row 0 is ticked and the user ticks row 2, row 0
	 * is cleared and then redrawn. Turning a flag off changes nothing else.
	 */
	public void clearValueByEffect(boolean newData,int rowIndex,String fieldNumber) {
		//not check row cancel
		if(!newData) {
			return;
		}
		//not check row index
		if(rowIndex < 0) {
			return;
		}
		//get all data
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		//set ingnore property change listener
		this.getPageCache().put("isIgnoreChangeListener", "true");
		//begin model init
		this.getModel().beginInit();
		//rows to refresh
		Set<Integer> upRowSet = new HashSet<>(16);
		for(int i=0;i<coll.size();i++) {
			if(rowIndex==i) {
				continue;
			}
			neq:{
				// Reads the flag for row i and unboxes it, so a null value would throw.
				boolean isSet = (boolean)this.getModel().getValue(fieldNumber, i);
				if(!isSet) {
					break neq;
				}
				//clear value of other rows
				this.getModel().setValue(fieldNumber, false, i);
				upRowSet.add(i);
			}
		}
		//end init
		this.getModel().endInit();
		//update view
		if(!upRowSet.isEmpty()) {
			for(int i:upRowSet) {
				this.getView().updateView(fieldNumber, i);
			}
		}
		//set ingnore property change listener
		this.getPageCache().put("isIgnoreChangeListener", "false");
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Only clicks on the "entryentity" grid push a calendar; negative rows are ignored.
		RowClickEventListener.super.entryRowClick(evt);
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		if(StringUtils.equals("entryentity", entryGrid.getKey())) {
			int rowIndex = evt.getRow();
			if(rowIndex < 0) {
				return;
			}
			//get select calendar
			DynamicObject calendar = this.getCalendar(rowIndex);
			this.updateParentPage(rowIndex, calendar,true);
		}
	}

	public DynamicObject getCalendar(int rowIndex){
		// Returns null for a negative row; otherwise it returns the row's calendar, which may
		// itself be null.
		return rowIndex < 0 ? null :(DynamicObject)this.getModel().getValue("calendar", rowIndex);
	}
	
	public void updateParentPage(int rowIndex,DynamicObject calendar,boolean byCache) {
		// The key joins row index and calendar pk: row 2 with calendar pk 1001 gives "2_1001", and
		// row 2 with no calendar gives "2_0".
		String cacheKeys = rowIndex + "_" + (calendar == null ? "0" : String.valueOf(calendar.getPkValue()));
		// With byCache, pushing the same row and calendar a second time returns at once.
		if(byCache && cacheKeys.equals(this.getLastUpdateParentData())) {
			return;
		}
		IFormView parentView = this.getParentView();
		if(parentView != null) {
			//set cache last update parent data
			this.setLastUpdateParentData(cacheKeys);
			//get cache last calendar id
			String parentCalendarId = this.getParentViewCacheCalendarId(parentView);
			//check calendar
			if(byCache && this.isSameCalendar(calendar, parentCalendarId)) {
				return;
			}
			// A null calendar gives id 0, so an empty map is sent.
			Map<String,String> dateMap = this.getDtEntryDateMap(CalendarSettingUtils.getDynamicObjectId(calendar));
			String dtListStr = SerializationUtils.toJsonString(dateMap);
			
			// A null calendar stores "0" as the parent's calendar id.
			this.setParentCache(parentView,CACHEKEY_CALCENDARID,String.valueOf(CalendarSettingUtils.getDynamicObjectId(calendar)));
			this.setParentCache(parentView,CACHEKEY_CALCENDARDTENTRY,dtListStr);
			//invoke parent view refresh calendar plugin operation
			parentView.invokeOperation("updateworkcalendarview");
			//send parent action
			this.getView().sendFormAction(parentView);
		}
	}

	/**
 	* @description 获取最后一次刷新的父页面数据
	* @return String
	 */
	private String getLastUpdateParentData() {
		String data = this.getView().getPageCache().get(CACHEKEY_LASTPAGEDATA);
		// Returns an empty string when nothing is cached. Real keys always contain "_", so the
		// first push is never matched as a repeat.
		return data == null ? "" : data;
	}

	/**
 	* @description 设置最后一次刷新的父页面数据
	* @param data
	 */
	private void setLastUpdateParentData(String data) {
		this.getView().getPageCache().put(CACHEKEY_LASTPAGEDATA,data);
	}

	/**
 	* @description 设置父页面缓存变量
	* @param parentView
	* @param keys
	* @param values
	 */
	private void setParentCache(IFormView parentView,String keys,String values) {
		parentView.getPageCache().put(keys, values);
	}
	/**
	 * @description 获取当前页面dateentry分录
	 * @param calendarId
	 */
	private Map<String,String> getDtEntryDateMap(Long calendarId){
		Map<String,String> dateMap = new HashMap<>(64);
		// A null or 0 calendar id yields an empty map without reading the entry.
		if(calendarId==null || calendarId.equals(0L)) {
			return dateMap;
		}
		DynamicObjectCollection dtEntrys = this.getModel().getEntryEntity("dateentry");
		if(dtEntrys==null || dtEntrys.isEmpty()) {
			return dateMap;
		}
		// Map keys are formatted work dates; when two rows share a date, the later row's type
		// wins.
		SimpleDateFormat sdfFormat = new SimpleDateFormat("yyy-MM-dd");
		for(int i=0;i<dtEntrys.size();i++) {
			// Values are read by row index through the model; rows without a work date are
			// skipped.
			Date workDate = (Date)this.getModel().getValue("workdate", i);
			String datetype = (String)this.getModel().getValue("datetype", i);
			if(workDate==null) {
				continue;
			}
			dateMap.put(sdfFormat.format(workDate), datetype);
		}
		return dateMap;
	}

	/**
 	* @description 比对日历是否已经更新过
	* @param calendar
	* @param parentCalendarId
	* @return boolean
	 */
	private boolean isSameCalendar(DynamicObject calendar,String parentCalendarId) {
		// Same when both are absent, or when the cached id parses to the calendar's pk. A cached
		// "0" from an earlier null push does not count as absent, so a null calendar then compares
		// as different.
		boolean isNullStr = kd.bos.util.StringUtils.isEmpty(parentCalendarId);
		if(calendar==null && isNullStr) {
			return true;
		}
		// The calendar pk is cast to Long, and a non-numeric cached id makes parseLong throw.
		if(calendar!=null && !isNullStr && ((Long)calendar.getPkValue()).equals(Long.parseLong(parentCalendarId))) {
			return true;
		}
		return false;
	}

	/**
 	* @description 获取父view 
	* @return IFormView
	 */
	public IFormView getParentView() {
		return this.getView().getParentView();
	}

	/**
 	* @description 获取父页面缓存内日历的id,也是上一次更新的日历id
	* @param parentView
	* @return String
	 */
	public String getParentViewCacheCalendarId(IFormView parentView) {
		// Null when no calendar has been pushed to this parent yet.
		return parentView.getPageCache().get(CACHEKEY_CALCENDARID);
	}
}
