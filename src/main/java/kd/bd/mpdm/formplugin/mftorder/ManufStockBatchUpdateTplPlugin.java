/*
 * Drives a form whose entryentity grid rows are edited in bulk. registerListener wires row clicks,
 * a set of base-data pickers and the batchno button. beforeF7Select narrows each picker's list
 * using values already on the form: organization, warehouse, material or supply mode. click opens
 * a lot list, and closedCallBack writes the chosen lot back to the current row. propertyChanged
 * sends each edited field to ManufstockPropertyChangeUtils, and uses a page-cache flag so that
 * writes made during that handling do not re-enter it, except for unissueqty and supplyorgid.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.helper.BatchMaintainHelper;
import kd.bd.mpdm.business.helper.ManufstockPropertyChangeUtils;
import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ManufStockBatchUpdateTplPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

	/**
	 * Page-cache key that holds "true" while propertyChanged is handling an edit and "false" once
	 * it has finished.
	 */
	private static final String ISIGNORECHANGEMFTSTOCK = "isIgnoreChangeMftstock";
	/**
	 * Keys of the base-data fields whose picker opening goes to beforeF7Select; materialunitid is
	 * registered but has no case there, so its list is left as is.
	 */
	protected static final String[] f7Keys = new String[] { "materialunitid", "outwarehouseid", "outlocation", "warehouseid", "location",
			"supplyorgid", "supplierid", "bomreversion", "entryconfiguredcode" };

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = getView().getControl("entryentity");
		entryGrid.addRowClickListener(this);

		// Each key is expected to name a BasedataEdit control in the view, since the control is
		// used straight away.
		for (String f7Key : f7Keys) {
			BasedataEdit basedataEdit = getView().getControl(f7Key);
			basedataEdit.addBeforeF7SelectListener(this);
		}
		// The click listener on batchno is what lets click open the lot list for that field.
		this.addClickListeners(new String [] {"batchno"});
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case "batchno": {
				IDataModel model = getModel();
				// A lot chosen in this list is handled by closedCallBack when the close action id
				// is mpdm_selectlot.
				MftOrderSelectLotMain.showPageLotMainfileListForBatchOp(this, getView(), model, "pom_mftstock",
						"stockentry", "entryentity");
				break;
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		String actionId = e.getActionId();
		// Only a Map returned for mpdm_selectlot is used; any other close, or a close without
		// return data, changes nothing.
		if ("mpdm_selectlot".equals(actionId) && returnData instanceof Map) {
			IDataModel model = this.getModel();
			int rowIndex = model.getEntryCurrentRowIndex("entryentity");
			Map<String, Object> lotAttr = (Map<String, Object>) returnData;
			// The return data names the field that holds the lot id, so the lot id goes to that
			// field while the lot number always goes to batchno, both on the grid's current row.
			String lotidfield = (String) lotAttr.get("lotidfield");
			model.setValue("batchno", lotAttr.get("lotnumber"), rowIndex);
			model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
			case "outwarehouseid": // 调出仓库
				this.outwareHouseFieldBeforeF7Select(e);
				break;
			case "outlocation": // 调出仓位
				this.outlocationFieldBeforeF7Select(e);
				break;
			case "warehouseid": // 供货仓库
				this.warehouseFieldBeforeF7Select(e);
				break;
			case "location": // 供货仓位
				this.locationFieldBeforeF7Select(e);
				break;
			case "supplyorgid": // 供货组织
				this.supplyOrgFieldBeforeF7Select(e);
				break;
			case "supplierid": // 供料客户/供应商
				this.supplierFieldBeforeF7Select(e);
				break;
			case "bomreversion": // 物料BOM版本
				this.bomReVersionBeforeF7Select(e);
				break;
			// The configured-code picker uses the same material filter as the BOM version picker.
			case "entryconfiguredcode": // 组态方案编码
				this.bomReVersionBeforeF7Select(e);
				break;
			default:
				break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();

		// While the flag is "true", every change but unissueqty and supplyorgid returns here.
		if ("true".equals(this.getPageCache().get(ISIGNORECHANGEMFTSTOCK)) && !"unissueqty".equals(key) && !"supplyorgid".equals(key)) {
			return;
		}

		// The flag is raised before any handler runs, so values the helpers write back into the
		// model fire propertyChanged again but return at the check above instead of recursing;
		// unissueqty and supplyorgid still pass, so their recalculations run even when another
		// handler sets them.
		this.getPageCache().put(ISIGNORECHANGEMFTSTOCK, "true");

		Object newObj = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();

		IPageCache pageCache = this.getPageCache();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// changeIndex is the row that changed, and currentSelectIndex is the first selected grid
		// row or -1 when nothing is selected; the two can differ.
		int changeIndex = e.getChangeSet()[0].getRowIndex();
		int currentSelectIndex = this.getSelectEntryRowIndex();
		switch (key) {
			case "isbackflush": // 是否倒冲
				ManufstockPropertyChangeUtils.setbackflush(newObj, currentSelectIndex, model, view, true);
				break;
			case "materialid": // 组件编号
				ManufstockPropertyChangeUtils.changeMaterial(newObj, currentSelectIndex, changeIndex, model, view, pageCache);
				BatchMaintainHelper.updateViewAndReFocus(this.getView(), "entryentity", changeIndex);
				break;
			case "supplymode": // 供料方式
				ManufstockPropertyChangeUtils.changeSupplymode(view, model, newObj, oldValue, currentSelectIndex);
				break;
			case "supplyorgid": // 供货组织
				ManufstockPropertyChangeUtils.changeSupplyOrg(model, changeIndex);
				break;
			case "supplierid": // 供货客户/供应商
				ManufstockPropertyChangeUtils.setSupplyorgfield("mustinput", currentSelectIndex, model, view);
				break;
			case "isstockallot": // 是否直通仓库
				ManufstockPropertyChangeUtils.isstockallotChange(changeIndex, currentSelectIndex, model, view);
				break;
			case "outorgunitid": // 调出组织
				ManufstockPropertyChangeUtils.changeOutOrgunit(changeIndex, currentSelectIndex, model, view);
				break;
			// useratio has no break: after changeUseratio it falls through to the scrap
			// recalculation below, with key still set to useratio.
			case "useratio":
				ManufstockPropertyChangeUtils.changeUseratio(changeIndex, currentSelectIndex, model, view, pageCache);
			case "qtynumerator": // 分子
			case "qtydenominator": // 分母
				/**
				 * 分母不能小于等于0
				 */
				if ("qtydenominator".equals(key)) {
					BigDecimal qtydenominator = (BigDecimal) newObj;
					// ZERO.compareTo(x) >= 0 means x <= 0: for 0 the result is 0 and for -2 it is
					// 1, so the old value is put back and changeScrap is skipped; for 3 the result
					// is -1 and control falls through to changeScrap.
					if (BigDecimal.ZERO.compareTo(qtydenominator) >= 0) {
						// This restoring write fires propertyChanged again, which returns early
						// because the flag is still true.
						this.getModel().setValue("qtydenominator", oldValue);
						break;
					}
				}
			// useratio, qtynumerator and a valid qtydenominator all reach this point, so
			// changeScrap receives whichever key started the chain.
			case "fixscrap": // 固定损耗
			case "wastagerateformula": // 损耗率公式
			case "scraprate":
				ManufstockPropertyChangeUtils.changeScrap(key, newObj, changeIndex, currentSelectIndex, view, model,
						pageCache);
				break;
			case "overissuecontrl":
				ManufstockPropertyChangeUtils.changeOverissueContrl(newObj, changeIndex, currentSelectIndex, view, model,
						pageCache);
				break;
			case "qtytype":
				ManufstockPropertyChangeUtils.changeQtyType(model, changeIndex);
				break;
			case "iscannegative":
				// 是否负数领料
				ManufstockPropertyChangeUtils.clearLimitQty(changeIndex, currentSelectIndex, "iscannegative", model, view);
				break;
			case "unissueqty":
				// 可用库存
				ManufstockPropertyChangeUtils.aculCanSendQty(changeIndex, this.getModel(), ManufstockPropertyChangeUtils.getIsShow(currentSelectIndex, view));
				break;
			case "issinhighlimit":
				// The high-limit quantity is recomputed first, then the sendable quantity for the
				// selected row, with true passed where the other cases pass the getIsShow result.
				ManufstockPropertyChangeUtils.calHighQty(currentSelectIndex, this.getModel(), this.getView(), true);
				ManufstockPropertyChangeUtils.aculCanSendQty(currentSelectIndex, this.getModel(), true);
				break;
			case "extraratioqty":
				this.getPageCache().put(ISIGNORECHANGEMFTSTOCK, "true");
				ManufstockPropertyChangeUtils.aculCanSendQty(changeIndex, this.getModel(), ManufstockPropertyChangeUtils.getIsShow(currentSelectIndex, view));
				break;
			case "issinlowlimit":
				this.getPageCache().put(ISIGNORECHANGEMFTSTOCK, "true");
				ManufstockPropertyChangeUtils.calLowQty(currentSelectIndex, this.getModel(), this.getView(), true);
				break;
			case "lackraitioqty":
				this.getPageCache().put(ISIGNORECHANGEMFTSTOCK, "true");
				// 获取允差比例默认值
				ManufstockPropertyChangeUtils.calLowLimit(currentSelectIndex, this.getModel(), this.getView());
				break;
			case "warehouseid": // 供货仓库
				ManufstockPropertyChangeUtils.changeWarehouse(newObj, currentSelectIndex, this.getModel(), this.getView());
				break;
			case "outwarehouseid": // 调出仓库
				ManufstockPropertyChangeUtils.changeOutWarehouse(newObj, currentSelectIndex, this.getModel(), this.getView());
				break;
			case "batchno": // 生产批号
				ManufstockPropertyChangeUtils.changeBatchNo(newObj, changeIndex, currentSelectIndex, model, view, pageCache);
				break;
			case "isbulkmaterial": // 散装物料
				// Checking bulk material sets issuemode to C and locks it; unchecking clears
				// issuemode and unlocks it, both on the selected row.
				this.getModel().setValue("issuemode", (Boolean) newObj ? "C" : null, currentSelectIndex);
				this.getView().setEnable(!(Boolean) newObj, currentSelectIndex, new String[] { "issuemode" });
				break;
			case "supplyorgfield": // 供货组织
			default:
				break;
		}
		// The flag is lowered only after the handling above completes, so the next user edit is
		// processed in full.
		this.getPageCache().put(ISIGNORECHANGEMFTSTOCK, "false");
	}

	/**
	 * Returns the first selected row of entryentity, or -1 when the grid reports a null or empty
	 * selection.
	 */
	private int getSelectEntryRowIndex() {
		int currentEntryIndex = -1;
		EntryGrid entryGrid = this.getView().getControl("entryentity");

		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows != null && selectRows.length > 0) {
			currentEntryIndex = selectRows[0];
		}
		return currentEntryIndex;
	}

	/**
	 * Limits supply organizations to those getAllToOrg returns for the header org, with
	 * sub-organizations included; without a header org the list is not filtered.
	 */
	private void supplyOrgFieldBeforeF7Select(BeforeF7SelectEvent e) {
		DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("org");
		if (supplyOrg != null) {
			List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", Long.valueOf(supplyOrg.getPkValue().toString()), true);
			e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
		}
	}

	/**
	 * Offers only the locations listed in the chosen supply warehouse's entry rows, and cancels
	 * the picker with a tip when no warehouse is set yet.
	 */
	private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
		List<Object> locationList = new ArrayList<Object>();
		DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouseid");

		if (warehouse == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入“供货仓库”。", "ManufstockTplEdit_37", "bd-mpdm-formplugin"));
			e.setCancel(true);
			return;
		}

		// Reloads the warehouse as a bd_warehouse record so that its entryentity location rows can
		// be read.
		warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
		DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < col.size(); i++) {
			DynamicObject obj = col.get(i);
			DynamicObject location = (DynamicObject) obj.get("location");
			// Entry rows without a location are skipped.
			if (location != null)
				locationList.add(location.getPkValue());
		}

		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter qfilter = new QFilter("id", "in", locationList);
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
	}

	/**
	 * Requires a supply organization and offers only the warehouses getAllFinishInitWarehouseIDs
	 * returns for it, with null ids dropped.
	 */
	private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("supplyorgid");
		if (org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入“供货组织”。", "ManufstockTplEdit_30", "bd-mpdm-formplugin"));
			e.setCancel(true);
			return;
		}

		Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));

		List<Long> ids = new ArrayList<Long>();
		for (Long warehouseid : warehouseids) {
			if (warehouseid != null)
				ids.add(warehouseid);
		}

		if (!ids.isEmpty()) {
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter qfilter = new QFilter("id", "in", ids);
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		} else {
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			// With no usable ids the filter is set to id 0 rather than left off, so the list stays
			// restricted.
			QFilter qfilter = new QFilter("id", "in", Long.valueOf("0"));
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}
	}

	/**
	 * Same steps as the supply-location picker, but driven by outwarehouseid and its own prompt.
	 */
	private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {
		List<Object> locationList = new ArrayList<Object>();
		DynamicObject warehouse = (DynamicObject) this.getModel().getValue("outwarehouseid");

		if (warehouse == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入“调出仓库”。", "ManufstockTplEdit_31", "bd-mpdm-formplugin"));
			e.setCancel(true);
			return;
		}

		warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
		DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < col.size(); i++) {
			DynamicObject obj = col.get(i);
			DynamicObject location = (DynamicObject) obj.get("location");
			if (location != null)
				locationList.add(location.getPkValue());
		}

		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter qfilter = new QFilter("id", "in", locationList);
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
	}

	/**
	 * Same as the supply-warehouse picker but keyed on outorgunitid; its empty case uses id = 0
	 * instead of id in 0, with the same effect.
	 */
	private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("outorgunitid");

		if (org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入“调出组织”。", "ManufstockTplEdit_32", "bd-mpdm-formplugin"));
			e.setCancel(true);
			return;
		}
		Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));

		List<Long> ids = new ArrayList<Long>();
		for (Long warehouseid : warehouseids) {
			if (warehouseid != null)
				ids.add(warehouseid);
		}

		if (!ids.isEmpty()) {
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter qfilter = new QFilter("id", "in", ids);
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		} else {
			ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		}
	}

	/**
	 * Filters by the id of the material's masterid reference, not by the material's own id, and
	 * cancels with a tip when no material is chosen.
	 */
	private void bomReVersionBeforeF7Select(BeforeF7SelectEvent e) {
		DynamicObject material = (DynamicObject) this.getModel().getValue("materialid");
		if (material == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入“组件编码”。", "ManufstockTplEdit_38", "bd-mpdm-formplugin"));
			e.setCancel(true);
			return;
		}
		String materialstr = material.getDynamicObject("masterid").getPkValue().toString();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

		showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", Long.valueOf(Long.parseLong(materialstr))));
	}

	/**
	 * Filters suppliers only when supply mode is bos_org and a supply org is set: the candidates
	 * are the org's owners from getOwners, plus the org itself when its fisaccounting flag is
	 * true; in every other case the list is left unfiltered.
	 */
	private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
		String supplyfield = (String) this.getModel().getValue("supplymode");
		DynamicObject sypplyorgfield = (DynamicObject) this.getModel().getValue("supplyorgid");

		if ("bos_org".equals(supplyfield) && sypplyorgfield != null) {
			ArrayList<Object> array = new ArrayList<Object>();
			// The org's primary key is cast to Long here, so it has to be a Long.
			Long orgId = (Long) sypplyorgfield.getPkValue();
			List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
			array.addAll(ownerArray);
			if ((Boolean) sypplyorgfield.get("fisaccounting")) {
				array.add(sypplyorgfield.get("id"));
			}
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", array));
		}

	}
}
