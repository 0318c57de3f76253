/*
 * Builds a batch-maintenance form whose "entryentity" grid mirrors the entry rows of a target bill
 * type. At load it clones the target's entry properties, plus chosen header properties, into the
 * form's entity type. It copies the target's designer grid layout into a custom control and moves
 * the target's enabled entry rules onto the grid. Rows arrive from custom parameters at creation
 * or from a modal multi-select list of the target. Each selection is filtered against rows already
 * shown, locked per entry and per bill through BatchMaintainHelper, then copied field by field.
 * Locks are released on row delete, confirmed org switch and close, while subclass hooks and
 * LifeCycleForBatchMaintain extensions rerun after loads, edits and operations.
 */
package kd.bd.mpdm.formplugin.batchmaintain;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.BatchMaintainHelper;
import kd.bd.mpdm.business.helper.bean.BillMutexInfo;
import kd.bd.mpdm.common.consts.BatchMaintainConsts;
import kd.bd.mpdm.common.enums.BatchMaintainChangeType;
import kd.bd.mpdm.common.enums.TriggerEventType;
import kd.bd.mpdm.common.ext.LifeCycleForBatchMaintain;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.rule.AbstractRule;
import kd.bos.entity.rule.BR;
import kd.bos.entity.rule.RuleContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.form.BinderMap;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.converter.FormMetadataConverter;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.form.FormRuleContainer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Subclasses supply the three entity names below; the grid key "entryentity" is fixed everywhere
 * in this class.
 */
public abstract class AbstractBatchMaintainTpl extends AbstractFormPlugin {
	/**
	 * Filled by getTargetRule with the dependency fields of every copied rule; getEntityType calls
	 * getTargetRule before reading it, and the set is never cleared, so repeated calls only add to
	 * it.
	 */
	private Set<String> ruleDepKeys = new HashSet<>();

	/**
	 * Number of the target bill entity; used for metadata, rules, the query list and extension
	 * lookup.
	 */
	protected abstract String getTargetEntityName();

	/**
	 * Key of the entry inside the target whose rows become rows of the batch grid.
	 */
	protected abstract String getTargetEntryName();

	/**
	 * Number of the batch form itself; used as the local cache namespace and to read the form's
	 * own designer "entryentity".
	 */
	protected abstract String getBatchMaintainEntityName();

	/**
	 * Called in getEntryAp for each copied header field ap and each target entry item before it
	 * joins the grid layout; because that layout is cached per batch entity, a change here applies
	 * to every page of the form.
	 */
	protected void modifyControlAp(ControlAp ap) {
		// 子类修改ap
	}

	/**
	 * 改为动态字段，但是业务对象需要单据头和批量修改单在Target对象和批量修改单新增字段
	 * 
	 * @return 关联的字段
	 */
	protected Set<String> getLinkedHeadField() {
		// Header fields named here get both a data property in getEntityType and a grid column in
		// getEntryAp.
		return Collections.emptySet();
	}

	/**
	 * Called by showQueryForm with the chosen org id; the returned list is passed to each
	 * extension's dealTargetListFilter and then appended to the list form's filters, and a null
	 * result adds nothing.
	 */
	protected List<QFilter> genQFilter(Long orgId) {
		return Collections.emptyList();
	}

	/**
	 * Hook run in showEntry after ids already in the grid are dropped and before bills are
	 * trimmed, so it may add or remove ids in selectEntryIds.
	 */
	protected void processSelectDate(DynamicObject[] billEntitys, Set<Long> selectEntryIds) {

	}

	/**
	 * Hook run after an inserted row has received its new id, its target links and the extension
	 * header fields.
	 */
	protected void afterAddRow(DynamicObject newEntityRow, int focusRow) {
	}

	/**
	 * Per-row hook called by runAllRule for every grid row, before the extensions' per-row calls.
	 */
	protected void runSingleRule(int row, DynamicObject col, TriggerEventType eventType) {
	}

	/**
	 * Called once by runAllRule after all per-row calls.
	 */
	protected void runRule(TriggerEventType eventType) {
	}

	// 扩展的
	private static final ExtensionFactory<LifeCycleForBatchMaintain> extensionFactory = ExtensionFactory
			.getExtensionFacotry(LifeCycleForBatchMaintain.class);

	/**
	 * Registers "entryentity" as a custom control, whose columns come from loadCustomControlMetas.
	 * It then swaps the private allEntityRules map of the form's FormRuleContainer through
	 * reflection, so the form rule engine runs the target's entry rules against batch rows.
	 */
	@Override
	public void initialize() {
		getView().addCustomControls(new String[] { "entryentity" });
		FormRuleContainer ruleContaiber = (FormRuleContainer) this.getView().getService(RuleContainer.class);
		try {
			// If the platform class lacks this field, the NoSuchFieldException is rethrown as a
			// RuntimeException and form initialization fails.
			Field field = FormRuleContainer.class.getDeclaredField("allEntityRules");
			field.setAccessible(true);
			field.set(ruleContaiber, getTargetRule());
		} catch (NoSuchFieldException e) {
			throw new RuntimeException("init form rule fail", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("access form rule fail", e);
		}
	}

	/**
	 * Reads the target's cached rules for the target entry and keeps only enabled rules whose
	 * source is that entry. Each kept rule is copied into a new BR and re-sourced to
	 * "entryentity", so setSource never touches the cached originals. When the target has no rules
	 * for the entry, an empty map is returned.
	 */
	private Map<String, List<AbstractRule>> getTargetRule() {
		Map<String, List<AbstractRule>> rs = new HashMap<>();
		Map<String, List<AbstractRule>> allEntityRules = FormMetadataCache.getAllEntityRules(getTargetEntityName());
		if (allEntityRules != null && allEntityRules.containsKey(getTargetEntryName())) {
			List<AbstractRule> rules = allEntityRules.get(getTargetEntryName());
			List<AbstractRule> ruleTemps = new ArrayList<>();
			for (AbstractRule rule : rules) {
				if (getTargetEntryName().equals(rule.getSource()) && rule.isEnabled()) {
					BR tmpRule = new BR();
					try {
						// Every copied rule becomes a BR whatever its original subclass; only
						// properties BeanUtils can copy carry over.
						BeanUtils.copyProperties(tmpRule, rule);
					} catch (Exception e) {
						throw new RuntimeException("copy bean error", e);
					}
					tmpRule.setSource("entryentity");
					// Dependencies come from the original rule; getEntityType uses them to pull
					// header fields into the rows.
					ruleDepKeys.addAll(rule.getDepFldSet());
					ruleTemps.add(tmpRule);
				}
			}
			rs.put("entryentity", ruleTemps);
		}
		return rs;
	}

	/**
	 * Sends the columns of the merged layout from getEntryAp as the metadata of the custom grid
	 * registered in initialize.
	 */
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		EntryAp entryAp = getEntryAp();
		Map<String, Object> mapEntry = new HashMap<>();
		mapEntry.put("id", "entryentity");
		mapEntry.put("columns", entryAp.createControl().get("columns"));
		e.getItems().add(mapEntry);
	}

	/**
	 * Builds the runtime entity type from clones of the form's original type and of the target's
	 * main and entry types. The form's "entryentity" type gains the target header properties named
	 * by getLinkedHeadField or by rule dependencies, together with their "_id" companions. It also
	 * gains every target entry property except removed fields and nested entries.
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Header Entry MainEntityType
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(getTargetEntityName());

		Map<String, EntityType> allTypes = entityType.getAllEntities();
		EntityType targetMainType = allTypes.get(getTargetEntityName());
		EntityType targetEntryType = allTypes.get(getTargetEntryName());
		MainEntityType newMainType;
		EntityType newTargetEntryType;
		EntityType newTargetMainType;
		try {
			newMainType = (MainEntityType) oldMainType.clone();
			newTargetEntryType = (EntityType) targetEntryType.clone();
			newTargetMainType = (EntityType) targetMainType.clone();
		} catch (CloneNotSupportedException ex) {
			throw new KDException(ex,
					new ErrorCode("AbstractBatchMaintain-clone", ex.getMessage()));
		}
		// The grid type comes from the cloned form type, and the properties added to it are
		// instances taken from the cloned target types.
		EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
		Set<String> linkedHead = new HashSet<>(getLinkedHeadField());
		// 处理规则头的依赖字段，属于数据侧的字段
		getTargetRule();
		// getTargetRule was called just above only to fill ruleDepKeys; a dependency is kept only
		// if it is a target header property, because entry-level dependencies are already covered
		// by the entry loop.
		for(String depKey : ruleDepKeys){
			if(newTargetMainType.getProperties().containsKey(depKey)){
				linkedHead.add(depKey);
			}
		}
		// 向新实体的Entry添加header属性
		newTargetMainType.getProperties().forEach(x -> {
			// Example: with linked field "material", both "material" and "material_id" are added,
			// since dropping "_id" from "material_id" gives a linked name.
			if (linkedHead.contains(x.getName())
					|| (x.getName().contains("_id") && linkedHead.contains(x.getName().replace("_id", "")))) {
				entryType.addProperty((DynamicProperty) x);
			}
		});
		// 向新实体的Entry添加Entry属性
		newTargetEntryType.getProperties().forEach(x -> {
			// Names in BatchMaintainConsts.removedField and nested entry properties are skipped,
			// so the grid receives only flat fields.
			if (Arrays.asList(BatchMaintainConsts.removedField).contains(x.getName()) || x instanceof EntryProp) {
				// 删除的字段过滤掉
				return;
			}
			entryType.addProperty((DynamicProperty) x);
			// The locale link of a multi-language field is cleared here; fillMultiLangTextProp
			// below relinks it to this grid's own "multilanguagetext" collection when one exists.
			if (x instanceof MuliLangTextProp) {
				((MuliLangTextProp) x).setLocaleProperty(null, null);
			}
			return;
		});

		fillMultiLangTextProp(entryType);

		try {
			// Cloned again after the properties are added, and "org" becomes the main org; that
			// header field is set in afterCreateNewData and watched in propertyChanged.
			newMainType = (MainEntityType) newMainType.clone();
			newMainType.setMainOrg("org");
		} catch (CloneNotSupportedException e1) {
			throw new KDException(e1,
					new ErrorCode("AbstractBatchMaintain-clone", e1.getMessage()));
		}
		e.setNewEntityType(newMainType);
	}

	/**
	 * When the form opens with custom params head_ids, entry_ids and org_id (comma-separated longs
	 * such as "101,102"), it sets the org and loads those rows at once. All three must be
	 * non-empty, otherwise the form starts empty, and a non-numeric part throws
	 * NumberFormatException.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = getView().getFormShowParameter();
		String headIdStr = (String) showParameter.getCustomParam("head_ids");
		String entryIdStr = (String) showParameter.getCustomParam("entry_ids");
		String orgIdStr = (String) showParameter.getCustomParam("org_id");
		if (StringUtils.isNotEmpty(headIdStr) && StringUtils.isNotEmpty(entryIdStr)
				&& StringUtils.isNotEmpty(orgIdStr)) {
			DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgIdStr),
					"bos_org");
			getModel().getDataEntity().set("org", org);
			Set<Long> headIds = Arrays.stream(headIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
			Set<Long> entryIds = Arrays.stream(entryIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
			showEntry(headIds, entryIds);
		}
	}

	/**
	 * Resolves controls of the custom grid from the page's runtime EntryGrid. The requested key is
	 * matched against its columns first and then the grid itself, and if nothing matches the event
	 * is left unchanged.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		EntryGrid dynamicEntryAp = getRuntimeControl();
		dynamicEntryAp.setView(getView());
		// 设置view
		for (Control ctl : dynamicEntryAp.getItems()) {
			// Each column gets the view and the entry key "entryentity" so its bindData targets
			// grid rows; every item is cast to FieldEdit, so all grid items must be field editors.
			ctl.setView(getView());
			((FieldEdit) ctl).setEntryKey("entryentity");
		}
		List<Control> fieldEdits = new ArrayList<>(dynamicEntryAp.getItems());
		fieldEdits.add(dynamicEntryAp);

		Optional<Control> first = fieldEdits.stream().filter(x -> x.getKey().equals(e.getKey())).findFirst();
		if (first.isPresent()) {
			Control control = first.get();
			e.setControl(control);
		}
	}

	/**
	 * One runtime grid per page, cached under "<batch>_runtimeEntryAp_<pageId>" and built from the
	 * shared layout on first use; beforeClosed removes it.
	 */
	private EntryGrid getRuntimeControl() {
		String key = getBatchMaintainEntityName() + "_" + "runtimeEntryAp_" + getView().getPageId();
		LocalMemoryCache localCache = BatchMaintainHelper.getLocalCache(getBatchMaintainEntityName());
		EntryGrid dynamicEntryAp = (EntryGrid) localCache.get(key);
		if (dynamicEntryAp == null) {
			dynamicEntryAp = (EntryGrid) getEntryAp().buildRuntimeControl();
			cacheEntryElement(dynamicEntryAp, key);
		}
		return dynamicEntryAp;
	}

	/**
	 * The custom grid takes no part in the normal binding, so it is bound here to the whole data
	 * entity.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
		entryGrid.bindData(new BindingContext(getModel().getDataEntity(true)));
	}

	/**
	 * An org change that has a previous value asks for confirmation and stops, leaving
	 * confirmCallBack to clear rows or restore the old org. The first org assignment, with a null
	 * old value, and any change made while reset_org is "true" take the normal path. That path
	 * rebinds target-bound editors and child editors and reruns rules with PROCHANGE.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String resetOrg = getPageCache().get("reset_org");
		Object oldValue = e.getChangeSet()[0].getOldValue();
		if ("org".equals(e.getProperty().getName()) && oldValue != null && !Boolean.parseBoolean(resetOrg)) {
			// The old org's primary key is kept as a string so confirmCallBack can reload it if
			// the user cancels.
			getPageCache().put("org_old_value", String.valueOf(((DynamicObject) oldValue).getPkValue()));
			getView().showConfirm(ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？",
					"AbstractBatchMaintainTpl_2", "bd-mpdm-formplugin"), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("exchange_org_clear", this));
			return;
		}
		IDataEntityProperty prop = e.getProperty();
		List<FieldEdit> edits = getTargetBingderEdits(prop.getName());
		bindEditData(prop, e.getChangeSet(), edits);
		// 处理子字段
		updateChildren(prop, e.getChangeSet());
		runAllRule(TriggerEventType.PROCHANGE);
	}

	/**
	 * "batchmodify" is cancelled once when the variable enableOperation is "false", and the
	 * variable is removed so the next attempt proceeds. Otherwise rows whose maintaintype is ADD
	 * are collected before the write-back, locked as new entries, and rules rerun. "query" opens
	 * the target list, and "insertentry" is allowed only when the focused row has targetstatus
	 * "A".
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("batchmodify".equals(operateKey)) {
			if (operate.getOption().containsVariable("enableOperation")
					&& "false".equals(operate.getOption().getVariableValue("enableOperation"))) {
				operate.getOption().removeVariable("enableOperation");
				args.setCancel(true);
				return;
			}
			DynamicObjectCollection motifyBills = getModel().getDataEntity(true)
					.getDynamicObjectCollection("entryentity");
			List<DynamicObject> newEntrys = motifyBills.stream()
					.filter(o -> BatchMaintainChangeType.ADD.getCode().equals(o.getString("maintaintype")))
					.collect(Collectors.toList());
			BatchMaintainWriteBackUtil.writeBack(motifyBills, getTargetEntityName(), getTargetEntryName());
			Set<BillMutexInfo> mutexInfos = buildMutexInfoForAddNew(newEntrys);
			BatchMaintainHelper.tryLockBill(getView().getPageCache(), mutexInfos);
			runAllRule(TriggerEventType.PROCHANGE);
			getView().updateView("entryentity");

		} else if (StringUtils.equals("query", operateKey)) {
			showQueryForm();
		} else if ("insertentry".equals(operateKey)) {
			AbstractGrid grid = (AbstractGrid) getView().getControl("entryentity");
			int focusRow = grid.getEntryState().getFocusRow();
			DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", focusRow);
			if (!"A".equals(entryRowEntity.get("targetstatus"))) {
				// Row numbers are shown 1-based: focus row 2 is reported as row 3.
				getView().showTipNotification(String.format(
						ResManager.loadKDString("第%1$s行数据不为暂存。", "AbstractBatchMaintainTpl_3",
								"bd-mpdm-formplugin"), (focusRow + 1)));
				args.setCancel(true);
			} else {
				// The flag tells afterAddRow that the next added row comes from this insert and
				// needs its target links copied.
				getView().getPageCache().put("insertentry", "true");
			}
		}
	}

	/**
	 * Reads the ids of the rows being deleted from the model before they are removed, then
	 * releases their entry locks. A bill lock is released as well when the last row of that bill
	 * goes, as decided in buildMutexInfoForDel.
	 */
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		int[] rowIndexs = e.getRowIndexs();
		if (rowIndexs.length > 0) {
			List<String> entryIds = new ArrayList<>(1);
			for (int i = 0; i < rowIndexs.length; i++) {
				entryIds.add(String.valueOf(getModel().getValue("entryentity.id", rowIndexs[i])));
			}
			List<BillMutexInfo> billMutexInfos = buildMutexInfoForDel(getModel(), entryIds);
			BatchMaintainHelper.releasePartMutex(getPageCache(), billMutexInfos);
		}
	}

	/**
	 * When "deleteentry" leaves the grid empty, every lock held by the page is released; rules
	 * rerun with AFTERDO after every operation.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
		String operateKey = operate.getOperateKey();
		if (StringUtils.equals("deleteentry", operateKey)
				&& getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size() == 0) {
			BatchMaintainHelper.releasePageMutex(getView().getPageCache());
		}
		runAllRule(TriggerEventType.AFTERDO);
	}

	/**
	 * Acts only on rows added through "insertentry" and resets the flag, so ordinary adds are
	 * untouched. The new row gets a fresh id and copies targetbillid, targetseq and targetstatus
	 * from the focused row, so it stays linked to the same target bill. Extension headToEntry
	 * fields are copied from the focused row as well.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		AbstractGrid grid = (AbstractGrid) getView().getControl("entryentity");
		// The focus row is the row beforeDoOperation checked for status "A" before the insert.
		int focusRow = grid.getEntryState().getFocusRow();
		RowDataEntity entity = e.getRowDataEntities()[0];
		boolean isInsert = Boolean.parseBoolean(getView().getPageCache().get("insertentry"));
		if (null != entity.getDataEntity() && isInsert) {
			getView().getPageCache().put("insertentry", "false");
			DynamicObject dynamicObject = entity.getDataEntity();
			dynamicObject.set("id", ID.genLongId());
			dynamicObject.set("targetbillid", getModel().getValue("targetbillid", focusRow));
			dynamicObject.set("targetseq", getModel().getValue("targetseq", focusRow));
			dynamicObject.set("targetstatus", getModel().getValue("targetstatus", focusRow));
			dynamicObject.set("pid", 0);
			// 扩展钩子，把单据头的属性赋值到这里来;
			List<LifeCycleForBatchMaintain> plugins = extensionFactory.getActivateExtension(null,
					getTargetEntityName());
			for (LifeCycleForBatchMaintain plugin : plugins) {
				Set<String> HeadSet = plugin.headToEntry();
				HeadSet.forEach(t -> dynamicObject.set(t, getModel().getValue(t, focusRow)));
			}
			afterAddRow(dynamicObject, focusRow);
			BatchMaintainHelper.updateViewAndReFocus(getView(), "entryentity", e.getInsertRow());
		}
	}

	/**
	 * Handles the "query" list's return. A selection is rejected whole when the current row count
	 * plus the selected count exceeds BatchMaintainConsts.LIMIT; that count includes rows later
	 * dropped as duplicates or lock failures. Selected rows without an entry primary key are
	 * ignored.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionKey = closedCallBackEvent.getActionId();
		if (StringUtils.equalsIgnoreCase("query", actionKey)) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (rows != null) {
				int currentSit = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
				if ((currentSit + rows.size()) > BatchMaintainConsts.LIMIT) {
					getView().showTipNotification(String.format(
							ResManager.loadKDString("批量修改的数量,超过%s条限制,请重新选择。",
									"AbstractBatchMaintainTpl_1", "bd-mpdm-formplugin"),
							BatchMaintainConsts.LIMIT));
					return;
				}
				Set<Long> headIds = new HashSet<>(rows.size());
				Set<Long> entryIds = new HashSet<>(rows.size());
				for (ListSelectedRow listSelectedRow : rows) {
					Object pkValue = listSelectedRow.getEntryPrimaryKeyValue();
					if (null != pkValue) {
						entryIds.add(Long.parseLong(pkValue.toString()));
						headIds.add(Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString()));
					}
				}
				showEntry(headIds, entryIds);
			}
		}
	}

	/**
	 * On Yes, every grid row is deleted and all page locks are released. Otherwise the old org is
	 * restored, with reset_org set only around setValue so the propertyChanged it triggers skips
	 * the prompt.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		if (StringUtils.equalsIgnoreCase(e.getCallBackId(), "exchange_org_clear")) {
			if (e.getResult() == MessageBoxResult.Yes) {
				getModel().deleteEntryData("entryentity");
				BatchMaintainHelper.releasePageMutex(getView().getPageCache());
			} else {
				String oldOrgValue = getPageCache().get("org_old_value");
				if (StringUtils.isNotEmpty(oldOrgValue)) {
					DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(oldOrgValue),
							"bos_org");
					getPageCache().put("reset_org", "true");
					getModel().setValue("org", org);
					getPageCache().remove("reset_org");
				}
			}
		}
	}

	/**
	 * Loads the selected bills and drops entry ids already in the grid, then calls the hook. It
	 * trims each bill to the chosen entries and tries the locks, reporting failures with their
	 * messages joined by newlines. Failed ids are removed, the bills are trimmed again and rows
	 * are appended. Example: entries 11, 12 and 13 chosen while 11 is shown and 13 fails to lock
	 * give one new row for 12.
	 */
	private void showEntry(Set<Long> selectHeadIds, Set<Long> selectEntryIds) {
		MainEntityType targetMetaType = MetadataServiceHelper
				.getDataEntityType(getTargetEntityName());
		DynamicObject[] selectBills = BusinessDataServiceHelper.load(selectHeadIds.toArray(), targetMetaType);
		filterLocalData(selectEntryIds);
		// 钩子：(可修改selectEntryIds)
		processSelectDate(selectBills, selectEntryIds);

		// The first trim makes buildMutexInfo lock only the chosen entries rather than every entry
		// of each bill.
		filterSelectEntry(selectBills, selectEntryIds);
		Set<BillMutexInfo> mutexList = buildMutexInfo(selectBills);
		List<BillMutexInfo> fails = BatchMaintainHelper.tryLockBill(getPageCache(), mutexList);
		// Bill-level infos are among the failures too, so their ids are parsed alongside entry
		// ids.
		Set<Long> failLockedIds = fails.stream().map(k -> Long.parseLong(k.getId())).collect(Collectors.toSet());
		if (!failLockedIds.isEmpty()) {
			StringBuilder errMsg = new StringBuilder();
			fails.forEach(k -> {
				if (StringUtils.isNotEmpty(k.getErrMsg())) {
					errMsg.append(k.getErrMsg()).append("\n");
				}
			});
			getView().showTipNotification(errMsg.toString());
		}
		selectEntryIds.removeAll(failLockedIds);
		filterSelectEntry(selectBills, selectEntryIds);
		showEntry(targetMetaType, selectBills);
	}

	/**
	 * Releases every lock held by the page and removes this page's runtime grid from the local
	 * cache.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		BatchMaintainHelper.releasePageMutex(getView().getPageCache());
		String runtimeEntryKey = getBatchMaintainEntityName() + "_" + "runtimeEntryAp_" + getView().getPageId();
		// 释放资源
		deleteEntryElement(runtimeEntryKey);
	}

	/**
	 * The local cache is per batch entity, so entries stored here are visible to every page of
	 * that form.
	 */
	private void cacheEntryElement(Object entryAp, String key) {
		LocalMemoryCache localCache = BatchMaintainHelper.getLocalCache(getBatchMaintainEntityName());
		localCache.put(key, entryAp);
	}

	private void deleteEntryElement(String key) {
		LocalMemoryCache localCache = BatchMaintainHelper.getLocalCache(getBatchMaintainEntityName());
		localCache.remove(key);
	}

	/**
	 * Builds the grid layout once per batch entity and caches it. It starts from the batch form's
	 * own "entryentity" ap, adds a column for each linked header field found in the target form,
	 * then adds the target entry items except id and seq. Header fields pulled in only as rule
	 * dependencies get a data property in getEntityType but no column here.
	 */
	private EntryAp getEntryAp() {
		String key = getBatchMaintainEntityName() + "_" + "entryap_meta";
		LocalMemoryCache localCache = BatchMaintainHelper.getLocalCache(getBatchMaintainEntityName());
		EntryAp entryAp = (EntryAp) localCache.get(key);
		if (entryAp != null) {
			return entryAp;
		}

		EntryAp currentEntryAp = (EntryAp) getDesignerControlAp(getBatchMaintainEntityName(), "entryentity");
		Map<String, ControlAp<?>> targetAps = getAllDesignerControlAp(getTargetEntityName());
		EntryAp targetEntryAp = (EntryAp) targetAps.get(getTargetEntryName());
		Set<String> linkedHeadField = getLinkedHeadField();
		// A null from the subclass is tolerated here and simply adds no header columns.
		if (linkedHeadField != null) {
			linkedHeadField.forEach(k -> {
				if (targetAps.containsKey(k)) {
					FieldAp ap = (FieldAp) targetAps.get(k);
					// Header field aps are rebuilt as EntryFieldAp because they now sit in a grid,
					// and only the attributes set below carry over.
					EntryFieldAp fieldAp = new EntryFieldAp();
					fieldAp.setQuickAddNew(ap.isQuickAddNew());
					fieldAp.setId(ap.getId());
					fieldAp.setKey(ap.getKey());
					fieldAp.setName(ap.getName());
					fieldAp.setFireUpdEvt(ap.isFireUpdEvt());
					fieldAp.setField(ap.getField());
					fieldAp.setVisible(ap.getVisible());
					fieldAp.setLock(ap.getLock());
					fieldAp.setAlignSelf(ap.getAlignSelf());
					fieldAp.setTextAlign(ap.getTextAlign());
					modifyControlAp(fieldAp);

					currentEntryAp.getItems().add(fieldAp);
				}
			});
		}
		currentEntryAp.getItems()
				.addAll((Collection) targetEntryAp.getItems().stream().filter(x -> !x.getKey().equals("id")
						&& !x.getKey().equals("seq")).map(item -> {
							modifyControlAp(item);
							return item;
						}).collect(Collectors.toList()));
		cacheEntryElement(currentEntryAp, key);
		return currentEntryAp;
	}

	/**
	 * Returns null when the form has no control with that key.
	 */
	private ControlAp getDesignerControlAp(String formNumber, String entryNumber) {
		Map<String, ControlAp<?>> key2Ap = getAllDesignerControlAp(formNumber);
		return key2Ap.get(entryNumber);
	}

	/**
	 * Loads the designer metadata in the request's language and converts it to FormMetadata. It
	 * binds the runtime entity metadata so field aps know their fields, then indexes the items by
	 * key; Collectors.toMap throws IllegalStateException on a duplicate key.
	 */
	private Map<String, ControlAp<?>> getAllDesignerControlAp(String formNumber) {
		String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
		String localeId = RequestContext.get().getLang().toString();
		Map<String, Object> designerMetadata = BatchMaintainHelper.loadDesignerMetadata(formId, localeId, true);
		FormMetadata formMeta = (FormMetadata) (new FormMetadataConverter().convertTo(designerMetadata));
		AbstractMetadata abstractMetadata = MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
		if (abstractMetadata instanceof EntityMetadata) {
			formMeta.bindEntityMetadata((EntityMetadata) abstractMetadata);
		}
		List<ControlAp<?>> controlAps = formMeta.getItems();
		Map<String, ControlAp<?>> key2Ap = controlAps.stream()
				.collect(Collectors.toMap(AbstractElement::getKey, Function.identity()));
		return key2Ap;
	}

	/**
	 * MuliLangTextProp降级时，LocaleProperty为null了
	 */
	private void fillMultiLangTextProp(EntryType entryType) {
		// For each item property of the grid's "multilanguagetext" collection, relinks the
		// same-named multi-language field of the grid to it; nothing happens when the collection
		// is absent.
		DynamicCollectionProperty prop = (DynamicCollectionProperty) entryType.getProperty("multilanguagetext");
		if (prop != null) {
			for (IDataEntityProperty p : prop.getItemType().getProperties()) {
				IDataEntityProperty mp = entryType.getProperty(p.getName());
				if (mp instanceof MuliLangTextProp) {
					((MuliLangTextProp) mp).setLocaleProperty(prop, (DynamicSimpleProperty) p);
				}
			}
		}
	}

	/**
	 * Opens the target list modally with multi-select and the "query" callback that closedCallBack
	 * handles. An org id of 0 means no org is chosen and stops with a tip. Filters come from
	 * genQFilter and are then adjusted by each active extension.
	 */
	private void showQueryForm() {
		ListShowParameter showParameter = ShowFormHelper.createShowListForm(getTargetEntityName(), false);
		Long orgId = (Long) getModel().getValue("org_id");
		if (orgId == 0L) {
			getView().showTipNotification(ResManager.loadKDString("请选择生产组织。",
					"AbstractBachMaintainTpl_1", "bd-mpdm-formplugin"));
			return;
		}
		List<QFilter> qfilters = genQFilter(orgId);
		List<LifeCycleForBatchMaintain> plugins = extensionFactory.getActivateExtension(null,
				getTargetEntityName());
		plugins.forEach(e -> e.dealTargetListFilter(qfilters));
		if (qfilters != null) {
			showParameter.getListFilterParameter().getQFilters().addAll(qfilters);
		}
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setMultiSelect(true);
		CloseCallBack closeCallBack = new CloseCallBack(this, "query");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	/**
	 * Fills the grid inside the model's init mode, one row per remaining entry of each bill, then
	 * expands the tree grid, runs rules with LOAD and refreshes. Each batch property is mapped by
	 * getBatchPrivateMappingName: id takes the entry id, head fields read the bill and the rest
	 * read the entry. Example: "targetseq" maps to "<entry>.seq", an entry property, so the
	 * entry's seq is used.
	 */
	private void showEntry(MainEntityType targetMetaType, DynamicObject[] selectBills) {
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		model.beginInit();
		DynamicObjectCollection batchEntry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		for (DynamicObject selectBill : selectBills) {
			DynamicObjectCollection selectTargetEntry = selectBill.getDynamicObjectCollection(getTargetEntryName());
			for (DynamicObject selectEntry : selectTargetEntry) {
				int rowIndex = getModel().createNewEntryRow("entryentity");
				batchEntry.getDynamicObjectType().getProperties().forEach(batchProp -> {
					String mappingName = getBatchPrivateMappingName(batchProp.getName());
					IDataEntityProperty targetProp = targetMetaType.findProperty(mappingName);
					if (targetProp != null) {
						if ("id".equals(batchProp.getName())) {
							getModel().setValue("entryentity." + batchProp.getName(),
									selectEntry.get(targetProp.getName()),
									rowIndex);
						} else if (isHeadField(batchProp.getName(), targetProp)) {
							getModel().setValue(batchProp.getName(), selectBill.get(targetProp.getName()), rowIndex);
						} else {
							getModel().setValue(batchProp.getName(), selectEntry.get(targetProp.getName()), rowIndex);
						}
					} else if ("maintaintype".equals(batchProp.getName())) {
						getModel().setValue(batchProp.getName(), "B", rowIndex);
					}
				});
				// 扩展钩子，把单据头的属性赋值到这里来;
				List<LifeCycleForBatchMaintain> plugins = extensionFactory.getActivateExtension(null,
						getTargetEntityName());
				// Extension headToEntry fields are read from the bill by the same name.
				for (LifeCycleForBatchMaintain plugin : plugins) {
					Set<String> HeadSet = plugin.headToEntry();
					HeadSet.forEach(t -> getModel().setValue(t, selectBill.get(t), rowIndex));
				}
			}
		}
		model.endInit();
		// 设置批量修改单为非折叠
		TreeEntryGrid grid = (TreeEntryGrid) getView().getControl("entryentity");
		grid.setCollapse(false);
		runAllRule(TriggerEventType.LOAD);
		getView().updateView("entryentity");
	}

	/**
	 * True for targetbillid and targetstatus and for any property whose parent is the target main
	 * entity; targetseq maps to an entry property and so returns false.
	 */
	private boolean isHeadField(String fieldName, IDataEntityProperty targetProp) {
		if (!"targetbillid".equals(fieldName) && !"targetstatus".equals(fieldName)
				&& !targetProp.getParent().getName().equals(getTargetEntityName())) {
			return false;
		}
		return true;
	}

	/**
	 * Translates batch-only link fields to target property paths; any other name passes through
	 * unchanged, so same-named fields map directly.
	 */
	private String getBatchPrivateMappingName(String propName) {
		String targetName = propName;
		if ("id".equals(propName)) {
			// 批量修改Entry表的id，和目标Entry表的id对应
			targetName = getTargetEntryName() + "." + "id";
		} else if ("targetbillid".equals(propName)) {
			// 目标单id，作为批量修改的私有属性
			targetName = "id";
		} else if ("targetseq".equals(propName)) {
			// 目标单分录序号，作为批量修改的私有属性
			targetName = getTargetEntryName() + "." + "seq";
		} else if ("targetstatus".equals(propName)) {
			// 批量修改Entry表的status，和目标单的status对应
			targetName = "billstatus";
		}
		return targetName;
	}

	/**
	 * Looks up the target form's binder map under the lowercased property name and returns the
	 * listed controls present in this view. Controls the view lacks are skipped, and a missing map
	 * or key gives an empty list.
	 */
	private <T extends Control> List<T> getTargetBingderEdits(String propertyName) {
		BinderMap binderMap = (BinderMap) FormMetadataCache.getControl(getTargetEntityName(), "_bindermap_");
		List<Control> fes = new ArrayList<>();
		if (binderMap != null) {
			List<String> sf = (List<String>) binderMap.getMap().get(propertyName.toLowerCase());
			if (sf != null) {
				for (String key : sf) {
					Control sfCtl = getView().getControl(key);
					if (sfCtl != null) {
						fes.add(getView().getControl(key));
					}
				}
			}
		}
		return (List<T>) (List) fes;
	}

	/**
	 * Same lookup under "<property>.child", giving the editors that depend on the changed
	 * property.
	 */
	private <T extends Control> List<T> getChildEdits(String propertyName) {
		BinderMap binderMap = (BinderMap) FormMetadataCache.getControl(getTargetEntityName(), "_bindermap_");
		List<Control> fes = new ArrayList<>();
		if (binderMap != null) {
			List<String> sf = (List<String>) binderMap.getMap().get(propertyName.toLowerCase() + ".child");
			if (sf != null) {
				for (String key : sf) {
					if (getView().getControl(key) != null) {
						fes.add(getView().getControl(key));
					}
				}
			}
		}
		return (List<T>) (List) fes;
	}

	/**
	 * For currency, unit and org properties only basedata and date-time child editors are rebound;
	 * other property types rebind every child editor. A unit that follows unit changes converts
	 * quantities on the changed row, but only when both old and new units are set, so a first
	 * assignment converts nothing.
	 */
	private void updateChildren(IDataEntityProperty prop, ChangeData[] changeDatas) {
		List<FieldEdit> edits = getChildEdits(prop.getName());
		if (edits.isEmpty()) {
			return;
		}
		// 目前仅考虑币别、单位、组织、日期
		if (prop instanceof CurrencyProp || prop instanceof UnitProp || prop instanceof OrgProp) {
			List<FieldEdit> propEdits = new ArrayList<>(1);
			for (FieldEdit fieldEdit : edits) {
				if (fieldEdit instanceof BasedataPropEdit) {
					propEdits.add(fieldEdit);
				} else if (fieldEdit instanceof DateTimeEdit) {
					propEdits.add(fieldEdit);
				}
			}
			// 基础资料切换->单位->数量，始终随着单位的变化而变化
			if (prop instanceof UnitProp && ((UnitProp) prop).isFollowUnitToChange()) {
				// Only the first change is used for the conversion.
				ChangeData changeData = changeDatas[0];
				if (changeData.getNewValue() != null && changeData.getOldValue() != null) {
					Long newUnitPkid = (Long) ((DynamicObject) changeData.getNewValue()).getPkValue();
					Long oldUnitPkId = (Long) ((DynamicObject) changeData.getOldValue()).getPkValue();
					StringBuilder errMsg = new StringBuilder();
					UnitConvertHelper.convertQtyByNewUnit(getView().getModel(), (UnitProp) prop, newUnitPkid,
							oldUnitPkId, changeData.getRowIndex(), errMsg);
					if (errMsg.length() > 0) {
						getView().showErrorNotification(errMsg.toString());
					}
				}
			}
			bindEditData(prop, changeDatas, propEdits);
		} else {
			bindEditData(prop, changeDatas, edits);
		}
	}

	/**
	 * Rebinds every editor for every change.
	 */
	private void bindEditData(IDataEntityProperty prop, ChangeData[] changeDatas, List<FieldEdit> edits) {
		for (ChangeData o : changeDatas) {
			for (int i = 0; i < edits.size(); i++) {
				FieldEdit edit = edits.get(i);
				bindEditData(prop, edit, o);
			}
		}
	}

	/**
	 * An editor with an entry key rebinds only when the property belongs to that entry; for
	 * example, a column keyed "entryentity" ignores a header property. Editors without an entry
	 * key always rebind.
	 */
	private void bindEditData(IDataEntityProperty prop, FieldEdit edit, ChangeData o) {
		if (StringUtils.isNotBlank(edit.getEntryKey())) {
			if (prop.getParent().getName().equals(edit.getEntryKey())) {
				edit.bindData(new BindingContext(o.getDataEntity(), o.getRowIndex()));
			}
		} else {
			edit.bindData(new BindingContext(o.getDataEntity(), o.getRowIndex()));
		}
	}

	/**
	 * Removes, in place, each entry whose primary key is not in the set; a bill whose entries are
	 * all removed keeps its header but yields no rows.
	 */
	private void filterSelectEntry(DynamicObject[] selectBills, Set<Long> entryIds) {
		for (DynamicObject bill : selectBills) {
			DynamicObjectCollection cols = bill.getDynamicObjectCollection(getTargetEntryName());
			if (CollectionUtils.isNotEmpty(cols)) {
				cols.removeIf(entry -> !entryIds.contains(entry.getPkValue()));
			}
		}
	}

	/**
	 * Removes ids already shown in the grid so the same entry is never added twice.
	 */
	private void filterLocalData(Set<Long> selectEntryIds) {
		DynamicObjectCollection cols = getModel().getEntryEntity("entryentity");
		if (CollectionUtils.isNotEmpty(cols)) {
			List<Long> existEntryIds = cols.stream().map(col -> col.getLong("id")).collect(Collectors.toList());
			selectEntryIds.removeIf(existEntryIds::contains);
		}
	}

	/**
	 * Creates one entry lock per entry, with entry number "billno-seq" (bill "B001", seq 2 gives
	 * "B001-2"). It then adds one bill lock per distinct parent id, filled from whichever of its
	 * entries the merge keeps. A bill with no remaining entries gets no lock.
	 */
	private Set<BillMutexInfo> buildMutexInfo(DynamicObject[] selectBills) {
		Set<BillMutexInfo> mutexInfos = new HashSet<>();
		for (DynamicObject bill : selectBills) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getTargetEntryName());
			for (DynamicObject entry : entrys) {
				BillMutexInfo mutexInfo = new BillMutexInfo();
				mutexInfo.setId(String.valueOf(entry.getPkValue()));
				mutexInfo.setParentId(String.valueOf(bill.getPkValue()));
				mutexInfo.setBillNo(bill.getString("billno"));
				mutexInfo.setSeq(entry.getString("seq"));
				mutexInfo.setEntryNo(mutexInfo.getBillNo() + "-" + mutexInfo.getSeq());
				mutexInfo.setEntryId(true);
				mutexInfo.setEntityName(getTargetEntityName());
				mutexInfos.add(mutexInfo);
			}
		}

		Map<String, BillMutexInfo> billInfo = mutexInfos.stream()
				.collect(Collectors.toMap(BillMutexInfo::getParentId, info -> info, (exist, replace) -> replace));
		billInfo.forEach((k, v) -> {
			BillMutexInfo mutexInfo = new BillMutexInfo();
			mutexInfo.setId(k);
			mutexInfo.setBillNo(v.getBillNo());
			mutexInfo.setEntityName(v.getEntityName());
			mutexInfos.add(mutexInfo);
		});
		return mutexInfos;
	}

	/**
	 * Only entry-level locks are built for inserted rows, using the target bill id as parent; the
	 * entry number ends with an extra dash, for example "B001-2-".
	 */
	private Set<BillMutexInfo> buildMutexInfoForAddNew(List<DynamicObject> newBatchObj) {
		Set<BillMutexInfo> mutexInfos = new HashSet<>(1);
		for (DynamicObject newObj : newBatchObj) {
			BillMutexInfo mutexInfo = new BillMutexInfo();
			mutexInfo.setId(String.valueOf(newObj.getPkValue()));
			// targetbillid为单据头
			mutexInfo.setParentId(String.valueOf(newObj.getString("targetbillid")));
			mutexInfo.setBillNo(newObj.getString("billno"));
			mutexInfo.setSeq(newObj.getString("seq"));
			mutexInfo.setEntryNo(mutexInfo.getBillNo() + "-" + mutexInfo.getSeq() + "-");
			mutexInfo.setEntryId(true);
			mutexInfo.setEntityName(getTargetEntityName());
			mutexInfos.add(mutexInfo);
		}
		return mutexInfos;
	}

	/**
	 * Groups every grid row id by targetbillid, then builds an entry lock for each deleted row and
	 * removes its id from that group. When a group empties, the bill lock is added too. Example:
	 * bill 1 with rows 11 and 12, both deleted, gives two entry infos and one bill info; deleting
	 * only 11 gives no bill info.
	 */
	private List<BillMutexInfo> buildMutexInfoForDel(IDataModel model, List<String> delEntryId) {
		DynamicObjectCollection cols = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
		List<BillMutexInfo> mutexInfos = new ArrayList<>(1);
		if (cols != null) {
			Map<String, List<String>> parentIDEntryId = new HashMap<>(cols.size());
			List<DynamicObject> delBatchObj = new ArrayList<>(delEntryId.size());
			cols.forEach(obj -> {
				String entryId = String.valueOf(obj.getPkValue());
				List<String> entryIds = parentIDEntryId.computeIfAbsent(obj.getString("targetbillid"),
						k -> new ArrayList<>(4));
				entryIds.add(entryId);
				if (delEntryId.contains(entryId)) {
					delBatchObj.add(obj);
				}
			});
			for (DynamicObject delObj : delBatchObj) {
				BillMutexInfo mutexInfo = new BillMutexInfo();
				mutexInfo.setId(String.valueOf(delObj.getPkValue()));
				// targetbillid为单据头
				mutexInfo.setParentId(String.valueOf(delObj.getString("targetbillid")));
				mutexInfo.setBillNo(delObj.getString("billno"));
				mutexInfo.setSeq(delObj.getString("seq"));
				mutexInfo.setEntryNo(mutexInfo.getBillNo() + "-" + mutexInfo.getSeq());
				mutexInfo.setEntryId(true);
				mutexInfo.setEntityName(getTargetEntityName());
				mutexInfos.add(mutexInfo);
				List<String> existEntryIds = parentIDEntryId.computeIfAbsent(mutexInfo.getParentId(),
						k -> new ArrayList<>(4));
				existEntryIds.remove(mutexInfo.getId());
				if (CollectionUtils.isEmpty(existEntryIds)) {
					BillMutexInfo billMutexInfo = new BillMutexInfo();
					billMutexInfo.setId(mutexInfo.getParentId());
					billMutexInfo.setBillNo(mutexInfo.getBillNo());
					billMutexInfo.setEntityName(mutexInfo.getEntityName());
					mutexInfos.add(billMutexInfo);
				}
			}
		}
		return mutexInfos;
	}

	/**
	 * Extensions are fetched once. For each row it locks the maintaintype cell, then calls the
	 * subclass hook and each extension's per-row hook, locking that extension's headToEntry cells.
	 * Whole-grid hooks run after all rows.
	 */
	private void runAllRule(TriggerEventType evenType) {
		DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
		List<LifeCycleForBatchMaintain> plugins = extensionFactory.getActivateExtension(null,
				getTargetEntityName());
		for (int i = 0; i < entry.size(); i++) {
			entry.get(i).getString("maintaintype");
			getView().setEnable(false, i, "maintaintype");
			// 执行单个规则触发通知
			runSingleRule(i, entry.get(i), evenType);
			for (LifeCycleForBatchMaintain plugin : plugins) {
				plugin.runSingleRule(i, entry.get(i), evenType, getView(), getModel());
				for (String head : plugin.headToEntry()) {
					getView().setEnable(false, i, head);
				}
			}
		}
		// 执行整体规则触发通知
		runRule(evenType);
		plugins.forEach(e -> e.runRule(evenType, getView(), getModel()));
	}
}
