/*
 * Plugin for the route edit form that keeps three entries consistent as rows are added or deleted:
 * "entryentity" holds process rows with a sequence number and an A/B type, "processentry" holds
 * operations whose "parent" is a process sequence, and "processentry1" shows the operations of the
 * selected process row. After each change, the parent, reference, input and output columns are
 * flattened into comma-separated strings in the page cache. The page-cache flag "isbatchAdd" lets
 * the "processentry1" branch create backing "processentry" rows without triggering the
 * "processentry" handling. beforeF7Select narrows or guards the lookup lists by field key.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class MPDMProcessRouteEdilt extends ProcessRouteEdit {

	/**
	 * Joins each column into one string, using -1 for an empty value and no trailing comma, e.g.
	 * parents "10", "", "20" give "10,-1,20"; an entry with no rows gives an empty string.
	 */
	private void putDatatoPageCache() {
		IDataModel model = getModel();
		
		StringBuilder parentString = new StringBuilder();
		String parentno = "";
		StringBuilder referenceString = new StringBuilder();
		String reference = "";
		StringBuilder inOperationString = new StringBuilder();
		String inOperationNo = "";
		StringBuilder outOperationString = new StringBuilder();
		String outOperationNo = "";
		
		
		int rowCount = model.getEntryRowCount("processentry");
		for (int i = 0; i < rowCount; i++) {
			parentno = model.getValue("parent", i).toString();
			// 空值以-1占位
			if("".equals(parentno)){
				parentno = "-1";
			}
			if (i == rowCount - 1) {
				parentString.append(parentno);
			} else {
				parentString.append(parentno);
				parentString.append(',');
			}
		}
		getPageCache().put("operationparentString", parentString.toString());
		// Reference, input and output are read from the same "entryentity" row in one pass, so
		// position k in each cached string refers to the same row.
		rowCount = model.getEntryRowCount("entryentity");
		for (int i = 0; i < rowCount; i++) {
			reference = model.getValue("reference", i).toString();
			// 空值以-1占位
			if("".equals(reference)){
				reference = "-1";
			}
			if (i == rowCount - 1) {
				referenceString.append(reference);
			} else {
				referenceString.append(reference);
				referenceString.append(',');
			}
			
			// 输入工序值
			inOperationNo = model.getValue("input", i).toString();
			// 空值以-1占位
			if("".equals(inOperationNo)){
				inOperationNo = "-1";
			}
			if (i == rowCount - 1) {
				inOperationString.append(inOperationNo);
			} else {
				inOperationString.append(inOperationNo);
				inOperationString.append(',');
			}
			
			// 输出工序值
			outOperationNo = model.getValue("output", i).toString();
			// 空值以-1占位
			if("".equals(outOperationNo)){
				outOperationNo = "-1";
			}
			if (i == rowCount - 1) {
				outOperationString.append(outOperationNo);
			} else {
				outOperationString.append(outOperationNo);
				outOperationString.append(',');
			}
		}
		getPageCache().put("referenceString", referenceString.toString());
		getPageCache().put("inOperationString", inOperationString.toString());
		getPageCache().put("outOperationString", outOperationString.toString());
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String entityName = e.getEntryProp().getName();
		IDataModel model = getModel();
		IFormView view = getView();
		
		if ("entryentity".equals(entityName)) {
			// 1.数据存入页面缓存。
			putDatatoPageCache();
			
			int rowCount = model.getEntryRowCount("entryentity");

			// Only the first added row is checked.
			RowDataEntity t = e.getRowDataEntities()[0];
			// 新行在末尾时只设置末行；否则重排全部工序序号，首行为A，其余为B
			if ((rowCount - 1) == t.getRowIndex() && rowCount != 1) {
				model.setValue("processseqtype", "B", rowCount - 1);
				model.setValue("processseq", rowCount, rowCount - 1);
			} else {
				for (int i = 0; i < rowCount; i++) {
					if (i == 0) {
						model.setValue("processseqtype", "A", i);
					} else {
						model.setValue("processseqtype", "B", i);
					}
					model.setValue("processseq", i + 1, i);
				}
			}

			// 清空下层工序显示，并清除引用B类工序序号的引用值
			model.deleteEntryData("processentry1");
			for (int i = 0; i < rowCount; i++) {
				if ("B".equals(model.getValue("processseqtype", i))) {
					for (int j = 0; j < rowCount; j++) {
						if (model.getValue("processseq", i).equals(model.getValue("reference", j))) {
							model.setValue("reference", "", j);
						}
					}
				}
			}

		} else if ("processentry".equals(entityName)) {
			
			// 批量新增时跳过
			if(getPageCache().get("isbatchAdd")!=null && "1".equals(getPageCache().get("isbatchAdd"))){
				return;
			}
			// 1. 更新页面缓存。
			putDatatoPageCache();
			
			// 修改工序号为工序行数的下层行数乘以10
			int rowCount = model.getEntryRowCount("processentry");
			// A process row must be selected; its sequence becomes the new operation's parent.
			EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
			int row = entryGrid.getSelectRows()[0];
			String parentno = model.getValue("processseq", row).toString();

			// 新行默认取表头的单位和创建组织
			RowDataEntity t = e.getRowDataEntities()[0];
			model.setValue("headunit", model.getValue("unit"), t.getRowIndex());
			model.setValue("operationunit", model.getValue("unit"), t.getRowIndex());
			model.setValue("productionorg", model.getValue("createorg"), t.getRowIndex());
			model.setValue("overlapunit", model.getValue("unit"), t.getRowIndex());
			model.setValue("settlementunit", model.getValue("unit"), t.getRowIndex());
			
			model.setValue("parent", parentno, t.getRowIndex());
			setOperationNo(rowCount, row, parentno, model);
			showData(model, entryGrid.getSelectRows()[0]);
		} else if ("processentry1".equals(entityName)) {
			RowDataEntity t = e.getRowDataEntities()[0];
			// Runs only when the added display row has no operation number. Each display row whose
			// "row3" is still -1 gets a new "processentry" row, and "row3" then holds that row's
			// index to link the two.
			if (getModel().getValue("operationno3", t.getRowIndex()) == null
					|| "".equals(getModel().getValue("operationno3", t.getRowIndex()).toString())) {
				int cellRow = model.getEntryRowCount("processentry1");
				for (int i = 0; i < cellRow; i++) {
					if (((Integer) model.getValue("row3", i)).intValue() == -1) {
						EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
						int row = entryGrid.getSelectRows()[0];
						String parentno = model.getValue("processseq", row).toString();
						
						getPageCache().put("isbatchAdd", "1");
						row = model.createNewEntryRow("processentry");
						
						model.setValue("row3", row, i);
						model.setValue("parent3", parentno, i);
						model.setValue("parent", parentno, row);
						
						model.setValue("headunit", model.getValue("unit"), row);
						model.setValue("operationunit", model.getValue("unit"), row);
						model.setValue("productionorg", model.getValue("createorg"), row);
						model.setValue("overlapunit", model.getValue("unit"), row);
						model.setValue("settlementunit", model.getValue("unit"), row);
					}
				}
				// Resetting the flag lets later single "processentry" additions get parent,
				// defaults and numbering again.
				getPageCache().put("isbatchAdd", "0");
			}
			// 更新页面缓存
			putDatatoPageCache();
		}
	}

	/**
	 * Ignores the passed row and reuses it as a counter: the children of parentno are numbered 10,
	 * 20, 30 in row order. For example, parents "1", "2", "1" with parentno "1" give rows 0 and 2
	 * the numbers 10 and 20. Nothing is renumbered for the forms "pdm_route", "qcbd_qmcroute" and
	 * "pdm_ecoroute".
	 */
	public void setOperationNo(int rowCount, int row, String parentno, IDataModel model) {
		// 修改工序号为工序行数的下层行数乘以10
		String formId = getView().getFormShowParameter().getFormId();
		if (!"pdm_route".equals(formId) && !"qcbd_qmcroute".equals(formId) && !"pdm_ecoroute".equals(formId)) {
			row = 0;
			for (int i = 0; i < rowCount; i++) {
				if (parentno.equals(model.getValue("parent", i))) {
					model.setValue("operationno", (row + 1) * 10, i);
					row++;
				}
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String entityName = e.getEntryProp().getName();
		IDataModel model = getModel();
		if ("entryentity".equals(entityName)) {
			// 工序删除，更新序号
			// 非末行删除时，补齐排序号
			putDatatoPageCache();
			
			int rowCount = model.getEntryRowCount("entryentity");
			// rowCount is read after the delete, so row == rowCount means the last row went and
			// the numbers are still continuous. For example, deleting index 1 of 4 leaves 3 rows,
			// and they are renumbered 1, 2, 3.
			int row = e.getRowIndexs()[0];
			if (row != rowCount && rowCount > 0) {
				for (int i = 0; i < rowCount; i++) {
					if (i == 0) {
						model.setValue("processseqtype", "A", 0);
					} else {
						model.setValue("processseqtype", "B", i);
					}
					model.setValue("processseq", i + 1, i);
				}
			}
			// 重新显示当前工序对应的下层工序数据
			EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");

			if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0) {
				int count = model.getEntryRowCount("processentry1");
				if (count > 0) {
					// If the shown operations already belong to the selected process, which is
					// judged by the first row's "parent3", the display is left as it is.
					if (model.getValue("processseq", entryGrid.getSelectRows()[0]).equals(model.getValue("parent3", 0))){
						return ;
					}
					showData(model, entryGrid.getSelectRows()[0]);
				} else {
					showData(model, entryGrid.getSelectRows()[0]);
				}
			} else {
				// With no process selected, no operations are shown.
				model.deleteEntryData("processentry1");
			}

		} else if ("processentry".equals(entityName)) {
			// 工序删除，更新下层工序列表
			// 1. 更改缓存。
			putDatatoPageCache();

			// 2. 重新显示下层工序数据。
			EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			// With no selected process row there is nothing to redisplay.
			if (selectRows.length <= 0) {
				return;
			}
			showData(model, entryGrid.getSelectRows()[0]);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		int rowIndex = e.getRow();
		BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
		String key = basedataEdit.getKey();
		// The formula list is limited to the process stage of the row's activity. Without an
		// activity the lookup is cancelled, and the message names the 1-based row number.
		if ("standardformula".equals(key) || "standardformula1".equals(key)) {
			DynamicObject activity = (DynamicObject) getModel().getValue("activity", rowIndex);
			if (ObjectUtils.isEmpty(activity)) {
				String info = String.format(
						ResManager.loadKDString("请填写工序活动活动信息分录第%1$s行活动编码。", "MPDMProcessRouteEdilt_6", "bd-mpdm-formplugin", new Object[0]),
						rowIndex + 1);
				getView().showTipNotification(info);
				e.setCancel(true);
				return;
			}
			String stage = activity.getString("processstage");
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter filter = new QFilter("processstage", "=", stage);
			formShowParameter.getListFilterParameter().getQFilters().add(filter);
		}else if ("purchasegroup5".equals(key)) {
		}else if("purchaseperson5".equals(key)){
			// The person list is limited to the operators in the chosen purchase group's
			// "entryentity" rows, and rows without an operator are skipped. The lookup is
			// cancelled if no group is chosen.
			if (isNull(getModel().getValue("purchasegroup5"))) {
				getView().showTipNotification(
						ResManager.loadKDString("请填写采购组。", "MPDMProcessRouteEdilt_2", "bd-mpdm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			DynamicObject obj=(DynamicObject) getModel().getValue("purchasegroup5");
			HashSet<Long> set = new HashSet<Long>();
			for (int i=0;i<obj.getDynamicObjectCollection("entryentity").size();i++) {
				DynamicObject entryObj=obj.getDynamicObjectCollection("entryentity").get(i);
				if (entryObj.getDynamicObject("operator")!=null) {
					set.add(entryObj.getDynamicObject("operator").getLong("id"));
				}
			}
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter filter = new QFilter("id", "in", set);
			formShowParameter.getListFilterParameter().getQFilters().add(filter);
		}else if ("oprctrlstrategy3".equals(key)) { 
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			formShowParameter.setMultiSelect(false);
		} else if ("resource".equals(key)) {
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter filter = new QFilter("resstype", "=", "1");// 取资源类型为1的资源
			formShowParameter.getListFilterParameter().getQFilters().add(filter);
		}else if ("purchaseorg5".equals(key)){
			 // Only checks that "productionorg5" is filled and adds no filter.
			 if (isNull(getModel().getValue("productionorg5"))) {
					getView().showTipNotification(
							ResManager.loadKDString("请填写当前工序的生产组织。", "MPDMProcessRouteEdilt_3", "bd-mpdm-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
			
		}else if("supplier5".equals(key)){
			
		}else if("routeversion".equals(key)){
			filterRouteVersion(e);
		}else if ("entrymaterial5".equals(key)) {
			return;
		}else if ("version".equals(key)) {
			// Shows only versions valid now: effective on or before the current time and expiring
			// on or after it.
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			QFilter dateFilter1 = new QFilter("effectivedate", "<=", new Date());
			dateFilter1.and(new QFilter("expirationdate", ">=", new Date()));
			formShowParameter.getListFilterParameter().getQFilters().add(dateFilter1);
		}else if ("productionorg3".equals(key)||"workcenter3".equals(key)
				||"productionworkshop3".equals(key)||"operation3".equals(key)) {
			// These lookups are set to single selection.
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			formShowParameter.setMultiSelect(false);
		}
	}
	/**
	 * True for null or for a string that is blank after trimming, e.g. "  " gives true; any other
	 * object, such as 0, gives false.
	 */
	private boolean isNull(Object obj) {
		boolean flag = true;
		if (obj instanceof String && (obj == null || obj.toString().trim().length() == 0)) {
			return flag;
		}
		if (obj == null) {
			return flag;
		}
		return !flag;
	}
	
	@Override
	public Map<String, String> genShowFieldMap() {
		// Adds two more field pairs to the inherited map, mapping "checktype3" to "checktype" and
		// "firstcheck3" to "firstcheck".
		Map<String, String> map = super.genShowFieldMap();
		map.put("checktype3", "checktype");
		map.put("firstcheck3", "firstcheck");
		return map;
	}
}
