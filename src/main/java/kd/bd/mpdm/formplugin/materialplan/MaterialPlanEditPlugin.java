/*
 * Drives the material plan bill's edit form. It narrows the F7 lookup lists for the operator,
 * material, linked plan and entry fields. It keeps the three period fields mutually exclusive. It
 * rebuilds the "entry" grid from audited, enabled msplan_matplanscop records that match the
 * header's create org and material. This happens after binding and after audit, unaudit, submit or
 * unsubmit. Before save or submit, grid edits are written back to that scope record, and the
 * operation is cancelled if that write fails. All methods share the form's model and view. The
 * page cache holds the use org passed in when the form is opened from the material form.
 */
package kd.bd.mpdm.formplugin.materialplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.ControlUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Registers itself as the F7 listener for the header controls. The two entry controls get their
 * own method-reference listeners.
 */
public class MaterialPlanEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Keys of the three period fields; propertyChanged allows only one of them to hold a non-empty
	 * value.
	 */
	private static final String DYNAMIC_CYCLE = "dynamiccycle";
	private static final String FIXED_PERIOD = "fixedperiod";
	private static final String SPEC_PERIOD = "specifiedperiod";
	private static final String POLICY = "lotpolicy";
	private static final String USERORG = "useorg"; //使用组织
	/**
	 * Page cache key under which setInitializeData stores the use org id as a string.
	 */
	private static final String PAGECACHE_USEORG = "createOrg";
	private static final String MATERIAL_ATTR="materialattr";
	/**
	 * Option variable set on every save; its value is the same string as its name.
	 */
	private static final String PLAN_ISLOG="plan_islog";

	/**
	 * Custom parameter key; only a Boolean true value makes afterCreateNewData copy the use org
	 * into the header.
	 */
	public static final String OPENFROMMATERIAL = "openFromMaterial";
	public static final String PROP_SHOWCREATEORG = "showcreateorg";

	@Override
	public void registerListener(EventObject e) {
		// "operator" and both entry controls are fetched without a null check, so the form must
		// contain them; "masterid" and "materialplan" are optional.
		super.registerListener(e);
		BasedataEdit operatorEdit = this.getView().getControl("operator");
		operatorEdit.addBeforeF7SelectListener(this);

		if (this.getView().getControl("masterid") != null) {
			BasedataEdit masterBeaseEdit = this.getView().getControl("masterid");
			masterBeaseEdit.addBeforeF7SelectListener(this);
		}
		if (this.getView().getControl("materialplan") != null) {
			BasedataEdit materialplanEdit = this.getView().getControl("materialplan");
			materialplanEdit.addBeforeF7SelectListener(this);
		}
		BasedataEdit entryOperator = getView().getControl("entry_operator");
		entryOperator.addBeforeF7SelectListener(this::entryOperatorBeforeF7Select);
		BasedataEdit entrySupplyNetwork = getView().getControl("entry_supplynetwork");
		entrySupplyNetwork.addBeforeF7SelectListener(this::entrySupplyNetworkBeforeF7Select);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
		String key = basedataEdit.getKey();
		if ("operator".equals(key)) {
			// Collects the operator ids of every operator group that passes getOperatorF7Filters;
			// a null operator adds 0 to the set, and the list is then limited to these ids.
			Set<Long> set = new HashSet<>();
			DynamicObjectCollection col = QueryServiceHelper.query("bd_operatorgroup",
					"id,entryentity.operator operator", getOperatorF7Filters().toArray(new QFilter[0]));
			for (DynamicObject obj : col) {
				set.add(obj.get("operator") == null ? 0L : obj.getLong("operator"));
			}
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter filter = new QFilter("id", "in", set);
			formShowParameter.getListFilterParameter().getQFilters().add(filter);

		} else if ("masterid".equals(key)) {
			// Hides materials whose configproperties equals '3' from the material lookup.
			QFilter configpropertiesFilter = new QFilter("configproperties", "!=", '3');
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			formShowParameter.getListFilterParameter().getQFilters().add(configpropertiesFilter);
		} else if ("materialplan".equals(key)) {
			DynamicObject masterid = (DynamicObject) this.getModel().getValue("masterid");
			// With no material chosen, a notification is shown, but the event is not cancelled, so
			// the list opens without the exclusion filter.
			if (masterid == null) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("请先选择物料。", "MaterialPlanEditPlugin_4", "bd-mpdm-formplugin", new Object[0]));
				return;
			}
			// Keeps the header's own material out of the linked material plan lookup.
			QFilter notIdFilter = new QFilter("id", "!=", masterid.getPkValue());
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			formShowParameter.getListFilterParameter().getQFilters().add(notIdFilter);
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate op = (FormOperate) args.getSource();
		if (op == null) {
			return;
		}
		String key = op.getOperateKey();
		// The log flag is set for save only, while the scope write-back below runs for both save
		// and submit.
		if (StringUtils.equalsIgnoreCase(key, "save")) {
			op.getOption().setVariableValue(PLAN_ISLOG, PLAN_ISLOG);
		}
		if (StringUtils.equalsIgnoreCase(key, "save") || StringUtils.equalsIgnoreCase(key, "submit")) {
			boolean isSuccess = handlePlanScopeEntryChangedSave();
			if (!isSuccess) {
				args.setCancel(true);
			}
		}
	}

	/**
	 * For override imports onto an existing record, the imported material must equal the stored
	 * one. For example, stored masterid 100 and imported 200 cancels the row, with the imported
	 * material number in the message.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		String importtype = (String) e.getOption().get("importtype");
		IDataModel model = getModel();
		// The cast expects a long primary key; a new record has 0 and skips the check.
		long id = (long)model.getDataEntity().getPkValue();
		boolean fromDatabase = model.getDataEntity().getDataEntityState().getFromDatabase();

		if (id != 0L && fromDatabase && ("overridenew".equals(importtype) || "override".equals(importtype))) {
			DynamicObject mat = BusinessDataServiceHelper.loadSingleFromCache(id, model.getDataEntity().getDataEntityType().getName());
			if (mat != null && (mat.get("masterid") != null)) {
				Long oldMasterid = getDataId(mat.get("masterid"));
				DynamicObject material = model.getDataEntity().getDynamicObject("masterid");
				String number = material.getString("number");
				Long newMasterid = getDataId(material);
				if (!newMasterid.equals(oldMasterid)) {
					String error = String.format(
							ResManager.loadKDString("物料编码%s前后不一样，请保持物料一样。", "MaterialPlanEditPlugin_3",
									"bd-mpdm-formplugin", new Object[0]),
							number);
					e.setCancel(true);
					e.addCancelMessage(0, 0, error);
				}
			}
		}
	}


	/**
	 * Returns the id of a DynamicObject or a Long as given, and 0 for null or any other type, so a
	 * missing stored material compares as 0.
	 */
	public Long getDataId(Object object) {
		Long dataid = 0L;
		if (object instanceof DynamicObject) {
			DynamicObject data = (DynamicObject)object;
			dataid = data.getLong("id");
		} else if (object instanceof Long) {
			dataid = (Long)object;
		}
		return dataid;
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		// 新增单据时，设置指定周期不可编辑状态
		this.getView().setEnable(Boolean.valueOf(false), new String[] {"specifiedperiod"});

		FormShowParameter lsp = getView().getFormShowParameter();
		if (lsp == null) {
			return;
		}

		// Initialization runs only when the parameter is present as a Boolean and is true.
		if (lsp.getCustomParam(OPENFROMMATERIAL) instanceof Boolean) {
			boolean openFromMaterial = (boolean)lsp.getCustomParam(OPENFROMMATERIAL);
			//如果不是从物料编辑界面传递过来不进行后续操作
			if (!openFromMaterial) {
				return;
			}
			setInitializeData(lsp);
		}
	}

	/**
	 * The use org parameter must be non-null here, or toString fails.
	 */
	private void setInitializeData(FormShowParameter lsp) {
		//使用组织
		Object useOrgId = lsp.getCustomParam(USERORG);
		this.getPageCache().put(PAGECACHE_USEORG, useOrgId.toString());
		// The value is set between beginInit and endInit, so the change is applied as
		// initialization rather than as a user edit.
		this.getModel().beginInit();
		this.getModel().setValue(PROP_SHOWCREATEORG, useOrgId);
		this.getModel().endInit();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		loadMaterialScopeInfo();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Status-changing operations reload the grid so that it shows the scope records as stored
		// after the operation.
		Set<String> refreshMaterialPlanScopeOpSet = new HashSet<>(4);
		refreshMaterialPlanScopeOpSet.add("audit");
		refreshMaterialPlanScopeOpSet.add("unaudit");
		refreshMaterialPlanScopeOpSet.add("submit");
		refreshMaterialPlanScopeOpSet.add("unsubmit");

		String operateKey = args.getOperateKey();
		if (refreshMaterialPlanScopeOpSet.contains(operateKey)) {
			loadMaterialScopeInfo();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		List<String> list = new ArrayList<>();
		list.add(DYNAMIC_CYCLE);
		list.add(FIXED_PERIOD);
		list.add(SPEC_PERIOD);
		String name = e.getProperty().getName().toLowerCase();
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		// remove returns true only for the three period fields, and it also drops the edited key,
		// so the loop clears just the other two. Example: entering a dynamic cycle while the fixed
		// period holds a value sets the fixed and specified periods to null and shows the tip. A
		// BigDecimal zero counts as empty, so entering 0 clears nothing.
		if (list.remove(name)) {
			Object newValue = e.getChangeSet()[0].getNewValue();
			if (!isEmpty(newValue)) {
				boolean cleared = false;
				for (String s : list) {
					Object value = model.getValue(s);
					if (!isEmpty(value)) {
						cleared = true;
					}
					// Each null written here fires propertyChanged again with an empty value,
					// which clears nothing more.
					model.setValue(s, null);
				}
				if (cleared) {
					view.showTipNotification(ResManager.loadKDString("动态周期、固定周期、指定周期三者只允许填一个。","MaterialPlanEditPlugin_0", "bd-mpdm-formplugin", new Object[0]));
				}
			}
		}

		switch (name) {
			// The period fields are editable only for policy C. The specified period, partition
			// base and batch qty are cleared on every policy change, whatever the new value.
			case POLICY: {
				String newValue = (String) e.getChangeSet()[0].getNewValue();
				view.setEnable(Boolean.valueOf("C".equals(newValue)),
						new String[] {"specifiedperiod", "dynamiccycle", "fixedperiod"});// 批量策略为C时，周期字段才可编辑
				this.getModel().setValue(SPEC_PERIOD, null);
				this.getModel().setValue("partitionbase", null);
				this.getModel().setValue("batchqty", null);
				break;
			}

			// Looks up an audited, enabled manufacturing info record for the new material and the
			// header's create org, and copies its material attribute into the header.
			case "masterid": {
				//若物料选项改变后，如果单据头上有维护物料-物料计划属性，则按照物料-物料计划属性已维护的规划类型带出来
				DynamicObject material = (DynamicObject)e.getChangeSet()[0].getNewValue();
				DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
				if (material != null && createorg != null) {
					QFilter qFilterStatus = new QFilter("status", "=", "C");
					QFilter qFilterEnable = new QFilter("enable", "=", "1");
					QFilter qFilterMaterials = new QFilter("masterid", "=", material.getPkValue());
					QFilter qFilterCreateorg = new QFilter("createorg", "=", createorg.getPkValue());
					QFilter[] filters = new QFilter[] {qFilterStatus, qFilterEnable, qFilterMaterials, qFilterCreateorg};

					String selectProperties = "id,masterid,materialattr,createorg";
					Map<Object, DynamicObject> materialmftinfos =
							BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", selectProperties, filters);
					Iterator iterator = materialmftinfos.values().iterator();
					DynamicObject materialmftinfo;
					DynamicObject mftmaterial;
					DynamicObject mftCreateorg;
					// Walks the loaded records until one's material and create org primary keys
					// both match. If none matches, the whole handler returns and materialattr
					// stays unchanged.
					do {
						if (!iterator.hasNext()) {
							return;
						}
						materialmftinfo = (DynamicObject)iterator.next();
						mftmaterial = materialmftinfo.getDynamicObject("masterid");
						mftCreateorg = materialmftinfo.getDynamicObject("createorg");
					} while (!material.getPkValue().equals(mftmaterial.getPkValue()) || !createorg.getPkValue().equals(mftCreateorg.getPkValue()));

					// Setting materialattr fires propertyChanged again, and the MATERIAL_ATTR case
					// then reapplies the supply network control.
					this.getModel().setValue("materialattr", materialmftinfo.getString("materialattr"));
				}
				break;
			}
			case MATERIAL_ATTR: {
				setEntrySupplyNetworkVisibleAndLock();
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// These are the grid fields that loadMaterialScopeInfo fills; they are passed to
		// ControlUtil.setEntryFieldBizChanged before the form closes.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		List<String> propertiesSrc = Arrays.asList("entry_planscope_name", "entry_plantype",
				"entry_operator", "entry_supplynetwork", "entry_is_used",
				"entry_matplanscopid", "entry_planscopeid");
		ControlUtil.setEntryFieldBizChanged(dataEntity, "entry", propertiesSrc);
	}

	/**
	 * 判断是否为空，当入参是BigDecimal时，按是否为零判断
	 * @param newValue
	 * @return
	 */
	private Boolean isEmpty(Object newValue) {
		if (newValue == null) {
			return true;
		}
		if (newValue instanceof BigDecimal) {
			return ((BigDecimal) newValue).compareTo(BigDecimal.ZERO) == 0;
		}
		// Any other type, including an empty string, counts as non-empty.
		return false;
	}

	/**
	 *  根据物料计划单据上的创建组织、物料，倒填物料计划范围关系表
	 */
	private void loadMaterialScopeInfo() {
		DynamicObject createOrg = (DynamicObject)this.getModel().getValue("createorg");
		DynamicObject material = (DynamicObject)this.getModel().getValue("masterid");
		if (createOrg != null && material != null) {
			// The grid is cleared only when both header values are set; otherwise its rows are
			// left untouched.
			this.getModel().deleteEntryData("entry");
			QFilter[] filters = {
					new QFilter("createorg", "=", createOrg.getPkValue()),
					new QFilter("material", "=", material.getPkValue()),
					new QFilter("status", "=", "C"),
					new QFilter("enable", "=", "1")
			};
			// The select flattens the entrymatplanscop entries, so one scope record can give
			// several rows, each with the same record id in entry_matplanscopid.
			String select = "id,entrymatplanscop.planscope.id planscopeid,entrymatplanscop.planscope.name planscope_name," +
					"entrymatplanscop.plantype plantype,entrymatplanscop.operator operator," +
					"entrymatplanscop.supplynetwork supplynetwork,entrymatplanscop.reorder reorder," +
					"entrymatplanscop.max max,entrymatplanscop.min min," +
					"entrymatplanscop.consexterneeds consexterneeds,entrymatplanscop.start_useing start_useing";
			AbstractFormDataModel model = (AbstractFormDataModel) getModel();
			// The rows are created between beginInit and endInit, so the generated values go into
			// the grid as initialization.
			model.beginInit();
			TableValueSetter vs = new TableValueSetter("seq", "entry_planscope_name", "entry_plantype",
					"entry_operator", "entry_supplynetwork",
					"entry_is_used", "entry_matplanscopid", "entry_reorder",
					"entry_max", "entry_min", "entry_consexterneeds", "entry_planscopeid");
			// The sequence starts at 1 and rises by one for each returned row, in dataset order.
			int seq = 1;
			// try-with-resources closes the DataSet even if building a row throws.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_matplanscop", select, filters, null)) {
				for (Row row : dataSet) {
					vs.addRow(seq++, row.get("planscope_name"), row.get("plantype"),
							row.get("operator"), row.get("supplynetwork"),
							row.get("start_useing"), row.get("id"), row.get("reorder"),
							row.get("max"), row.get("min"), row.get("consexterneeds"), row.get("planscopeid"));
				}
			}
			model.batchCreateNewEntryRow("entry", vs);
			model.endInit();
			// After init mode the grid is refreshed explicitly before the supply network lock is
			// applied to the new rows.
			getView().updateView("entry");
			// 设置“供货网络”控制
			this.setEntrySupplyNetworkVisibleAndLock();
		}
	}

	/**
	 * 设置“供货网络”控制
	 */
	private void setEntrySupplyNetworkVisibleAndLock(){
		String materialAttr = (String) this.getModel().getValue(MATERIAL_ATTR);
		this.getView().updateView("entry");
		// Only the material attribute 10060 leaves the supply network editable; any other value,
		// including null, locks it and clears it on every row.
		if("10060".equals(materialAttr)) {
			// 可编辑
			DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("entry");
			for (int i = 0; i < entry.size(); i++) {
				this.getView().setEnable(Boolean.TRUE, i, new String[]{"entry_supplynetwork"});
			}
		}else {
			// 不可编辑并清空
			DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("entry");
			for (int i = 0; i < entry.size(); i++) {
				this.getView().setEnable(Boolean.FALSE, i, new String[]{"entry_supplynetwork"});
				this.getModel().setValue("entry_supplynetwork",null,i);
			}
		}
	}

	private boolean handlePlanScopeEntryChangedSave() {
		Map<String, String> modifiableFieldMap = getModifiableMaterialPlanScopeFieldMap();
		int size = this.getModel().getEntryRowCount("entry");
		if (size <= 0) {
			return true;
		}
		// The scope record id is read from the first grid row only. An id of 0, or one with no
		// stored record, skips syncing and lets the operation go on.
		long materialPlanScopeId = (long)this.getModel().getValue("entry_matplanscopid", 0);
		if (materialPlanScopeId > 0 && QueryServiceHelper.exists("msplan_matplanscop", materialPlanScopeId)) {
			DynamicObject materialPlanScope = BusinessDataServiceHelper.loadSingle(materialPlanScopeId, "msplan_matplanscop");
			DynamicObjectCollection materialPlanScopeEntry = materialPlanScope.getDynamicObjectCollection("entrymatplanscop");
			boolean isChange = false;
			// Each grid row is matched to the first scope entry line with the same plan scope id,
			// and rows with no match are skipped. Example: grid entry_max 50 against a stored max
			// of 40 writes 50 and marks the record changed. Objects.equals on BigDecimal compares
			// scale, so 40 against 40.00 also counts as a change.
			for (int i = 0; i < size; i++) {
				long planScopeId = (long)this.getModel().getValue("entry_planscopeid", i);
				for (DynamicObject row : materialPlanScopeEntry) {
					long rowPlanScopeId = row.getLong("planscope_id");
					if (rowPlanScopeId != planScopeId) {
						continue;
					}

					for (Map.Entry<String, String> fieldEntry : modifiableFieldMap.entrySet()) {
						Object newValue = this.getModel().getValue(fieldEntry.getKey(), i);
						String materialPlanScopeField = fieldEntry.getValue();
						Object oldValue = row.get(materialPlanScopeField);
						if (!Objects.equals(oldValue, newValue)) {
							row.set(materialPlanScopeField, newValue);
							isChange = true;
						}
					}
					break;
				}
			}
			if (isChange) {
				OperateOption operateOption = OperateOption.create();
				// The record is saved only when some field differs, with updateByMaterialPlan set
				// in the option.
				operateOption.setVariableValue("updateByMaterialPlan", "true");
				OperationResult saveResult = SaveServiceHelper.saveOperate("msplan_matplanscop", new DynamicObject[]{materialPlanScope}, operateOption);
				// On failure, every error and validation message is joined with newlines into one
				// tip. Returning false makes beforeDoOperation cancel the save or submit.
				if (!saveResult.isSuccess()) {
					String errMsg = saveResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("物料与计划范围关系表同步修改失败：\n%s", "MaterialPlanEditPlugin_2", "bd-mpdm-formplugin", new Object[0])
							, errMsg) );
					return false;
				}
				this.getView().showSuccessNotification(ResManager.loadKDString("物料与计划范围关系表同步修改成功。", "MaterialPlanEditPlugin_1", "bd-mpdm-formplugin", new Object[0]));
			}
			return true;
		}
		return true;
	}

	/**
	 * Maps each grid field to the scope entry field it writes back to. The plan scope name and
	 * both id columns are not in the map, so they are never copied back.
	 */
	private Map<String, String> getModifiableMaterialPlanScopeFieldMap() {
		Map<String, String> fieldMap = new HashMap<>(4);
		fieldMap.put("entry_plantype", "plantype");
		fieldMap.put("entry_operator", "operator");
		fieldMap.put("entry_supplynetwork", "supplynetwork");
		fieldMap.put("entry_is_used", "start_useing");
		fieldMap.put("entry_reorder", "reorder");
		fieldMap.put("entry_max", "max");
		fieldMap.put("entry_min", "min");
		fieldMap.put("entry_consexterneeds", "consexterneeds");
		return fieldMap;
	}

	private List<QFilter> getOperatorF7Filters() {
		List<QFilter> qFilterList = new ArrayList<>(4);
		DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
		// With no create org the filter only requires a positive createorg. With an org set, the
		// platform's base data filter for operator groups of that org is used instead.
		QFilter qFilter = new QFilter("createorg", ">", 0L);
		if (createOrg != null) {
			qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", createOrg.getLong("id"));
		}
		// Also limits the search to enabled "JHZ" operator groups whose operator lines are not
		// invalid.
		QFilter qFilter1 = new QFilter("operatorgrouptype", "=", "JHZ");
		QFilter qFilter2 = new QFilter("enable", "=", '1');
		QFilter qFilter3 = new QFilter("entryentity.invalid", "=", false);
		qFilterList.add(qFilter);
		qFilterList.add(qFilter1);
		qFilterList.add(qFilter2);
		qFilterList.add(qFilter3);
		return qFilterList;
	}

	private void entryOperatorBeforeF7Select(BeforeF7SelectEvent e) {
		// Uses the same operator group filters as the header operator lookup, but the ids are
		// added through addCustomQFilter.
		DynamicObjectCollection value = QueryServiceHelper.query("bd_operatorgroup", "entryentity.operator.id", getOperatorF7Filters().toArray(new QFilter[0]));
		List<Long> operatorIdList = value.stream().map(v -> v.getLong("entryentity.operator.id")).collect(Collectors.toList());
		e.addCustomQFilter(new QFilter("id","in", operatorIdList));
	}

	private void entrySupplyNetworkBeforeF7Select(BeforeF7SelectEvent e) {
		DynamicObject createOrg = (DynamicObject)this.getModel().getValue("createorg");
		// With no create org, no filter is added and every supply network is listed.
		if (createOrg != null) {
			long id = createOrg.getLong("id");
			QFilter qFilter = new QFilter("createorg", "=", id);
			e.addCustomQFilter(qFilter);
		}
	}
}
