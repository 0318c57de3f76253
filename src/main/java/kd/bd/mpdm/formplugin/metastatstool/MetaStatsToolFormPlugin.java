/*
 * Builds a field-statistics grid over form metadata. The user picks apps and/or entities plus a
 * table of match rules, and the search operation lists every field that satisfies all rules. After
 * the "serachinfo" operation succeeds, doSearch resolves the pages to scan through
 * getPagesInfoMaps and a direct query on the metadata tables. It loads each page's entity types
 * and passes every property to setEntryRow, which applies the rules and writes a result row on a
 * full match. The type list from getPropTypeLst fills the rule-type combo after binding and
 * supplies the type captions written to result rows.
 */
package kd.bd.mpdm.formplugin.metastatstool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 元数据统计工具
 */
public class MetaStatsToolFormPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(MetaStatsToolFormPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both listeners must be registered here, or beforeF7Select would never run for the
		// "entitynum" picker.
		Toolbar mbar = this.getView().getControl("toolbarap");
		mbar.addItemClickListener(this);
		MulBasedataEdit mulBasedataEdit = this.getView().getControl("entitynum");
		mulBasedataEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//设置字段值到combox中，得等绑定数据之后
		this.setPropCombox();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String oprKey = source.getOperateKey();
		switch (oprKey) {
		case "serachinfo":
			OperationResult res = args.getOperationResult();
			// A failed search aborts with the joined error text, so doSearch runs only after a
			// successful operation or one with no result.
			if (res != null && !res.isSuccess()) {
				throw new KDBizException(this.getOperationResultError(res));
			}
			//获取数据，设置值
			this.doSearch();
			break;

		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	/**
	 * 下拉框添加前置事件，
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String propName = evt.getProperty().getName();
		switch (propName) {
		case "entitynum":
			/**
			 * 下拉元模型数据只能下拉当前应用下的元模型
			 */
			MulBasedataDynamicObjectCollection mulbasedataapp = (MulBasedataDynamicObjectCollection) this.getModel()
					.getValue("mulbasedataapp");
			List<Object> appidLst = DyObjUtils.getMulBasedataIdLst(mulbasedataapp);
			// 如果当前应用有值
			if (!appidLst.isEmpty()) {
				QFilter qFilter = new QFilter("bizappid", QCP.in, appidLst);
				ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
				showParameter.getListFilterParameter().setFilter(qFilter);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 查询
	 */
	private void doSearch() {
		IDataModel md = this.getModel();
		IFormView fv = this.getView();
		List<Map<String, String>> pagesInfoMaps = getPagesInfoMaps(md);
		//规则匹配
		DynamicObjectCollection rlMatch = md.getEntryEntity("entryentity_rule");
		// Rules are grouped by their field type, and rules with no type are dropped, so they are
		// never applied.
		Map<String, List<DynamicObject>> rlMap = rlMatch.stream().filter(p -> p.getString("rl_proptype") != null)
				.collect(Collectors.groupingBy(p -> p.getString("rl_proptype")));
		Map<String, String[]> propMap = this.getPropTypeMap();
		// Old rows are deleted first, so each search replaces earlier results instead of appending
		// to them. The grid is refreshed once by updateView after endInit.
		md.beginInit();
	    md.deleteEntryData("entryentity");
		for (Map<String, String> pagesInfo : pagesInfoMaps) {
			String pageNumber = pagesInfo.get("pageNumber");
			try {
				// A failure loading one page is logged and the loop moves on, so one bad entity
				// does not stop the scan. The inner catch does the same for each property.
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(pageNumber);
				Map<String, EntityType> mapEntrys = mainEntityType.getAllEntities();
				for (Map.Entry<String, EntityType> entry : mapEntrys.entrySet()) {
					EntityType entityType = entry.getValue();
					DataEntityPropertyCollection props = entityType.getProperties();
					for (int i = 0; i < props.size(); i++) {
						IDataEntityProperty prop = props.get(i);
						//开始设置分录，统计字段存在的实体。
						try {
							this.setEntryRow(md, rlMap, pagesInfo, prop, propMap);
						} catch (Exception ex) {
							logger.error(ex);
						}
					}
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		md.endInit();
		fv.updateView("entryentity");
	}

	/**
	 * 按规则匹配字段，全部规则匹配成功时写入统计分录
	 */
	private void setEntryRow(IDataModel md, Map<String, List<DynamicObject>> rlMap, Map<String, String> pagesInfo,
			IDataEntityProperty prop, Map<String, String[]> propMap) {
		String pageNumber = pagesInfo.get("pageNumber");
		String cloudId = pagesInfo.get("cloudId");
		String appId = pagesInfo.get("appId");
		// Rules are looked up by the property's lower-cased class simple name. For example, a
		// property of class AmountProp uses the key "amountprop", matching the combo values from
		// getPropTypeLst.
		String propclassName = prop.getClass().getSimpleName().toLowerCase();
		
		List<DynamicObject> propMatchRLLst = rlMap.get(propclassName);
		List<DynamicObject> alltypeRLLst = rlMap.get("alltype");
		//有全部类型
		if ( alltypeRLLst != null ) {
			List<DynamicObject> propMatchRLLstNew = new ArrayList<DynamicObject>(16);
			if (propMatchRLLst == null) {
				propMatchRLLst = propMatchRLLstNew;
			}
			for (DynamicObject alltypeRL : alltypeRLLst) {
				DynamicObject alltypeRLClone = (DynamicObject)OrmUtils.clone(alltypeRL, false,true);
				//全类型@意味着是所有字段类型
				alltypeRLClone.set("rl_proptype", propclassName);
				propMatchRLLst.add(alltypeRLClone);
			}
			//全部类型的追加到处理列表
			propMatchRLLst.addAll(propMatchRLLstNew);
		}
		LocaleString  dispName = prop.getDisplayName();
		String propCaption = "";
		if ( dispName != null ) {
			propCaption = dispName.getLocaleValue();
		}
		// A property with neither type-specific rules nor "alltype" rules is skipped.
		if ( propMatchRLLst == null ) {
			return;
		}
		//没有因为只有外键ID,但是名称存在的才往下走
		if ( prop.getName() != null && prop.getName().contains("_id") && StringUtils.isBlank(propCaption)) {
			return;
		}
		// All rules must match. The loop stops at the first failing rule, and a row is written
		// only if matchFlag is still true afterwards. An empty rule list leaves matchFlag false,
		// so no row is written.
		boolean matchFlag = false;
		for (DynamicObject propMatcRL : propMatchRLLst) {
			String cmptype = propMatcRL.getString("cmptype");
			String comp = propMatcRL.getString("comp");
			String propVal = propMatcRL.getString("prop_val");
			if (StringUtils.isBlank(propVal)) {
				propVal = "";
			}
			// 获取当前匹配的value
			String cuMatchVal = this.getCurMatchVal(prop, cmptype);
			//如果是所有的类型的话，名称处理需要重新定义
			if ("bytype".equals(cmptype)) {
				propVal = prop.getClass().getSimpleName().toLowerCase();
				comp = "1";
			}
			// Code "1" is case-insensitive equality. Codes "2" and "3" are case-sensitive contains
			// and not-contains checks, and any other code fails the rule. Example: with "byname",
			// caption "Order qty" and rule value "qty", code "2" passes and code "3" fails. A
			// blank rule value becomes "", which code "2" always passes and code "3" always fails.
			switch (comp) {
			case "1"://等于
				if (StringUtils.equalsIgnoreCase(cuMatchVal, propVal)) {
					matchFlag = true;
				} else {
					matchFlag = false;
				}
				break;
			case "2"://包含
				if (cuMatchVal.contains(propVal)) {
					matchFlag = true;
				} else {
					matchFlag = false;
				}
				break;
			case "3"://不包含
				if (!cuMatchVal.contains(propVal)) {
					matchFlag = true;
				} else {
					matchFlag = false;
				}
				break;
			default:
				matchFlag = false;
				break;
			}
			if (!matchFlag) {
				break;
			}
		}
		if (!matchFlag) {
			return;
		}
		// 添加行,匹配成功的才写入分录
		int[] indexrowsOne = md.batchCreateNewEntryRow("entryentity", 1);
		int indexRow = indexrowsOne[0];
		md.setValue("prop_key", prop.getName(), indexRow);
		md.setValue("prop_name", propCaption, indexRow);
		md.setValue("ischeck", matchFlag, indexRow);
		md.setValue("entitynumber", pageNumber, indexRow);
		md.setValue("cloud", cloudId, indexRow);
		md.setValue("app", appId, indexRow);
		// Types known to getPropTypeMap show as "key&&caption", e.g. "qtyprop&&" followed by its
		// caption. Other types show only the lower-cased class name.
		String[] propTypeAraay = propMap.get(propclassName);
		if (propTypeAraay != null ) {
			md.setValue("propname", String.format("%s&&%s", propTypeAraay[0], propTypeAraay[1]), indexRow);
		}else{
			md.setValue("propname", propclassName, indexRow);
		}
	}

	/**
	 * 获取当前value
	 * 
	 * @param prop
	 * @param cmptype
	 * @return
	 */
	private String getCurMatchVal(IDataEntityProperty prop, String cmptype) {
		// Any cmptype other than the three handled ones, or a "byname" property with no display
		// name, yields "".
		String matchVal = "";
		switch (cmptype) {
		case "byname":
			LocaleString dispName = prop.getDisplayName();
			if (dispName != null) {
				matchVal = dispName.getLocaleValue();
			}
			break;
		case "bykey":
			matchVal = prop.getName();
			break;
		case "bytype":
			matchVal = prop.getClass().getSimpleName().toLowerCase();
			break;
		default:
			break;
		}
		return matchVal;
	}

	private List<Map<String, String>> getPagesInfoMaps(IDataModel dataModel) {
		MulBasedataDynamicObjectCollection mulbasedataapp = (MulBasedataDynamicObjectCollection) dataModel
				.getValue("mulbasedataapp");
		MulBasedataDynamicObjectCollection entitynumCol = (MulBasedataDynamicObjectCollection) dataModel
				.getValue("entitynum");
		// When "ismenu" is set, the form numbers of every chosen app's menu items are collected as
		// candidate entities.
		Boolean ismenu = DynamicObjDataUtil.getDataModelBooleanData(dataModel, "ismenu");
		List<Object> appIdList = new ArrayList<>(16);
		List<Object> entitidLst = new ArrayList<>(16);
		for (DynamicObject dynamicObject : mulbasedataapp) {
			appIdList.add(dynamicObject.get("fbasedataid_id"));
			if (ismenu) {
				AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(dynamicObject.getString("fbasedataid_id"), false);
				List<AppMenuElement> menuElements = metadata.getAppMenus();
				// 获取所有的元模型id
				for (AppMenuElement menuElement : menuElements) {
					if ( menuElement.getFormNumber() != null) {
						entitidLst.add(menuElement.getFormNumber());
					}
				}
			}
		}
		// 如果选择了元模型，那么就以元模型为准
		if (entitynumCol.size() > 0) {
			entitidLst.clear();
		}
		for (DynamicObject dynamicObject : entitynumCol) {
			Object entitNum = dynamicObject.get("fbasedataid_id");
			if (!entitidLst.contains(String.valueOf(entitNum))) {
				entitidLst.add(entitNum);
			}
		}
		// With both lists empty, getPagesInfo adds no condition and returns every main entity in
		// the metadata tables.
		List<Map<String, String>> pagesInfoList = this.getPagesInfo(appIdList.toArray(), entitidLst.toArray());
		return pagesInfoList;
	}

	/**
	 * 查询所有页面信息
	 * 
	 * @param appIdArray
	 * @return
	 */
	private List<Map<String, String>> getPagesInfo(Object[] appIdArray, Object[] entitidLst) {
		StringBuilder sqlStr = new StringBuilder(
				"select a.fdentityid pageId ,a.fid pageNumber, b.fid appId, b.fnumber appNumber, "
						+ "c.fid cloudId, c.fnumber cloudNumber from t_meta_mainentityinfo a "
						+ "inner join t_meta_bizapp b on a.fbizappid = b.fid "
						+ "inner join t_meta_bizcloud c on b.fbizcloudid = c.fid ");
		// The entity-number condition is added together with the app condition, or alone, with
		// the numbers as parameters, when no app is chosen.
		Object[] params = new Object[0];
		// App ids are written into the SQL text as a quoted list, and entity ids further narrow
		// them. With no app, three entity ids give "a.fid in (?,?,?)" with the ids bound as
		// parameters.
		if (appIdArray != null && appIdArray.length > 0) {
			sqlStr.append("where b.fid in ('");
			sqlStr.append(StringUtils.join(appIdArray, "','")).append("')");
			if (entitidLst.length > 0) {
				sqlStr.append(" and a.fid in ('");
				sqlStr.append(StringUtils.join(entitidLst, "','")).append("')");
			}
		} else if (entitidLst.length > 0) {
			sqlStr.append("where a.fid in (").append(String.join(",", Collections.nCopies(entitidLst.length, "?"))).append(")");
			params = entitidLst;
		}
		// Ordering by cloud number, app number, then entity id fixes the scan order, which becomes
		// the row order of the result grid.
		sqlStr.append(" order by c.fnumber,b.fnumber,a.fid");
		// Each result row becomes a map keyed by the column aliases. setEntryRow reads pageNumber,
		// cloudId and appId from it.
		List<Map<String, String>> rs = DB.query(DBRoute.of("sys.meta"), sqlStr.toString(), params, rs1 -> {
			List<Map<String, String>> list = new ArrayList<>(16);
			while (rs1.next()) {
				Map<String, String> map = new HashMap<>(8);
				map.put("pageId", rs1.getString(1));
				map.put("pageNumber", rs1.getString(2));
				map.put("appId", rs1.getString(3));
				map.put("appNumber", rs1.getString(4));
				map.put("cloudId", rs1.getString(5));
				map.put("cloudNumber", rs1.getString(6));
				list.add(map);
			}
			return list;
		});
		return rs;
	}


	private void setPropCombox(){
		List<String[]> propComboList = this.getPropTypeLst();
		List<ComboItem> curComboList = new ArrayList<>(16);
		List<ValueMapItem> curComboModelList = new ArrayList<>(16);
		// Each type becomes a caption of the form "name(key)". The same values go to the view's
		// combo control and to the model's ComboProp, so both accept the same rule types.
		for (String[] item : propComboList) {
			String itemStr = item[0];
			String itemName = item[1];
			String itemNameStr = itemName + "(" + itemStr + ")";
			ComboItem comItem = new ComboItem();
			LocaleString setItemName = new LocaleString(itemNameStr);
			comItem.setValue(itemStr);
			comItem.setCaption(setItemName);
			curComboList.add(comItem);
			
			ValueMapItem valueMapItem = new ValueMapItem();
			valueMapItem.setValue(itemStr);
			valueMapItem.setName(setItemName);
			curComboModelList.add(valueMapItem);
		}
		ComboEdit biztypeCombo = (ComboEdit) this.getView().getControl("rl_proptype");
		biztypeCombo.setComboItems(curComboList);
		
		ComboProp property = (ComboProp) this.getModel().getProperty("rl_proptype");
		property.setComboItems(curComboModelList);
	}
	
	private List<String[]> getPropTypeLst(){
		List<String[]> propComboList = new ArrayList<>();
		propComboList.add( new String[] { "textprop" ,  ResManager.loadKDString("文本", "MetaStatsToolFormPlugin_0", "mmc-pom-formplugin", new Object[] { }) });
		propComboList.add( new String[] { "mulilangtextprop" ,  ResManager.loadKDString("多语言文本", "MetaStatsToolFormPlugin_10", "mmc-pom-formplugin", new Object[] { }) });
		propComboList.add( new String[] { "qtyprop" , ResManager.loadKDString("数量", "MetaStatsToolFormPlugin_1", "mmc-pom-formplugin", new Object[] { }) });
		propComboList.add( new String[] { "amountprop" ,  ResManager.loadKDString("金额", "MetaStatsToolFormPlugin_2", "mmc-pom-formplugin", new Object[] { }) });
		propComboList.add( new String[] { "priceprop" ,  ResManager.loadKDString("单价", "MetaStatsToolFormPlugin_3", "mmc-pom-formplugin", new Object[] { }) });
		propComboList.add( new String[] { "unitprop" ,  ResManager.loadKDString("单位", "MetaStatsToolFormPlugin_9", "mmc-pom-formplugin", new Object[] { }) });
		propComboList.add( new String[] { "datetimeprop" , ResManager.loadKDString("时间", "MetaStatsToolFormPlugin_4", "mmc-pom-formplugin", new Object[] { }) });
		propComboList.add( new String[] { "createdateprop" ,  ResManager.loadKDString("创建时间", "MetaStatsToolFormPlugin_5", "mmc-pom-formplugin", new Object[] { }) });
		// "datetimeprop" appears twice, so the combo shows two entries with one value. In
		// getPropTypeMap this later caption replaces the earlier one.
		propComboList.add( new String[] { "datetimeprop" , ResManager.loadKDString("审核时间", "MetaStatsToolFormPlugin_6", "mmc-pom-formplugin", new Object[] { }) });
		propComboList.add( new String[] { "modifydateprop" ,  ResManager.loadKDString("修改时间", "MetaStatsToolFormPlugin_7", "mmc-pom-formplugin", new Object[] { }) });
		// "alltype" is not a property class name. setEntryRow copies rules of this type onto
		// whatever field type is being checked.
		propComboList.add( new String[] { "alltype" ,  ResManager.loadKDString("所有类型", "MetaStatsToolFormPlugin_8", "mmc-pom-formplugin", new Object[] { }) });
		return propComboList;
	}
	
	private Map<String, String[]> getPropTypeMap(){
		List<String[]> propTypeList = this.getPropTypeLst();
		Map<String, String[]> propTypeMap = new HashMap<>(16);
		for (String[] propTypeArray : propTypeList) {
			// Keys are the lower-cased type names that setEntryRow looks up; a repeated key keeps
			// its last array.
			propTypeMap.put(propTypeArray[0], propTypeArray);
		}
		return propTypeMap;
	}
	
	
	
	/**
     * 获取错误信息
     *
     * @param opRes :操作结果
     * @return 返回错误信息
     */
    private String getOperationResultError(OperationResult opRes) {
        StringBuilder sbErr = new StringBuilder();
        List<IOperateInfo> errorInfos = opRes.getAllErrorOrValidateInfo();
        // 遍历循环
        if (!errorInfos.isEmpty()) {
            for (IOperateInfo errInfo : errorInfos) {
                String errStrLine = String.format("%s", errInfo.getMessage());
                sbErr.append(errStrLine);
                sbErr.append("\r\n");
            }
        }
        // 没有错误明细且操作失败时，取操作结果的消息
        else if (!opRes.isSuccess()) {
            // 因为依旧有可能getMessage包含了错误信息，但是可以不换行。
            String errStrLine = (opRes.getMessage() == null ? "" : opRes.getMessage());
            if (errStrLine.length() > 0) {
                sbErr.append(errStrLine);
                sbErr.append("\r\n");
            }
        }
        return sbErr.toString();
    }

}
