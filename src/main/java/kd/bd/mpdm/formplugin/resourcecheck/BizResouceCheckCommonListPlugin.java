/*
 * Adds a resource-check feature to a bill list page. When the list columns are built, it looks up
 * the default enabled scheme for the bill's entity in msplan_resourcecheck. It adds a toolbar
 * button and a result column where the runtime metadata lacks them, and it stores the scheme's
 * settings as text in the page cache, which every later callback reads instead of querying again.
 * A button click is checked, confirmed, turned into initial result data and dispatched as a
 * realtime background job, and the job's close callback shows the job's message. The data provider
 * fills the result column for each loaded page from msplan_bizbillcheckresult, and a filter on
 * that column is taken out of the query and applied in memory to those rows.
 */
package kd.bd.mpdm.formplugin.resourcecheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * List plugin for a bill list. The F7 selection list, whose form id contains listf7, skips the
 * column, provider and button setup.
 */
public class BizResouceCheckCommonListPlugin extends AbstractListPlugin {
	private static final Log logger = LogFactory.getLog(BizResouceCheckCommonListPlugin.class);
	/**
	 * Page-cache keys. The page cache holds strings, so ids and flags are stored as text and
	 * parsed back by the matching getters, each of which has its own default when the entry is
	 * empty.
	 */
	private static final String KEY_CACHE_RESOURCECHECK_OPKEY = "pagecacheResoueceCheckOpKey";
	private static final String KEY_CACHE_RESOURCECHECK_RESULTCOLUMNA = "pagecacheResourceCheckResultColumnA";
	private static final String KEY_CACHE_RESOURCECHECK_RESULTCOLUMNB = "pagecacheResourceCheckResultColumnB";
	private static final String KEY_CACHE_RESOURCECHECKID = "pagecacheResourceCheckId";
	private static final String KEY_CACHE_RESOURCECHECK_IDSETTAG = "pagecacheResourceIdSetTag";
	private static final String KEY_CACHE_ISADDBUTTONANDCOLUMN = "pagecacheIsAddButtonAndColumn";
	private static final String KEY_CACHE_ISEXISTRESULTCOLUMN = "pagecacheIsExistsResourceResultColumn";
	private static final String KEY_CACHE_RESOURCECHECKFILTER_QCP = "pagecacheResourceColumnFilterQCP";
	private static final String KEY_CACHE_RESOURCECHECKFILTER_VALUE = "pagecacheResourceColumnFilterValue";
	
	/**
	 * Flags are written as this text and read back case-insensitively, so any other stored value
	 * counts as false.
	 */
	private static final String KEY_ISTRUE_STR = "true";
	/**
	 * Control keys for the toolbar, the close button, the column group and the list grid.
	 * Subclasses whose page uses other keys can change them through the setters.
	 */
	private String toolBarAp = "toolbarap";
	private String tblCloseAp = "tblclose";
	private String gridViewAp = "gridview";
	private String billListAp = "billlistap";
	/**
	 * Resource project name passed to ResManager when loading the localized messages.
	 */
	public static final String APPPARAM = "bd-mpdm-formplugin";
	public String getBillListAp() {
		return billListAp;
	}
	public void setBillListAp(String billlistAp) {
		this.billListAp = billlistAp;
	}
	public Object[] getSelectIdValues() {
		// Reads the selection from the list control named by getBillListAp. createExecCheckJob
		// later casts each returned key to Long.
		BillList billList = (BillList) this.getView().getControl(this.getBillListAp());
		ListSelectedRowCollection selects = billList.getSelectedRows();
		return selects.getPrimaryKeyValues();
	}
	
	/**
	 * 创建Job
	 * @param allResourceCheckIdSet
	 * @param operateKey
	 */
	public void createJob(Long tagId, Set<Long> allResourceCheckIdSet, String operateKey, Map<Long, Set<Long>> srcMap) {
		try {
			String formNum = ((ListView)this.getView()).getBillFormId();
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			// The app id from the list's show parameter wins; otherwise the app that owns the bill
			// form is used, and msplan when both are empty. This value travels in the job
			// parameters, while the job itself is registered under msplan.
			String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
			appId = StringUtils.isEmpty(appId) ? "msplan" : appId;
			//实时任务对象
            JobInfo jobInfo = new JobInfo();
            // The job runs in the current user's language, with the current user and org, as a
            // realtime job.
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("msplan");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("msplan-resourcecheck-task-job");
            //设置任务ID
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            //设置任务类
             
            jobInfo.setTaskClassname("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask");
            
            //参数，Serializable类型
            Map<String, Object> params = new HashMap<String, Object>(16);
            params.put("appId", appId);
            params.put("formNum", formNum);
            
            params.put("pageId",this.getPageCache().getPageId());
            params.put("tagid", tagId);
            params.put("srcmap", srcMap);
            params.put("resourcecheckids", allResourceCheckIdSet.toString());
            
        	
            
            jobInfo.setParams(params);
          //设置关闭异步任务的回调
    		CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
            //设定FormInfo，初始化任务。
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("资源检查异步任务的执行", "BizResouceCheckCommonListPlugin_06", APPPARAM));
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The user may move the running job to the background or stop it.
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckClickTask");
            JobForm.dispatch(jobFormInfo, this.getView());
            
		}catch (Exception e1) {
			logger.warn("ResourceCheckListFormPlugin.execcheck error",e1 );
			throw new KDBizException(new ErrorCode("0",e1.getMessage()), new Object[0]);
		}
	}
	
	/**
	 * 回调通用处理方法
	 * @param returnData
	 */
	public void handleTaskCallBack(Object returnData) {
	    try {  
	    	// Expects a return map with a taskinfo entry that holds the task as JSON. Anything
	    	// else is ignored, and only a finished task is acted on.
	    	if (returnData instanceof Map) {
	    		// 判断并获取返回值
	    		@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) returnData;
				if (result.containsKey("taskinfo")) {
					// 从返回值中获取任务对象
					String taskInfoStr = (String) result.get("taskinfo");
					if (!StringUtils.isBlank(taskInfoStr)) {
						TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
						// 判断任务是否运行结束
						if (taskInfo.isTaskEnd()) {
							// 获取任务返回的数据
							String data = taskInfo.getData();
							@SuppressWarnings("unchecked")
							Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);	
							IFormView view = this.getView();
							String msg = String.valueOf(dataMap.get("msg"));
							String msgType = String.valueOf(dataMap.get("msgType"));
							switch (msgType) {  
				                case "errorNotice":  				
				                	view.showErrorNotification(msg);//Webserver错误通知
				                	break;
				                case "showMess":
				                	view.showMessage(msg);
				                	break;
				                case "successNotice":
				                	Integer showTime = (Integer)dataMap.get("showTime");
				                	view.showSuccessNotification(msg, showTime);
				                	// Only a success notice refreshes the list, so the result
				                	// column is loaded again through
				                	// ResourceCheckResultDataProvider.
				                	BillList billList = (BillList) this.getView().getControl(this.getBillListAp());
				                	billList.refresh();
				                	break;	
				                default:
				                	break; 
							}
						}
					}
				}
	    	}
		}catch (Exception e1) {
			logger.warn("ResourceCheckExecBaseFormPlugin.handleTaskCallBack error",e1 );
		}
	}
	public String getToolBarAp() {
		return toolBarAp;
	}
	public void setToolBarAp(String toolBarap) {
		this.toolBarAp = toolBarap;
	}
	public String getTblCloseTag() {
		return tblCloseAp;
	}
	public void setTblCloseTag(String tblclose) {
		this.tblCloseAp = tblclose;
	}
	public String getGridViewAp() {
		return gridViewAp;
	}
	public void setGridViewAp(String gridvp) {
		this.gridViewAp = gridvp;
	}
	
	/**
	 * 获取FromAp的主实体标识
	 * @return
	 */
	public String getBizEntityId(){
		// Entity number of the bill shown in the list. It is used as mainentity when finding the
		// scheme and as bizentity when reading results.
		return ((ListView)this.getView()).getBillFormId();
	}
	
	/**
	 * 获取查询方案主表数据结构字符串
	 * @return
	 */
	public String getSelectProperties() {
		// Fields read from msplan_resourcecheck: the button key and caption, the id tag used to
		// join results, and the result field number.
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(","+"opnumber");
		sb.append(","+"opname");
		sb.append(","+"idsetfieldtag");
		sb.append(","+"bizresultfieldname");
		sb.append(","+"bizresultfieldnumber");
		return sb.toString();
	}
	
	/**
	 * 获取查询方案
	 * @return
	 */
	public DynamicObject getResourceCheckObj () {
		// Only a scheme in status C that is enabled and marked default for this entity qualifies.
		// A null result, when nothing matches, is treated by beforeCreateListColumns as no
		// feature.
		String entityId = getBizEntityId();
		QFilter qfilter = new QFilter("mainentity", "=", entityId);
		qfilter.and(new QFilter("status", "=", "C"));
		qfilter.and(new QFilter("enable", "=", "1"));
		qfilter.and(new QFilter("isdefault", "=", "1"));
		return QueryServiceHelper.queryOne("msplan_resourcecheck", getSelectProperties(), qfilter.toArray());
	}
	
	/**
	 * 页面缓存当前实体按钮数字
	 * @param opkey
	 */
	public void setCacheResourceCheckOpKey(String opkey) {
	    this.getPageCache().put(KEY_CACHE_RESOURCECHECK_OPKEY, opkey);
	}
	
	/**
	 * 获取资源检查Opkey
	 * @return
	 */
	public String getCacheResourceCheckOpKey () {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_OPKEY);
		// Defaults to resourcecheckop until the scheme's op number is cached, so the item and
		// callback handlers compare against that key before then.
		return StringUtils.isEmpty(cacheValue) ? "resourcecheckop" : cacheValue;
	}
	
	
	/**
	 * 页面缓存结果列A
	 * @param columnname
	 */
	public void setCacheResourceCheckResultColumnA(String columnname) {
	    this.getPageCache().put(KEY_CACHE_RESOURCECHECK_RESULTCOLUMNA, columnname);
	}
	
	/**
	 * 获取结果列A
	 * @return
	 */
	public String getCacheResourceCheckResultColumnA () {
		// Column A is the full result field number as stored on the scheme. It is used as the row
		// property in getData and as the field matched in setFilter.
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_RESULTCOLUMNA);
		return StringUtils.isEmpty(cacheValue) ?"": cacheValue;
	}
	
	/**
	 * 页面缓存结果列B
	 * @param columnname
	 */
	public void setCacheResourceCheckResultColumnB(String columnname) {
	    this.getPageCache().put(KEY_CACHE_RESOURCECHECK_RESULTCOLUMNB, columnname);
	}
	
	/**
	 * 获取结果列B
	 * @return
	 */
	public String getCacheResourceCheckResultColumnB () {
		// Column B is the text after the first dot of column A, for example result from
		// entry.result. It is used as the list column's field and as the hyperlink field name.
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_RESULTCOLUMNB);
		return StringUtils.isEmpty(cacheValue) ? "":cacheValue;
	}
	
	
	/**
	 * 页面缓存查询方案ID
	 * @param resourceCheckId
	 */
	public void setCacheResourceCheckId(String resourceCheckId) {
	    this.getPageCache().put(KEY_CACHE_RESOURCECHECKID, resourceCheckId);
	}
	
	/**
	 * 获取查询方案ID
	 * @return
	 */
	public Long getCacheResourceCheckId () {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECKID);
		// Returns 0 when nothing is cached, and beforeItemClick blocks the check in that case. A
		// non-numeric entry throws NumberFormatException.
		return StringUtils.isEmpty(cacheValue) ? 0 : Long.parseLong(cacheValue);
	}
	
	/**
	 * 页面缓存ID标记字段
	 * @param idSetTag
	 */
	public void setCacheResourceIdSetTag(String idSetTag) {
	    this.getPageCache().put(KEY_CACHE_RESOURCECHECK_IDSETTAG, idSetTag);
	}
	
	/**
	 * 获取ID标记字段
	 * @return
	 */
	public String getCacheResourceIdSetTag () {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECK_IDSETTAG);
		// Defaults to id, which means results are joined on the bill primary key. Any other value
		// names a row property that holds the id to join on.
		return StringUtils.isEmpty(cacheValue) ? "id" : cacheValue;
	}
	
	/**
	 * 页面缓存是否添加过按钮和结果列
	 * @param istrue
	 */
	public void setCacheIsAddControl(String istrue) {
	    this.getPageCache().put(KEY_CACHE_ISADDBUTTONANDCOLUMN, istrue);
	}
	
	/**
	 * 获取是否添加过按钮和结果列
	 * @return
	 */
	public boolean getCacheIsAddControl () {
		String cacheValue = this.getPageCache().get(KEY_CACHE_ISADDBUTTONANDCOLUMN);
		return KEY_ISTRUE_STR.equalsIgnoreCase(cacheValue);
	}
	
	/**
	 * 页面缓存是否已经存在资源检查结果
	 * @param istrue
	 */
	public void setCacheIsExistResultColumn(String istrue) {
	    this.getPageCache().put(KEY_CACHE_ISEXISTRESULTCOLUMN, istrue);
	}
	
	/**
	 * determine whether the result column exists alone
	 * @return
	 */
	public boolean getCacheIsExistResultColumn () {
		String cacheValue = this.getPageCache().get(KEY_CACHE_ISEXISTRESULTCOLUMN);
		return KEY_ISTRUE_STR.equalsIgnoreCase(cacheValue);
	}
	
	/**
	 * page cache filter qcp
	 * @param qcp
	 */
	public void setCacheResourceFilterQCP(String qcp) {
	    this.getPageCache().put(KEY_CACHE_RESOURCECHECKFILTER_QCP, qcp);
	}
	
	/**
	 * get page cache filter qcp
	 * @return
	 */
	public String getCacheResourceFilterQCP () {
		// Has no default, so it returns whatever was cached. getData filters only when this value
		// is not empty.
		return this.getPageCache().get(KEY_CACHE_RESOURCECHECKFILTER_QCP);
	}
	
	
	/**
	 * page cache filter value
	 * @param value
	 */
	public void setCacheResourceFilterValue(String value) {
	    this.getPageCache().put(KEY_CACHE_RESOURCECHECKFILTER_VALUE, value);
	}
	
	/**
	 * get page cache filter Value
	 * @return
	 */
	public String getCacheResourceFilterValue () {
		String cacheValue = this.getPageCache().get(KEY_CACHE_RESOURCECHECKFILTER_VALUE);
		return StringUtils.isEmpty(cacheValue) ? "" : cacheValue;
	}
	
	/**
	 * 是否f7弹出的弹出列表
	 * @return
	 */
	public boolean isF7OpenMode() {
		// True only for a list shown through ListShowParameter whose form id contains listf7.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if(formShowParameter instanceof ListShowParameter) {
			return formShowParameter.getFormId().contains("listf7");
		}
		return false;
	}
	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
		super.beforeCreateListColumns(e);
		if(this.isF7OpenMode()) {
			// The F7 list skips everything, including the cache setup.
			return;
		}
		// The scheme lookup runs once per page. After the first pass the add-control flag is true
		// and only the cached values are used.
		boolean isAddControl = getCacheIsAddControl();
		boolean isExistsResultColumn = getCacheIsExistResultColumn();
		long startTime = System.currentTimeMillis();
		if(!isAddControl) {
			DynamicObject resourceCheck = getResourceCheckObj();
			// With no scheme, both flags are set true, so later passes neither query again nor add
			// the result column.
			if(resourceCheck == null) {
				//set the cache identification value is initialized
				setCacheIsExistResultColumn(KEY_ISTRUE_STR);
				setCacheIsAddControl(KEY_ISTRUE_STR);
				return;
			}
			String opNumber = resourceCheck.getString("opnumber");
			String opName = resourceCheck.getString("opname");
			// A scheme without a button key or caption is handled the same way.
			if(StringUtils.isEmpty(opNumber) || StringUtils.isEmpty(opName)) {
				//set the cache identification value is initialized
				setCacheIsExistResultColumn(KEY_ISTRUE_STR);
				setCacheIsAddControl(KEY_ISTRUE_STR);
				return;
			}
			//Get the name of the result column in the column
			String resultFieldNumber = resourceCheck.getString("bizresultfieldnumber");
			String resultFieldNumberB = getLastStr(resultFieldNumber, ".");
			//determine whether the button and the result column already exist in the list metadata
			Map<String, Object> existObjMap = getExistsDataMap(opNumber, resultFieldNumberB);
			if (!existObjMap.containsKey(opNumber)) {
				//determine the location of the close button
				Object tblCloseObj = existObjMap.get(this.getTblCloseTag());
				// The button is placed by the close button's index, or by index 0 when the close
				// button is absent. addResourceCheckButton then inserts at one less than this
				// index.
				int addIndex = tblCloseObj == null ? 0 :((BarItemAp) tblCloseObj).getIndex();
				this.addResourceCheckButton(addIndex, opNumber, opName);
			}
			// When the metadata already holds the result column, no column is generated now or in
			// later column builds.
			isExistsResultColumn = existObjMap.containsKey(resultFieldNumberB);
			this.setCacheIsExistResultColumn(isExistsResultColumn ? KEY_ISTRUE_STR : "false");
			
			setCacheResourceCheckOpKey(opNumber);
			setCacheResourceIdSetTag(resourceCheck.getString("idsetfieldtag"));
			setCacheResourceCheckResultColumnA(resultFieldNumber);
			setCacheResourceCheckResultColumnB(resultFieldNumberB);
			setCacheResourceCheckId(resourceCheck.getString("id"));
			// Set last, after every value is cached, so the next pass takes the cached path with
			// all values present.
			setCacheIsAddControl(KEY_ISTRUE_STR);
		} 
		
		// On later passes this flag comes from the cache, so the generated column is added again
		// each time the columns are rebuilt.
		if(!isExistsResultColumn) {
			String resultFieldNumber = getCacheResourceCheckResultColumnB();
			createResourceCheckResultColumn(e,resultFieldNumber,ResManager.loadKDString("资源检查结果", "BizResouceCheckCommonListPlugin_01", APPPARAM));//"Resource Check Result",
		}
		long endTime =  System.currentTimeMillis() - startTime;
		logger.info("BizResouceCheckCommonListPlugin,addcolumn and addbutton cost:"+ endTime + "ms,entityNumber = "+this.getBizEntityId());
	}
	
	/**
	 * creator result column
	 * @param columnFieldNumber
	 * @param columnFieldName
	 */
	public void createResourceCheckResultColumn(BeforeCreateListColumnsArgs e,String columnFieldNumber, String columnFieldName) {
		ListColumn addColumn = new ListColumn();
		addColumn.setCaption(new LocaleString(columnFieldName));
		// The key is column B followed by listap, and the field key is column B, which is what
		// billListHyperLinkClick matches against the clicked field name.
		addColumn.setKey(columnFieldNumber +"listap");
		addColumn.setListFieldKey(columnFieldNumber);
		addColumn.setAutoTextWrap(true);
		addColumn.setColumnOrder(true);
		addColumn.setWidth(new LocaleString("8%"));
		addColumn.setVisible(Integer.parseInt("3f", 16));
		addColumn.setDesignHidden(false);
		addColumn.setInvisible(true);
		// The column sits in the grid's column group and is shown as a hyperlink.
		addColumn.setParentViewKey(this.getGridViewAp()); //设置为列组ID
		addColumn.setHyperlink(true);
		addColumn.setSeqColumnType("NotSeq");
		e.getListColumns().add(addColumn);
	}
	
	@Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) { 
        super.beforeCreateListDataProvider(e);
        // F7 lists keep the default provider, so no result values are filled in there.
        if(!isF7OpenMode()) {
            e.setListDataProvider(new ResourceCheckResultDataProvider()); 
        }
    }
	/**
	 * Inner provider that reads the outer plugin's page cache. It sets the result property of each
	 * loaded row and applies any cached result-column filter.
	 */
	class ResourceCheckResultDataProvider extends ListDataProvider {

		@Override
	    public DynamicObjectCollection getData(int start, int limit) {
	        // Only the rows of the requested page are loaded and processed here.
	        DynamicObjectCollection colls = super.getData(start, limit);
	        
	        
			if(null != colls && !colls.isEmpty()) {
				long startTime = System.currentTimeMillis();
				/**
				 * Get the list BizResultColumn from the cache
				 * For columns with columns only, use the bizfield column, and for list split columns, use id as the association
				 */
				String idSetTag = BizResouceCheckCommonListPlugin.this.getCacheResourceIdSetTag();
				
				boolean isIdTag = "id".equalsIgnoreCase(idSetTag);
				String resultColumn = BizResouceCheckCommonListPlugin.this.getCacheResourceCheckResultColumnA();
				Set<Long> bizIdSet = new HashSet<Long>(colls.size());
				//create loop association
				DynamicObject dyn0 = colls.get(0);
				// The first row decides whether both the join property and the result property
				// exist. If either one is missing, the rows come back untouched.
				boolean isExistsIdtagColumn = isIdTag ? true : dyn0.containsProperty(idSetTag);
				boolean isExistsResultColumn = dyn0.containsProperty(resultColumn);
				if(isExistsIdtagColumn && isExistsResultColumn) {
					for (DynamicObject dyn : colls) {
						// With the id tag the primary key is used; otherwise the Long property
						// named by the tag is used.
						bizIdSet.add(isIdTag ? (Long)dyn.getPkValue() : dyn.getLong(idSetTag));
					}
					if(bizIdSet.isEmpty()) {
						return colls;
					}
					/** 
					 *获取过滤条件
					 */
					String qcp = BizResouceCheckCommonListPlugin.this.getCacheResourceFilterQCP();
					String value = BizResouceCheckCommonListPlugin.this.getCacheResourceFilterValue();
					boolean needFilter = !StringUtils.isEmpty(qcp);
					/**
					 * like 语句类型 =》 =%
					 * 	    01 %=
					 * 		02 =%
					 * 		03 %=%
					 */
					boolean isLeftLike = value.startsWith("%");
			        boolean isRightLike = value.endsWith("%");
			        // Every percent sign is then removed. For example, %ok% sets both flags and
			        // leaves ok, so isMatchFilter tests containment.
			        if(isLeftLike || isRightLike) {
			        	 value = value.replace("%","");
			        }
					// One query fetches the results for all ids on this page for the cached
					// scheme.
					Map<Long, String> resultMap = queryLastCheckResult(bizIdSet, idSetTag, BizResouceCheckCommonListPlugin.this.getCacheResourceCheckId());
					// A collection of the same type that holds only the matching rows while a
					// filter is active.
					DynamicObjectCollection newColls = new DynamicObjectCollection(colls.getDynamicObjectType(), colls.getParent());
					for (DynamicObject dyn : colls) {
						//get id
						Long bizId = isIdTag ? (Long)dyn.getPkValue() : dyn.getLong(idSetTag);
						String objectValue = resultMap.get(bizId);
						// Rows without a result get null in the result property.
						dyn.set(resultColumn, resultMap.get(bizId));
						//获取过滤条件进行过滤
						if(needFilter && isMatchFilter(qcp, value, objectValue, isLeftLike, isRightLike)) {
							newColls.add(dyn);
						}
					}
					if(needFilter) {
						return newColls;
					}
				}
				long endTime =  System.currentTimeMillis() - startTime;
				logger.info("BizResouceCheckCommonListPlugin,set resourcecheckresult column value cost:"+ endTime + "ms,entityNumber = "+BizResouceCheckCommonListPlugin.this.getBizEntityId()+",colls.size="+ colls.size());
			}
	        return colls;
	    }
	}
	
	/**
	 * whether the matching value meets the filter criteria
	 */
	private boolean isMatchFilter(String qcp, String value, String newValue, boolean isLeftLike, boolean isRightLike) {
		// Compares a row's result text with the cached operator and value. An operator not handled
		// here matches every row.
		if(qcp.equals("is not null")) {
			return !StringUtils.isEmpty(newValue);
		}else if (qcp.equals("is null")) {
			return StringUtils.isEmpty(newValue);
		}
		else if(qcp.equals("=")) {
			return kd.bos.dataentity.utils.StringUtils.equals(newValue, value);
		}else if(qcp.equals("!=")) {
			return !kd.bos.dataentity.utils.StringUtils.equals(newValue, value);
		}
		else if(qcp.equals("like")) {
			// For like, the stripped value must be contained in the result, end it or start it,
			// depending on which side had a percent sign. With no percent sign nothing matches,
			// and a null result never matches.
			if(newValue == null) {
				return false;
			}
			if(isLeftLike && isRightLike) {
				return newValue.contains(value);
			} else if(isLeftLike) {
				return newValue.endsWith(value);
			} else 	if(isRightLike) {
				return  newValue.startsWith(value);
			}
			return false;
		}
		else if(qcp.equals("not like")) {
			// not like ignores the percent flags and tests plain containment, so a null result
			// always passes.
			return newValue == null || !newValue.contains(value);
		}
		return true;
	}
	
	/**
	 * 查询匹配查询方案+ID的检查结果数据
	 * @param bizIdSet
	 * @param idSetTag
	 * @param srcResourceCheckId
	 * @return
	 */
	private  Map<Long, String> queryLastCheckResult(Set<Long> bizIdSet, String idSetTag, Long srcResourceCheckId) {
		// Results are matched on bill id, entity, id tag and source scheme. If several records
		// share a bill id, the last one read wins in the map.
		QFilter qfilter = new QFilter("bizbillid", "in", bizIdSet);
		qfilter.and(new QFilter("bizentity", "=", getBizEntityId()));
		qfilter.and(new QFilter("bizidtag", "=", idSetTag));
		qfilter.and(new QFilter("srcresourcecheck","=", srcResourceCheckId));
		DynamicObjectCollection bizResults = QueryServiceHelper.query("msplan_bizbillcheckresult",getBizResultProperties(), new QFilter[] {qfilter});
		Map<Long, String> resultMap = new HashMap<Long, String>(bizResults.size());
		for (DynamicObject bizResult : bizResults) {
			resultMap.put(bizResult.getLong("bizbillid"), bizResult.getString("checkremark"));
		}
		return resultMap;
	}
	
	/**
	 * query resourch check result
	 * @param bizId
	 * @param idSetTag
	 * @param srcResourceCheckId
	 * @return
	 */
	private  Long queryLastCheckResultId(Long bizId, String idSetTag, Long srcResourceCheckId) {
		QFilter qfilter = new QFilter("bizbillid", "=", bizId);
		qfilter.and(new QFilter("bizentity", "=", getBizEntityId()));
		qfilter.and(new QFilter("bizidtag", "=", idSetTag));
		qfilter.and(new QFilter("srcresourcecheck","=", srcResourceCheckId));
		DynamicObject bizResult = QueryServiceHelper.queryOne("msplan_bizbillcheckresult","id", new QFilter[] {qfilter});
		// Returns 0 when no record is found, which billListHyperLinkClick reports as missing data.
		return bizResult == null ? 0 :  bizResult.getLong("id");
	}

	private String getBizResultProperties() {
		StringBuilder sb = new StringBuilder();
		// Fields read from msplan_bizbillcheckresult to build the map from bill id to check
		// remark.
		sb.append("id");
		sb.append(","+"bizbillid");
		sb.append(","+"checkremark");
		return sb.toString();
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String resourceCheckOp = getCacheResourceCheckOpKey();
		// Only the scheme's button opens the confirmation. The op key also serves as the callback
		// id, so confirmCallBack can recognise the answer.
		if(resourceCheckOp.equals(evt.getItemKey())) {
			// open the carry-out confirmation box
			ConfirmCallBackListener listener = new ConfirmCallBackListener(resourceCheckOp, this);
			String msg = ResManager.loadKDString("您确定要对选择的数据执行检查吗？", "BizResouceCheckCommonListPlugin_03", APPPARAM, new Object[0]);//"Are you sure to perform a check on the selected data?"
	        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, listener); 
		}
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String resourceCheckOp = getCacheResourceCheckOpKey();
		// Runs before itemClick. A click with no selection, or before a scheme id is cached, is
		// cancelled with a tip, so no confirmation appears.
		if(resourceCheckOp.equals(evt.getItemKey())) {
			Object[] pks = getSelectIdValues();
			if(pks == null || pks.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要进行资源检查的数据行。", "BizResouceCheckCommonListPlugin_02", APPPARAM, new Object[0]));//"Please select the rows to be resource-checked."
				evt.setCancel(true);
				return;
			}
			
			Long resourceCheckId = getCacheResourceCheckId();
			if(resourceCheckId == null || resourceCheckId.equals(0L)) {
				this.getView().showTipNotification(ResManager.loadKDString("未加载到符合条件的资源检查项目。", "BizResouceCheckCommonListPlugin_04", APPPARAM, new Object[0]));//"No qualifying resource check item was loaded."
				evt.setCancel(true);
			} 
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		String resourceCheckOp = getCacheResourceCheckOpKey();
		if(resourceCheckOp.equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// Any answer other than Yes does nothing.
			if (MessageBoxResult.Yes.equals(result)) {//确定
				createExecCheckJob(resourceCheckOp);
			}
		}
	}
	
	/**
	 * 创建异步资源检查job
	 */
	public void createExecCheckJob(String operateKey) {
		// The steps run in order: build the scheme id maps, create the initial result data through
		// the msplan service, then dispatch the job with the returned tag id.
		Object[] entryPrimaryKeyValues = getSelectIdValues();
		Set<Long> allResourceCheckIds = new HashSet<Long>(16);//所有资源检查方案ID
		//所有选择的数据ID合集
		Set<Long> bizIdSet = Arrays.asList(entryPrimaryKeyValues).stream().map(obj -> (Long)obj).collect(Collectors.toSet());
		//所有选择的资源检查方案ID集合
		Long resourceCheckId = getCacheResourceCheckId();
		Set<Long> resourceCheckIdSet = new HashSet<Long>(16);
		resourceCheckIdSet.add(resourceCheckId);
		//srcmap
		Map<Long, Set<Long>> srcMap = new HashMap<Long, Set<Long>>(16);
		// Fills allResourceCheckIds and srcMap from the cached scheme. Only the main scheme id set
		// goes on to buildResultData.
		genSrcMap(resourceCheckIdSet, allResourceCheckIds, srcMap);
		//初始化主任务检查数据
		Long tagId = buildResultData(bizIdSet,resourceCheckIdSet); 
		//创建异步执行资源检查任务
		createJob(tagId, allResourceCheckIds, operateKey, srcMap);
	}
	
	/**
	 * 初始化检查结果数据
	 * @param bizIds
	 * @param resourceCheckIds
	 */
	private Long buildResultData(Set<Long> bizIds,Set<Long> resourceCheckIds) {
    	// Remote call to IResourceCheckBuildResult.buildResultData in msplan. Its return value is
    	// cast to Long and becomes the job's tagid.
    	return (Long)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IResourceCheckBuildResult", "buildResultData", new Object[]{bizIds, resourceCheckIds});
	}
	
	/**
	 * flow the resource check scheme
	 * source : subentity tag, target : the list of all resource check entity ID in this entity
	 * @param resourceCheckIds
	 * @param allResourceCheckIds
	 * @param srcMap
	 */
	private  void genSrcMap(Set<Long> resourceCheckIds, Set<Long> allResourceCheckIds, Map<Long, Set<Long>> srcMap) {
		QFilter qfilter = new QFilter("id", "in", resourceCheckIds);
		// The query joins the group check entry, so a scheme returns one row per entry item. For
		// example, scheme 10 with range B and items 21 and 22 gives rows (10,21) and (10,22), so
		// srcMap becomes 10→{10}, 21→{10}, 22→{10} and the id set becomes {10,21,22}.
		DynamicObjectCollection coll = this.queryResourceCheckByFilter(qfilter);
		for (DynamicObject entry : coll) {
			Long itemId = entry.getLong("id");
			addToLongMap(itemId, itemId,srcMap);
			allResourceCheckIds.add(itemId);
			// Only range B adds the entry items. For any other range, the scheme just maps to
			// itself.
			if("B".equals(entry.getString("checkrange"))) {
				Long subItemId = entry.getLong("subid");
				allResourceCheckIds.add(subItemId);
				addToLongMap(subItemId,itemId,srcMap);
			}
		}
	}
	
	/**
	 * 将值加入键对应的ID集合
	 * @param keyString
	 * @param value
	 * @param map
	 */
	private  void addToLongMap(Long  keyString, Long value,Map<Long, Set<Long>> map) {
		Set<Long> idSet = map.get(keyString);
		// Creates the set on first use of a key. Putting an existing set back has no further
		// effect.
		if(idSet == null) {
			idSet = new HashSet<Long>(16);
		}
		idSet.add(value);
		map.put(keyString, idSet);
	}
	
	
	/**
	 * 检索资源检查项目
	 * @param qfilter
	 */
	private DynamicObjectCollection queryResourceCheckByFilter(QFilter qfilter) {
		// The entry item id is aliased as subid, and the result entity number and main entity are
		// read as well.
		String selectFields = "id,checkrange,groupcheckentry.resourcecheckitem subid, resultentitynumber,mainentity";
		return QueryServiceHelper.query("msplan_resourcecheck",selectFields, new QFilter[] {qfilter});
	}
	
	/**
	 * 检索资源检查项目对应的结果实体
	 * @param subIdset
	 */
	private  Map<Long,String> queryResourceCheckResultEntityNumber(Set<Long> subIdset) {
		QFilter qfilter = new QFilter("id", "in", subIdset);
		DynamicObjectCollection coll = queryResourceCheckByFilter(qfilter);
		Map<Long,String> dataMap = new HashMap<Long,String>(16);
		for (DynamicObject entry : coll) {
			Long itemId = entry.getLong("id");
			// An empty result entity number falls back to msplan_checkresult.
			String resultentitynumber = getResultEntityNumber(entry.getString("resultentitynumber"));
			dataMap.put(itemId, resultentitynumber);
		}
		return dataMap;
	}
	
	/**
	 * 获取结果返回实体名称
	 * @param oldEntityNumber
	 * @return
	 */
	private String getResultEntityNumber(String oldEntityNumber) {
		return StringUtils.isEmpty(oldEntityNumber) ? "msplan_checkresult" : oldEntityNumber;
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		 String actionId = closedCallBackEvent.getActionId();
		 Object returnData = closedCallBackEvent.getReturnData();
		 // A close that carries no return data is ignored.
		 if(returnData == null) {
			 return;
		 }
		 String resourceCheckOp = getCacheResourceCheckOpKey();
		 // Only the close callback whose action id equals the cached op key, as set in createJob,
		 // is handled.
		 if(resourceCheckOp.equals(actionId)) {
			 handleTaskCallBack(closedCallBackEvent.getReturnData());
		 }
	}
	
	/**
	 * 
	 * 新增资源检查按钮
	 */
	public void addResourceCheckButton(int addIndex, String keyNumber, String keyName){
		//新增按钮到list页面
		Toolbar toolbarap = (Toolbar) this.getView().getControl(this.getToolBarAp());
		// Builds one toolbar item whose key and id are the op number and whose caption is the
		// scheme's op name.
		List<Map<String, Object>> items = new ArrayList<Map<String,Object>>(16);
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey(keyNumber);
        barItemAp.setId(keyNumber);
        barItemAp.setName(new LocaleString(keyName));
        items.add(barItemAp.createControl());
        // Any existing control with this key is removed before the insert, so only one button with
        // this key remains.
        toolbarap.deleteControls(new String[] {keyNumber});
        // Inserts at one position before the index passed in.
        toolbarap.insertControls(addIndex - 1, items);
	}
	
	/**
	 * 获取资源检查按钮数据
	 */
	public Map<String, Object> getExistsDataMap(String resourceCheckOpNumber, String resultFieldNumber){
		Map<String, Object> dataMap = new HashMap<String, Object>(16);
		// Reads the runtime form metadata of the bill entity. Only the list metadata inside its
		// basedata form parts is searched for the close button, the scheme button and a list
		// column whose field id equals the given result field.
		String formId = MetadataDao.getIdByNumber(this.getBizEntityId(), MetaCategory.Form);
		FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
		List<ControlAp<?>> controlAps = formMetadata.getItems();
		String tblCloseTag = this.getTblCloseTag();
		for (ControlAp<?> control : controlAps) {
			if (control instanceof BasedataFormAp) {
				BasedataFormAp baseDataFromAp = (BasedataFormAp) control;
				FormMetadata listMeta = baseDataFromAp.getListMeta();
				List<ControlAp<?>> listControlAps = listMeta.getItems();
				for (ControlAp<?> listcontrol : listControlAps) {
					if(listcontrol instanceof BarItemAp) {
						BarItemAp toolbarAp = (BarItemAp) listcontrol;
						if(tblCloseTag.equals(toolbarAp.getKey())) {
					    	dataMap.put(tblCloseTag, toolbarAp);
					    }
						if(resourceCheckOpNumber.equals(toolbarAp.getKey())){
							dataMap.put(resourceCheckOpNumber, toolbarAp);
						}
					}
					if(listcontrol instanceof ListColumnAp) {
						ListColumnAp columnAp = (ListColumnAp)listcontrol;
						if(resultFieldNumber.equals(columnAp.getListFieldId())){
							dataMap.put(resultFieldNumber, columnAp);
						}
					}
				}
			}
		}
		return dataMap;
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		super.billListHyperLinkClick(e);
		// Only clicks on column B are taken over; other links keep their default handling.
		if(e == null || e.getFieldName() == null) {
			return;
		}
		String fieldName = e.getFieldName();
		String resultColumn = getCacheResourceCheckResultColumnB();
		if(resultColumn == null || !resultColumn.equalsIgnoreCase(fieldName)) {
			return;
		}
		// Cancels the default link action before opening the result record.
		e.setCancel(true);
		BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)e.getHyperLinkClickEvent();
		ListSelectedRow currentRow = event.getCurrentRow();
		String idSetTag = this.getCacheResourceIdSetTag();
		boolean isIdTag = "id".equalsIgnoreCase(idSetTag);
		// With the id tag the row's primary key is the bill id; otherwise the entry primary key is
		// used.
		Long bizId = isIdTag ? (Long)(currentRow.getPrimaryKeyValue()) : (Long)(currentRow.getEntryPrimaryKeyValue());
		if(bizId == null || bizId.equals(0L)) {
			return;
		}
		
		Long bizResultId = queryLastCheckResultId(bizId,idSetTag,this.getCacheResourceCheckId());
		if(bizResultId == null || bizResultId.equals(0L)) {
			this.getView().showTipNotification(ResManager.loadKDString("未找到检查结果表的数据，请刷新后重试。", "BizResouceCheckCommonListPlugin_05", APPPARAM, new Object[0]));//The data of the check result table was not found, please refresh and try again．
			return;
		}
		
		//打开检查结果单据
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("msplan_bizbillcheckresult");
		showParameter.setPkId(bizResultId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(showParameter);
	}
	
	@Override
    public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// The result column is filled in memory, so a filter on it is taken out of the database
		// query and its operator and value are cached for getData.
		List<QFilter> filters =  e.getQFilters();
		String resultColumn = getCacheResourceCheckResultColumnA();
		if(StringUtils.isEmpty(resultColumn)) {
			return;
		}
		QFilter resultColumnFilter = null;
		//获取过滤条件，并将移除掉
		for (QFilter filter : filters) {
			String selectField =  filter.getProperty();
			//带子过滤条件
			List<QFilter.QFilterNest> allFilters = filter.getNests(true);
			for (QFilter.QFilterNest sub : allFilters) {
				QFilter qfSub = sub.getFilter();
				String subfieldNumber = qfSub.getProperty();
				// Matching uses contains, so a property that only includes the cached field name
				// also counts. A nested match is taken out of its parent filter's nests alone.
				// Removing the nested filter from the top-level list later leaves that list unchanged.
				if(subfieldNumber.contains(resultColumn)){
					resultColumnFilter = qfSub;
					allFilters.remove(sub);
					break;
				}
			}
			if(selectField.contains(resultColumn)){
				resultColumnFilter = filter;
				break;
			}
		}
		
		if(resultColumnFilter != null) {
			setCacheResourceFilterQCP(resultColumnFilter.getCP());
			Object value = resultColumnFilter.getValue();
			// A null or empty query value is cached as empty text; any other value is cast to
			// String.
			setCacheResourceFilterValue((value == null || value instanceof QEmptyValue) ? "" : (String)value );
			filters.remove(resultColumnFilter);
			// The conditions nested in it stay in the query.
			resultColumnFilter.getNests(false).forEach(nest -> filters.add(nest.getFilter()));
		} else {
			// Without a result-column filter, the cached operator and value are cleared, so
			// getData stops filtering.
			setCacheResourceFilterQCP("");
			setCacheResourceFilterValue("");
		}
	}
	
	private String getLastStr(String str, String chars) {
		// Keeps everything after the first occurrence of chars. For example, a.b.c with a dot
		// gives b.c, and text without a dot comes back unchanged.
		int firstDotIndex = str.indexOf(chars);

        if (firstDotIndex != -1) {
            str = str.substring(firstDotIndex + 1);
        }
        return str;
	}
}
