package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.manuversion.AutoSetManuVersionParamHelper;
import kd.bd.mpdm.business.manuversion.IAutoSetManuVersionParamExt;
import kd.bd.mpdm.common.mftorder.utils.ConfigBomToStockUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 生产制令模板
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
	/**
	 * 日志
	 */
	private static final Log logger = LogFactory.getLog(MftOrderEditTpl.class);
	/**
	 * 设置BOM
	 * 
	 * @param rowIndex
	 */
	private void setBom(int rowIndex) {
		// With no expand time set, the BOM is looked up as of now.
		Date expendbomtime = (Date) this.getModel().getValue("expendbomtime", rowIndex);
		if (expendbomtime == null) {
			expendbomtime = new Date();
		}
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		//获取生产事务类型的BOM类型集合
		Set<Long> bomTypeIDSet = this.getBomTypeIDSet();
		String selectProperties = "number,enable,id,ecn,type,version,yieldrate";
		String orderByStr = "";
		DynamicObject manuversion = (DynamicObject) this.getModel().getValue("manuversion", rowIndex);
		if(manuversion != null){
			manuversion = MsManuVersionQueryHelper.getDataCacheByID(manuversion.getPkValue());
		}

		//get配置编码
		DynamicObject configcode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
		// No configuration code is passed as 0.
		Long configcodeId = configcode == null ? 0L : Long.parseLong(configcode.getPkValue().toString());
		DynamicObject master =  (DynamicObject)this.getModel().getValue("materielmasterid", rowIndex);
		DynamicObject auxproprtty = (DynamicObject) this.getModel().getValue("auxproperty", rowIndex);
		DynamicObject bom = MsBomQueryHelper.getBomFromCache(master, Long.valueOf(org.getLong("id")), manuversion, bomTypeIDSet,expendbomtime, selectProperties, orderByStr, auxproprtty,
				configcodeId);
		this.getModel().setValue("bomid", bom, rowIndex);
	}
	
	/**
	 * 获取生产事务类型的BOM类型集合(如果未获取到则为空集合)
	 * @return
	 */
	private Set<Long> getBomTypeIDSet(){
		// Empty when there is no transaction type or it has no BOM types.
		Set<Long> bomTypeIDSet = new HashSet<Long>(16);
		DynamicObject transactiontype =  (DynamicObject)this.getModel().getValue("transactiontype");
		if(transactiontype != null) {
			DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
			if (CollectionUtils.isNotEmpty(bomtypes)) {
				bomTypeIDSet = new HashSet<Long>(16);
				for(DynamicObject dyn : bomtypes){
					bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
				}
			}
		}
		return bomTypeIDSet;
	}

	/**
	 * 设置工艺路线版本
	 * 
	 * @param rowIndex
	 */
	private void setManuVersion(int rowIndex) {
		IDataModel thModel=this.getModel();
		DynamicObject manuVersionDyn = (DynamicObject) thModel.getValue("transactiontype");
		if(null==manuVersionDyn){
			return;
		}
		boolean isVersionReq = manuVersionDyn.getBoolean("versionreq");
		boolean isEnablePlanScope = (Boolean) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                "IPlanScopeService", "isEnablePlanScope", new Object[0]);
		// 未启用计划范围且事务类型的versionreq未勾选时不处理
		if(!isEnablePlanScope && !isVersionReq) {
			return;
		}

		DynamicObject org = (DynamicObject) thModel.getValue("org");
		//校验物料工作台
		DynamicObject materialInfoDyn = (DynamicObject) thModel.getValue("material", rowIndex);
		// Without material, master or expand time the routing version is cleared instead of looked
		// up.
		if (null == materialInfoDyn) {
			thModel.setValue("manuversion", null, rowIndex);
			return;
		}
		//校验物料
		DynamicObject materialDyn = (DynamicObject) thModel.getValue("materielmasterid", rowIndex);
		if (null == materialDyn) {
			thModel.setValue("manuversion", null, rowIndex);
			return;
		}
		
		BigDecimal qtyDec = (BigDecimal) thModel.getValue("baseqty", rowIndex);
		// A zero with scale 10 prints as "0E-10" and with scale 4 as "0.0000". Both become an
		// unscaled 0 before being sent as qty. Zeros with other scales pass unchanged.
		if ("0E-10".equals(qtyDec.toString()) || "0.0000".equals(qtyDec.toString())) {
			qtyDec = BigDecimal.valueOf(0);
		}
		Date expBomDat = (Date) thModel.getValue("expendbomtime", rowIndex);
		if (null == expBomDat) {
			thModel.setValue("manuversion", null, rowIndex);
			return;
		}
		List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(16);
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put("bizorg", org.getPkValue());
		map.put("materialInfo", materialInfoDyn.getPkValue());
		map.put("material", materialDyn.getPkValue());
		map.put("bomdate", expBomDat);
		// The work center is not sent for prop_mftorder.
		if (!this.getView().getEntityId().equals("prop_mftorder")) {
			DynamicObject workCenterDyn = (DynamicObject) thModel.getValue("workcenter", rowIndex);
			if (null != workCenterDyn) {
				map.put("workcenter", workCenterDyn.getPkValue());
			}
		}

		//配置/辅助特征
		DynamicObject configureDyn = (DynamicObject) thModel.getValue("configuredcode", rowIndex);
		if (null != configureDyn) {
			map.put("configure", configureDyn.getPkValue());
		}
		DynamicObject auxPropertyDyn = (DynamicObject) thModel.getValue("auxproperty", rowIndex);
		if (null != auxPropertyDyn) {
			map.put("auxproperty", auxPropertyDyn.getPkValue());
		}
		map.put("qty", qtyDec);
		PluginProxy<IAutoSetManuVersionParamExt> newExtPlugin = AutoSetManuVersionParamHelper.genExtPluginxy();
		if (newExtPlugin != null){
			// Extensions get the map before the service call, so entries they change reach
			// getBatchManuVersion.
			newExtPlugin.callReplace(ext -> _lambda$setManuVersion$0(map, thModel, rowIndex, ext));
		}
		params.add(map);
		Map<Object, Map<Object, Set<DynamicObject>>> resMap =  (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper.invokeBizService("bd",
				"mpdm", "IAutoSetManuVersionService", "getBatchManuVersion",new Object[] {params});
		// 获取到工艺路线
		if (!resMap.isEmpty()) {
			// The result is keyed first by org pk, then by material master pk.
			Map<Object, Set<DynamicObject>> materailAndVersionDyn = resMap.get(org.getPkValue());
			logger.info("materailAndVersionDyn size = " + materailAndVersionDyn.size());
			Set<DynamicObject> versions = materailAndVersionDyn.get(materialDyn.getPkValue());
			if (versions != null && versions.size() > 0) {
				// With several versions, the one used is whichever the set yields first. No
				// ordering is applied here.
				DynamicObject version = (DynamicObject) versions.toArray()[0];
				Object pkValue = version.get("id");
				logger.info("versionId = " + pkValue);
				DynamicObject versionDyn = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pdm_manuversion");
				thModel.setValue("manuversion", versionDyn, rowIndex);
				DynamicObject scheduler = (DynamicObject) thModel.getValue("scheduler", rowIndex);
				// An existing scheduler is kept. An empty one takes the routing version's person,
				// else the material workbench person.
				if (null == scheduler) {
					// 先取工艺路线的负责人
					if (versionDyn.get("person") != null) {
						DynamicObject dynScheduler = (DynamicObject) versionDyn.get("person");
						thModel.setValue("scheduler", dynScheduler, rowIndex);
					} else {// 其次是取物料工作台的负责人
						this.setSchedulerForPropChange(thModel, rowIndex);
					}
				}
			}
		} else {
			// Unlike the branch above, the scheduler is reset from the material workbench even
			// when one is already set, and then the routing version is cleared.
			this.setSchedulerForPropChange(thModel, rowIndex);
			// 清空已选定的工艺路线
			thModel.setValue("manuversion", null, rowIndex);
		}

	}
	
	/**
	 * 根据分录中物料工作台的负责人修改调度员
	 */
	private void setSchedulerForPropChange(IDataModel thModel, int rowIndex){
		DynamicObject materialManu = (DynamicObject) thModel.getValue("material", rowIndex);
		if (materialManu != null) {
			// 如果物料工作台存在负责人，则根据此项进行调度员修改
			if (materialManu.get("person") != null) {
				DynamicObject person = (DynamicObject) materialManu.get("person");
				thModel.setValue("scheduler", person, rowIndex);
			}
		}
	}

	/**
	 * 配置编码发生变化，将BOM值置空
	 * @param newValue
	 * @param rowIndex
	 */
	private void propChangeConfigCode(Object newValue,int rowIndex) {
		//分录实体
		DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity",rowIndex);
		//BOM
		DynamicObject bom = dynamicObject.getDynamicObject("bomid");
		if (null==bom) {
			return;
		}
		//判断是否是超级bom
		boolean issuperBom = ConfigBomToStockUtils.chkIsSuperBomType(bom);
		// A super BOM is never cleared by a configuration code change.
		if(issuperBom) {
			return ;
		}
		
		DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
		// A BOM with no configuration code is cleared on any code change, including a change to
		// null, because this check comes before the null check below.
		if (null==configuredcode) {
			this.getModel().setValue("bomid",null,rowIndex);
			return;
		}
		//如果配置编码修改为空，则不更新BOM。
		if(null==newValue){
			return;
		}
		Object pkValue = ((DynamicObject) newValue).getPkValue();
		// The BOM is kept only when the new code's pk equals the BOM's configuration code.
		if (!((Long)pkValue).equals((Long)configuredcode.getPkValue())) {
			this.getModel().setValue("bomid",null,rowIndex);
		}
	}

	private void setEnableViseble(Object val){
		// "D" locks the form and shows only refresh. "A" unlocks it and shows save and submit, but
		// leaves bar_del as it is. Other values change nothing.
		if ("D".equals(val)) {
			getView().setEnable(false, new String[]{"contentpanelflex", "pagepanel"});
			getView().setVisible(false, new String[]{"bar_del","bar_save","bar_submit"});
			getView().setVisible(true, new String[]{"bar_refresh"});
		} 
		if("A".equals(val)) {
			getView().setEnable(true, new String[]{"contentpanelflex", "pagepanel"});
			getView().setVisible(true, new String[]{"bar_save","bar_submit"});
			getView().setVisible(false, new String[]{"bar_refresh"});

		}
	}
	/**
	 * 切换生产事务类型时触发的事件
	 * 
	 * @param cd
	 */
	private void propChangeTransactionType(ChangeData cd) {
		Object newValue = cd.getNewValue();
		Object oldValue = cd.getOldValue();

		DynamicObject transactiontype = (DynamicObject) newValue;

		if (transactiontype != null) {
			long transId = (Long) transactiontype.getPkValue();
			transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
			DynamicObject bizType = (DynamicObject)transactiontype.get("transactiontype");
			// With no business type, biztype is set to an empty string, not null.
			String bizTypeName = "";
			if(bizType != null){
				bizTypeName = bizType.getString("name");
			}
			this.getModel().setValue("biztype", bizTypeName);
			DynamicObjectCollection newbomtype = transactiontype.getDynamicObjectCollection("bomtypes");
			// 生产事务类型为按BOM展开，且无bom类型
			String stockmaterials = transactiontype.getString("stockmaterials");
			// A type whose material list is built by BOM expansion ("A") must list BOM types.
			// Otherwise the old type is put back and nothing else changes.
			if (CollectionUtils.isEmpty(newbomtype) && "A".equals(stockmaterials)) {
				this.getView().showTipNotification(String
						.format(ResManager.loadKDString("生产事务类型（%1$s ）的用料清单为按BOM展开，BOM类型不能为空。", "MftOrderEditTpl_57", "bd-mpdm-formplugin", new Object[0]), transactiontype.getString("name")));
				// The old transaction type is written back only while isIgnoreChangeListener is
				// "true", and the flag returns to "false" right after, so the revert is the only
				// change made under the flag.
				this.getPageCache().put("isIgnoreChangeListener", "true");
				this.getModel().setValue("transactiontype", oldValue);
				this.getPageCache().put("isIgnoreChangeListener", "false");
				return;
			}
			if (oldValue != null) {
				DynamicObjectCollection oldbomtype = ((DynamicObject) oldValue).getDynamicObjectCollection("bomtypes");
				// 生产事务类型由无BOM变有BOM/生产事务类型由有BOM变无BOM/生产事务类型由有BOM变有BOM,且有变化
				if ((CollectionUtils.isEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype))
						|| (CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isEmpty(newbomtype))
						|| (CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype)
								&& !compareBomtypes(oldbomtype, newbomtype))) {
					clearEntryBOM(newbomtype);
				}
			}

			DynamicObject producedept = (DynamicObject) transactiontype.getDynamicObject("producedept");
			// The type's department is applied to every row only when it passes
			// queryProducedeptBoolean. Otherwise each row takes the department from its material's
			// manufacturing info.
			if (producedept != null && queryProducedeptBoolean((Long) producedept.getPkValue())) {
				for (int i = 0; i < this.getModel().getEntryEntity("treeentryentity").size(); i++) {
					this.getModel().setValue("producedept", producedept, i);
				}
			} else {
				this.resetProducedeptByMftinfo();
			}

		} else {
			this.getModel().setValue("biztype", null);
			this.resetProducedeptByMftinfo(); // 根据物料制造信息重置生产部门
		}
	}

	// 根据物料制造信息重置生产部门
	private void resetProducedeptByMftinfo() {
		for (int i = 0; i < this.getModel().getEntryEntity("treeentryentity").size(); i++) {
			// Cleared first, so a row with no material, no manufacturing info or no accepted
			// department ends up empty.
			this.getModel().setValue("producedept", null, i);
			DynamicObject material =(DynamicObject) this.getModel().getValue("material",i);
			if (material != null) {
				DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
				if (mftmaterial != null) {
					DynamicObject departmentorg = (DynamicObject) mftmaterial.get("departmentorgid");
					if (departmentorg != null && queryProducedeptBoolean((Long) departmentorg.getPkValue())) {
						this.getModel().setValue("producedept", departmentorg, i);
					}
				}
			}
		}
	}

	/**
	 * 两个BOM类型集合进行比较，判断newbomtypes是否包含oldbomtypes中的全部类型
	 * 
	 * @param oldbomtypes
	 * @param newbomtypes
	 * @return
	 */
	private boolean compareBomtypes(DynamicObjectCollection oldbomtypes, DynamicObjectCollection newbomtypes) {
		List<Long> newBomtypePks = MulBaseDataUtils.getPkValuesByMulData(newbomtypes);
		for (DynamicObject oldBomType : oldbomtypes) {
			// Old types are matched by fbasedataid_id against the pk list of the new types.
			if (!newBomtypePks.contains(oldBomType.getLong("fbasedataid_id"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 展开BOM时间修改时事件
	 * 
	 * @param cd
	 */
	private void propChangeExpandBOMTime(ChangeData cd) {
		Object newValue = cd.getNewValue();
		Object oldValue = cd.getOldValue();
		int rowIndex = cd.getRowIndex();
		// 校验修改后的展开BOM时间是否在BOM版本有效期内
		DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
		if (bom != null && newValue != null) {
			bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
			DynamicObject bomversion = (DynamicObject) bom.get("version");
			if (bomversion == null) {
				return;
			}
			bomversion = BusinessDataServiceHelper.loadSingleFromCache(bomversion.getPkValue() , "bd_bomversion");
			Date effectdate = bomversion.getDate("effectdate");
			Date invaliddate = bomversion.getDate("invaliddate");
			Date expendbomtime = (Date) newValue;
			// The BOM version is valid from effectdate inclusive up to invaliddate exclusive, so a
			// time equal to invaliddate is rejected and the old time is restored.
			if (expendbomtime.compareTo(effectdate) < 0 || expendbomtime.compareTo(invaliddate) >= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("展开时间修改后不在BOM有效期内，请重新修改。", "MftOrderEditTpl_1", "bd-mpdm-formplugin", new Object[0]));
				this.getModel().setValue("expendbomtime", oldValue, rowIndex);
			}
			// This runs whether or not the expand time was just reverted, but not when the BOM has
			// no version.
			this.autoChangeCoproduct(rowIndex, "expendbomtime");
			return;
		}

	}


}
