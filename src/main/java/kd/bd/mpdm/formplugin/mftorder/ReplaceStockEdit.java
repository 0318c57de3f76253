/*
 * Form plugin that lets a user attach a component replacement plan to selected rows of the
 * "stockentry" tree grid, and remove it again. Clicking a row copies that row's plan, priority and
 * main-replacement flag into the header fields replaceplanfield, priorityfield and
 * ismainreplacefield. After the replacesetbtn operation runs, order status is checked, the
 * selected rows are validated, and a list of audited, enabled plans whose main materials match the
 * selection is opened. Its close callback writes the chosen plan onto the matching rows and
 * inserts child rows for replacement materials whose date window covers each row's demand date.
 * The replacedelbtn operation is validated and carried out inside beforeDoOperation, which then
 * cancels it. Page cache flags "isIgnoreChangeListenerReplace" and "isIgnoreChangeMftstock" are
 * put to "true" around batches of programmatic setValue calls.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.ext.IMftStockCallBackInterveneMapper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 替代物料修改编辑页面
 */
public class ReplaceStockEdit extends AbstractBillPlugIn implements RowClickEventListener {

	/**
	 * Hooks this plugin into row clicks on the "stockentry" grid, which is what makes
	 * entryRowClick fire.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = getView().getControl("stockentry");
		entryGrid.addRowClickListener(this);
	}

	/**
	 * Mirrors the clicked row's replacement data into the header fields, or blanks them when no
	 * row or no selection is given.
	 */
	private void showEntryDetial(DynamicObject entryentity) {
		// The flag is raised before the three setValue calls and put back to "false" at the end,
		// so both branches are covered.
		getPageCache().put("isIgnoreChangeListenerReplace", "true");

		IDataModel model = this.getModel();
		if (entryentity != null && this.getSelectEntryRowIndex() != -1) {
			// The header fields can be edited only while billstatus is "A"; in any other status
			// they are shown read-only.
			if (StringUtils.equals(getModel().getValue("billstatus").toString(), "A")) {
				this.setControlState(true);
			} else {
				this.setControlState(false);
			}
			model.setValue("replaceplanfield", entryentity.get("replaceplan"));
			model.setValue("priorityfield", entryentity.get("priority"));
			model.setValue("ismainreplacefield", entryentity.get("ismainreplace"));
		} else {
			model.setValue("replaceplanfield", null);
			model.setValue("priorityfield", null);
			model.setValue("ismainreplacefield", null);
		}

		getPageCache().put("isIgnoreChangeListenerReplace", "false");
	}

	/**
	 * Returns the first index the grid reports as selected, or -1 when nothing is selected.
	 */
	public int getSelectEntryRowIndex() {
		int currentEntryIndex = -1;

		EntryGrid entryGrid = getView().getControl("stockentry");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows != null && selectRows.length > 0) {
			currentEntryIndex = selectRows[0];
		}
		return currentEntryIndex;
	}

	private void setControlState(boolean flag) {
		getView().setEnable(flag, "replaceplanfield", "priorityfield", "ismainreplacefield");
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Several grids could report clicks, so the source key is checked and only "stockentry" is
		// handled.
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		if (StringUtils.equals("stockentry", entryGrid.getKey())) {
			// The row shown is the first selected row, not necessarily the row whose click raised
			// the event.
			DynamicObject entryentity = getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
			showEntryDetial(entryentity);
		}
	}

	/**
	 * Runs two pre-checks: deleteentry is blocked on rows that belong to a replacement, and
	 * replacedelbtn is validated and then performed here before the operation is cancelled.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// 校验
		FormOperate op = (FormOperate) e.getSource();
		// Only the four entity types listed are checked. Any selected row with a replaceplan
		// blocks the delete. Reported numbers are 1-based, so a plan on grid index 3 is reported
		// as "[4]".
		if (StringUtils.equals("deleteentry", op.getOperateKey()) && (StringUtils.equals(getModel().getDataEntityType().getName(), "om_componentlist")
				|| StringUtils.equals(getModel().getDataEntityType().getName(), "pom_mftstock")
				|| StringUtils.equals(getModel().getDataEntityType().getName(), "om_mftstock")
				|| StringUtils.equals(getModel().getDataEntityType().getName(), "prop_mftstock"))) {
			EntryGrid entryGrid = getView().getControl("stockentry");
			int[] selectRows = entryGrid.getSelectRows();
			List<Integer> errReplaceList = new ArrayList<>(selectRows.length);
			for (int j = 0; j < selectRows.length; j++) {
				int i = selectRows[j];
				if (getModel().getValue("replaceplan", i) != null) {
					errReplaceList.add(i + 1);
				}
			}
			if (!errReplaceList.isEmpty()) {
				getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录存在组件替代关系。", "ReplaceStockEdit_18", "bd-mpdm-formplugin", new Object[0]), errReplaceList.toString()));
				e.setCancel(true);
				return;
			}
		}

		// 删除替代校验
		if (StringUtils.equals("replacedelbtn", op.getOperateKey())) {
			// Deleting a replacement takes three checks in order: every selected row must carry a
			// plan, all of them must carry the same plan, and no replacement row may have saved
			// issue or transfer quantities.
			EntryGrid entryGrid = getView().getControl("stockentry");
			int[] selectRows = entryGrid.getSelectRows();
			List<Integer> errReplaceList = new ArrayList<>(selectRows.length);
			List<Integer> errMuchList = new ArrayList<>(selectRows.length);
			List<Integer> errExistList = new ArrayList<>(selectRows.length); 
			// Holds the replacegroupid of every selected row; only child rows and parent rows in
			// these groups are later deleted or reset.
			Set<Long> needDelReplaceGroupIds = new HashSet<>(selectRows.length);
			for (int j = 0; j < selectRows.length; j++) {
				int i = selectRows[j];
				// 记录选择的替代分组ID，方便后面的删除
				needDelReplaceGroupIds.add((Long) getModel().getValue("replacegroupid", i));
				// A row without a plan is collected for the message. The plan-consistency check
				// runs only for rows that do have one.
				if (getModel().getValue("replaceplan", i) == null) {
					errReplaceList.add(i + 1);
				} else if (selectRows.length > 1) {
					// 多选时校验选择的行都是同一套替代
					DynamicObject firstDym = (DynamicObject) getModel().getValue("replaceplan", selectRows[0]);
					// A null plan on the first selected row has already been collected as missing
					// above, so the comparison is skipped for it.
					if (firstDym != null) {
						DynamicObject currentDym = (DynamicObject) getModel().getValue("replaceplan", i);
						// 根据上面的判断，这里不需要 currentDym != null 判断
						if (!firstDym.getPkValue().equals(currentDym.getPkValue())) {
							// 只保留第一行和当前不一致行的行号
							errMuchList.clear();
							// With selected indices 2, 5 and 7, where rows 5 and 7 differ from row
							// 2, the list ends as [3, 8]: only the last mismatch survives.
							errMuchList.add(selectRows[0] + 1);
							errMuchList.add(i + 1);
						}
					}

				}
			}
			// Row numbers are joined with "、", so indices 0 and 2 show as "1、3". The first failing
			// check cancels the operation and returns.
			if (!errReplaceList.isEmpty()) {
			    StringJoiner stringJoiner = new StringJoiner("、");
                errReplaceList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录不存在组件替代关系。", "ReplaceStockEdit_19", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                e.setCancel(true);
                return;
			}
			if (!errMuchList.isEmpty()) {
			    StringJoiner stringJoiner = new StringJoiner("、");
                errMuchList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录组件替代关系不一致。", "ReplaceStockEdit_20", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                e.setCancel(true);
                return;
			}
			// With an empty selection nothing is checked or deleted, and the operation is not
			// cancelled here.
			if (selectRows.length > 0) {
				// 在校验选择的行都是同一套替代的情况下，随便取第一个，校验需要删除的替代是否能够删除
				DynamicObject firstDym = (DynamicObject) getModel().getValue("replaceplan", selectRows[0]);
				// All selected rows share this plan at this point, so the first row's plan stands
				// for all of them in the stored-quantity check.
				errExistList = getExistList(firstDym, needDelReplaceGroupIds);
				if (!errExistList.isEmpty()) {
					getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已经发生领料或调拨业务。", "ReplaceStockEdit_21", "bd-mpdm-formplugin", new Object[0]), errExistList.toString()));
					e.setCancel(true);
					return;
				}

				// Child row indices are collected before any row is removed, so they still point
				// at the intended rows when deleteEntryRows runs.
				int[] replaceRows = getSameReplaceRows(firstDym, needDelReplaceGroupIds);
				// Parent rows are reset first; deleteEntryRows then removes only the child rows
				// gathered above.
				clearReplaceInfo(firstDym, needDelReplaceGroupIds);
				getModel().deleteEntryRows("stockentry", replaceRows);
				// The deletion has already been done on the model, so the platform operation is
				// cancelled and the success tip is shown instead.
				e.setCancel(true);
				getView().showTipNotification(String.format(ResManager.loadKDString("替代删除成功，请手工执行生产工单的【计算已领套数】", "ReplaceStockEdit_26", "bd-mpdm-formplugin", new Object[0])));
				// 设置数量比值数量字段是否可用
				MPDMMftGenStocksUtils.setUseratioEnable(getModel(), getView());
				// Field enablement is recomputed because parent rows have just lost their
				// replacement link.
				MPDMMftGenStocksUtils.setMaterialEnable(getModel(), getView());
				return;
			}
		}
	}

	/**
	 * 清除本次删除的替代关系在父级分录上的替代信息
	 */
	private void clearReplaceInfo(DynamicObject firstDym, Set<Long> needDelReplaceGroupIds) {
		// Walks the whole entry. Each parent row (pid "0") of this plan whose group is being
		// deleted returns to the non-replaced defaults: priority 0, not main, no plan, useratio
		// 100, group id 0.
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("stockentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
			if (replacePlan != null
					&& replacePlan.getPkValue().equals(firstDym.getPkValue())
					&& "0".equals(entry.getString("pid"))  // 只需要判断父级即可，因为下级已经是替代关系中的一方了
					&& needDelReplaceGroupIds.contains(entry.getLong("replacegroupid"))) {
				getModel().setValue("priority", 0, i);
				getModel().setValue("ismainreplace", false, i);
				getModel().setValue("replaceplan", null, i);
				getModel().setValue("useratio", 100, i);
				getModel().setValue("replacegroupid", 0, i);

				// 重算数量比例，期间忽略值变更联动
				getPageCache().put("isIgnoreChangeMftstock", "true");
				// seqfield holds the 1-based number of the row shown in the header. When it equals
				// this row, the header copies are cleared and change4qtyRes gets i twice;
				// otherwise it gets i and i + 1.
				if (getModel().getValue("seqfield").equals(i + 1)) {
					getModel().setValue("priorityfield", 0);
					getModel().setValue("ismainreplacefield", false);
					getModel().setValue("replaceplanfield", null);
					MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(), i, i, getView());
				} else {
					MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(), i, i + 1, getView());
				}
				getPageCache().put("isIgnoreChangeMftstock", "false");
			}
		}
	}

	/**
	 * Collects the 0-based indices of child rows (pid not "0") that carry the given plan and one
	 * of the given group ids, in ascending order; for example, children at indices 1 and 2 give
	 * [1, 2].
	 */
	private int[] getSameReplaceRows(DynamicObject firstDym, Set<Long> needDelReplaceGroupIds) {
		List<String> delListSeq = new ArrayList<>();
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("stockentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
			if (replacePlan != null
					&& replacePlan.getPkValue().equals(firstDym.getPkValue())
					&& !"0".equals(entry.getString("pid"))  // 只取替代分录
					&& needDelReplaceGroupIds.contains(entry.getLong("replacegroupid"))) { // 相同的替代分组ID
				delListSeq.add(i + "");
			}
		}

		int[] replaceRows = new int[delListSeq.size()];
		for (int i = 0; i < delListSeq.size(); i++) {
			replaceRows[i] = Integer.parseInt(delListSeq.get(i));
		}
		return replaceRows;
	}

	/**
	 * Reads the stored bill, not the form, so only saved quantities count. The returned numbers
	 * are 1-based positions in the stored entry. A replacement row of the groups to delete is
	 * reported once if any of its issued, rejected, feeding, allotted or out quantities is non-zero.
	 */
	private List<Integer> getExistList(DynamicObject firstDym, Set<Long> needDelReplaceGroupIds) {
		// Result list stays empty when nothing blocks deletion.
		List<Integer> errExistList = new ArrayList<>();
		DynamicObject stockDym = this.getModel().getDataEntity();

		DynamicObject[] load = BusinessDataServiceHelper.load(stockDym.getDataEntityType().getName(),
				"replaceplan,pid,replacegroupid,actissueqty,rejectedqty,feedingqty,allotqty,outqty",
				new QFilter[]{new QFilter("id", "=", stockDym.getPkValue())});
		// When no stored bill matches the id, such as an unsaved bill, an empty list is returned
		// and deletion goes ahead.
		if(load == null || load.length == 0){
			return errExistList;
		}
		DynamicObjectCollection entryEntity = load[0].getDynamicObjectCollection("stockentry");
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
			// Same selection rule as getSameReplaceRows, applied to the stored entry instead of
			// the form model.
			if (replacePlan != null
					&& replacePlan.getPkValue().equals(firstDym.getPkValue())
					&& !"0".equals(entry.getString("pid")) // 只需要判断替代分录即可
					&& needDelReplaceGroupIds.contains(entry.getLong("replacegroupid"))) {
				BigDecimal actissueQty = entry.getBigDecimal("actissueqty");
				BigDecimal rejectedQty = entry.getBigDecimal("rejectedqty");
				BigDecimal feedingQty = entry.getBigDecimal("feedingqty");
				BigDecimal allotQty = entry.getBigDecimal("allotqty");
				BigDecimal outqty = entry.getBigDecimal("outqty");
				// The else-if chain adds each row once, however many of its quantities are
				// non-zero.
				if (actissueQty.compareTo(BigDecimal.ZERO) != 0) {
					errExistList.add(i + 1);
				} else if (rejectedQty.compareTo(BigDecimal.ZERO) != 0) {
					errExistList.add(i + 1);
				} else if (feedingQty.compareTo(BigDecimal.ZERO) != 0) {
					errExistList.add(i + 1);
				} else if (allotQty.compareTo(BigDecimal.ZERO) != 0) {
					errExistList.add(i + 1);
				} else if (outqty.compareTo(BigDecimal.ZERO) != 0) {
					errExistList.add(i + 1);
				}
			}
		}
		return errExistList;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// Read once here for the switch below; the replacesetbtn test reads the key again.
		String operateKey = e.getOperateKey();

		// Only replacesetbtn opens the plan list, and only after the status checks below pass.
		if (StringUtils.equals("replacesetbtn", e.getOperateKey())) {
			// Component lists are tied to a purchase order, which is loaded and checked; other
			// entity types check the linked production order entry instead.
			if (StringUtils.equals(getModel().getDataEntityType().getName(), "om_componentlist")) {
				DynamicObject orderEntryId = (DynamicObject) getModel().getValue("orderentryid");
				String orderId = (String) getModel().getValue("orderid");
				// orderid is a string and must hold a decimal long; Long.parseLong throws
				// NumberFormatException on null or non-numeric text.
				QFilter idFilter = new QFilter("id", "=", Long.parseLong(orderId));

				// Only the header close status and the entry close and terminate statuses are
				// loaded, since those are all the checks read.
				DynamicObject orderDym = BusinessDataServiceHelper.loadSingle("pm_om_purorderbill",
						"closestatus,billentry.rowclosestatus,billentry.rowterminatestatus", new QFilter[]{idFilter});
				// Checks run in this order, and the first failure shows its tip and stops: order
				// missing, entry id missing, entry not found in the order, row close status not
				// "A", row terminate status not "A", order closestatus "B".
				if (orderDym == null) {
					getView().showTipNotification(ResManager.loadKDString("没有关联的委外订单。",
							"ReplaceStockEdit_4", "bd-mpdm-formplugin", new Object[0]));
				} else if (orderEntryId == null) {
					getView().showTipNotification(ResManager.loadKDString("委外订单行号为空。",
							"ReplaceStockEdit_5", "bd-mpdm-formplugin", new Object[0]));
				} else {
					DynamicObject OmEntry = getOmEntry(orderEntryId.getPkValue(), orderDym);
					if (OmEntry == null) {
						getView().showTipNotification(
								ResManager.loadKDString("委外订单行号对应的行不存在。", "ReplaceStockEdit_6", "bd-mpdm-formplugin", new Object[0]));
					} else if (!"A".equals(OmEntry.getString("rowclosestatus"))) {
						getView().showTipNotification(
								ResManager.loadKDString("委外订单行关闭状态不等于正常。", "ReplaceStockEdit_7", "bd-mpdm-formplugin", new Object[0]));
					} else if (!"A".equals(OmEntry.getString("rowterminatestatus"))) {
						getView().showTipNotification(
								ResManager.loadKDString("委外订单行终止状态不等于正常。", "ReplaceStockEdit_8", "bd-mpdm-formplugin", new Object[0]));
					} else if ("B".equals(orderDym.getString("closestatus"))) {
						getView().showTipNotification(
								ResManager.loadKDString("委外订单已关闭。", "ReplaceStockEdit_9", "bd-mpdm-formplugin", new Object[0]));
					} else {
						showReplaceList();
					}
				}
			} else {

				// When orderentryid is set, its bizstatus must be "A" before the list opens. When
				// it is empty, the list opens with no status check.
				if (null != getModel().getValue("orderentryid")) {
					if (!"A".equals(((DynamicObject)getModel().getValue("orderentryid")).getString("bizstatus"))) {
						getView().showTipNotification(
								ResManager.loadKDString("生产工单业务状态不等于正常。", "ReplaceStockEdit_10", "bd-mpdm-formplugin", new Object[0]));
					} else {
						showReplaceList();
					}
				} else {
					showReplaceList();
				}


			}
		}

		// After audit the whole view is refreshed. All other keys fall through with no action.
		switch (operateKey) {
			case "audit":
				getView().updateView();
				break;
			default:
				break;
		}

	}

	/**
	 * Linear search of the order's billentry rows by primary key using equals. Returns null when
	 * no row matches.
	 */
	private DynamicObject getOmEntry(Object pkValue, DynamicObject orderDym) {
		DynamicObjectCollection orderDymCol = orderDym.getDynamicObjectCollection("billentry");

		for (DynamicObject omEntry : orderDymCol) {
			if (omEntry.getPkValue().equals(pkValue)) {
				return omEntry;
			}
		}
		return null;
	}

	/**
	 * Validates the selected rows, finds plans whose main materials and ratios match them, and
	 * opens a list of those plans.
	 */
	private void showReplaceList() {
		EntryGrid entryGrid = getView().getControl("stockentry");
		// At least one row must be selected; otherwise only a tip is shown.
		if (entryGrid.getSelectRows().length == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择至少一条分录。", "ReplaceStockEdit_11", "bd-mpdm-formplugin", new Object[0]));
		} else {
			// 替代分录校验
			Map<String, Boolean> repConfigSet = StockCulUtils.getRepConfigSet();

			// infoList keeps one comparison string per selected row that has a material.
			// infoListMap keeps that row's numerator under the key string + "0" and its
			// denominator under string + "1".
			int selectSize = entryGrid.getSelectRows().length;
			List<String> infoList = new ArrayList<>(selectSize); // 先组装是我们的组件的信息
			Map<String, BigDecimal> infoListMap = new HashMap<>(16); // 组装我们的组件的比例信息
			List<Integer> errMaterialList = new ArrayList<>(selectSize);
			List<Integer> errOutList = new ArrayList<>(selectSize);
			List<Integer> errReplaceList = new ArrayList<>(selectSize);
			List<Integer> mainList = new ArrayList<>(selectSize);
			// Ends up holding the material master id of the last selected row that has a material.
			// That single id drives the plan query below.
			Long materialIdFind = 0L;
			DynamicObject pro = (DynamicObject) getModel().getValue("productid");
			for (int i = 0; i < selectSize; i++) {
				DynamicObject entry = getModel().getEntryRowEntity("stockentry", entryGrid.getSelectRows()[i]);
				DynamicObject material = entry.getDynamicObject("materialid");
				if (material == null) {
					errMaterialList.add(entryGrid.getSelectRows()[i] + 1);
				} else {
					// A component with the same material as the product on the header is collected
					// and later refused.
					if (pro != null && material.getPkValue().equals(pro.getPkValue())) {
						mainList.add(entryGrid.getSelectRows()[i] + 1);
					}

					// Rows flagged iscannegative are collected and later refused.
					if (entry.getBoolean("iscannegative")) {
						errOutList.add(entryGrid.getSelectRows()[i] + 1);
					}
					// Rows that already carry a plan are collected so the same row cannot be
					// replaced twice.
					if (entry.getDynamicObject("replaceplan") != null) {
						errReplaceList.add(entryGrid.getSelectRows()[i] + 1);
					}
					materialIdFind = (Long) material.getDynamicObject("masterid").getPkValue();

					String stockCompareString = StockCulUtils.getStockCompareString(entry, repConfigSet);

					infoList.add(stockCompareString);
					// If two selected rows produce the same comparison string, the later row's
					// ratio overwrites the earlier one in the map.
					infoListMap.put(stockCompareString + "0", entry.getBigDecimal("qtynumerator"));
					infoListMap.put(stockCompareString + "1", entry.getBigDecimal("qtydenominator"));
				}
			}

			// 校验组件编码、是否与主产品相同、可否退料、是否已经存在替代关系

			if (!errMaterialList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errMaterialList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录组件编码不能为空。", "ReplaceStockEdit_22", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                return;
			}
			// Each check returns on its own: missing material first, then main-product match, then
			// iscannegative, then existing plan.
			if (!mainList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                mainList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录物料与主产品相同，不允许被替代。", "ReplaceStockEdit_23", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                return;
			}
			if (!errOutList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errOutList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录退料为是。", "ReplaceStockEdit_24", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                return;
			}
			if (!errReplaceList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errReplaceList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已经做过组件替代。", "ReplaceStockEdit_25", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                return;
			}

			// 按选择的最后一个组件的物料查找替代方案
			DynamicObject[] loadSingles = null;
			// Without an organization no plans are loaded; loadSingles stays null and no list is
			// opened.
			DynamicObject mtfOrg = (DynamicObject) getModel().getValue("org");
			if (mtfOrg == null) {
				getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。",
						"ReplaceStockEdit_15", "bd-mpdm-formplugin", new Object[0]));
			} else {
				// Plans must be visible to the organization as base data, have status "C" and
				// enable "1", and contain a main entry for the material found above.
				QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_replaceplan", (Long) mtfOrg.getPkValue());
				orgFilter.and(new QFilter("status", "=", "C"));
				orgFilter.and(new QFilter("enable", "=", "1"));
				orgFilter.and(new QFilter("mainmaterentry.material.masterid", "=", materialIdFind));

				loadSingles = BusinessDataServiceHelper.load("mpdm_replaceplan",
						"mainmaterentry,mainmaterentry.material,mainmaterentry.bomversion,mainmaterentry.mole,mainmaterentry.deno,mainmaterentry.auxpty,mainmaterentry.unit",
						new QFilter[]{orgFilter});
			}

			// Plans are first narrowed by master id in the query, then by full comparison strings
			// and ratios in getReplaceId.
			if (loadSingles != null) {
				List<Long> ids = getReplaceId(infoList, loadSingles, infoListMap, repConfigSet);

				ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_replaceplan", false);
				List<QFilter> filters = new ArrayList<>();
				// The list shows only the plans whose ids passed getReplaceId.
				filters.add(new QFilter("id", "in", ids));
				showParameter.getListFilterParameter().setQFilters(filters);
				// The action id "replacesetbtn" routes the user's pick back into closedCallBack.
				CloseCallBack closeCallBack = new CloseCallBack(this, "replacesetbtn");
				showParameter.setCloseCallBack(closeCallBack);
				this.getView().showForm(showParameter);
			}
		}
	}

	/**
	 * Keeps a plan only if its main-entry comparison strings match the selection by isListEqual
	 * and StockCulUtils.isAlike accepts the ratios stored under the "0" and "1" keys.
	 */
	private List<Long> getReplaceId(List<String> infoList, DynamicObject[] loadSingles,
	                                Map<String, BigDecimal> infoListMap, Map<String, Boolean> repConfigSet) {
		List<Long> ids = new ArrayList<>(16);
		for (DynamicObject loadSingle : loadSingles) {
			DynamicObjectCollection dymCol = loadSingle.getDynamicObjectCollection("mainmaterentry");
			List<String> replaceInfoList = new ArrayList<>();

			Map<String, BigDecimal> replaceInfoListMap = new HashMap<>(16);
			for (DynamicObject dym : dymCol) {
				String replaceCompareString = StockCulUtils.getReplaceCompareString(dym, repConfigSet);
				replaceInfoList.add(replaceCompareString);
				// Keys follow the same scheme as infoListMap (string + "0" for mole, string + "1"
				// for deno), so both maps can be read with the same strings.
				replaceInfoListMap.put(replaceCompareString + "0", dym.getBigDecimal("mole"));
				replaceInfoListMap.put(replaceCompareString + "1", dym.getBigDecimal("deno"));
			}

			// For selected rows with strings A and B, a plan with main entries B and A passes the
			// first test: the sizes are equal and every plan string is in the selection.
			if (isListEqual(infoList, replaceInfoList) && StockCulUtils.isAlike(infoList, infoListMap, replaceInfoListMap, repConfigSet)) {
				ids.add((Long) loadSingle.getPkValue());
			}
		}
		return ids;
	}

	/**
	 * Handles the plan picked from the list opened by showReplaceList. Return data is null when
	 * the list closes without a pick.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionKey = e.getActionId();
		if (e.getReturnData() != null) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			// Only the first returned row is used, since the list was opened in single-select
			// mode.
			Object pk = rows.get(0).getPrimaryKeyValue();
			if (StringUtils.equalsIgnoreCase("replacesetbtn", actionKey)) {
				// The full plan is loaded because the main-entry and replacement-entry collections
				// are both needed.
				DynamicObject replacePlan = BusinessDataServiceHelper.loadSingle(pk, "mpdm_replaceplan");
				this.setReplaceInfo(replacePlan);
				// 设置数量比值数量字段是否可用
				MPDMMftGenStocksUtils.setUseratioEnable(getModel(), getView());
				MPDMMftGenStocksUtils.setMaterialEnable(getModel(), getView());
				// After the plan is applied, any extension registered for this extension point
				// gets the view and model through runRuleAfterCallBackStock.
				PluginProxy<IMftStockCallBackInterveneMapper> extPlugin = PluginProxy.create(null, IMftStockCallBackInterveneMapper.class, "POM_MFTSTOCK_RUNRULEAFTERCALLBACK_EXT", null);
				extPlugin.callReplace((mapper) -> {
                    mapper.runRuleAfterCallBackStock(getView(), getModel());
                    return null;
                });
			}
		}
	}

	/**
	 * Writes the picked plan onto the selected rows, but only after validReplace confirms that a
	 * usable replacement material exists.
	 */
	private void setReplaceInfo(DynamicObject replacePlan) {
		Map<String, Boolean> repConfigSet = StockCulUtils.getRepConfigSet();

		if (!validReplace(replacePlan, repConfigSet)) {
			getView().showTipNotification(
					String.format(ResManager.loadKDString("所选组件替代关系不存在有效的替代物料。", "ReplaceStockEdit_16", "bd-mpdm-formplugin", new Object[0])));
		} else {
			DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("mainmaterentry");
			EntryGrid entryGrid = getView().getControl("stockentry");
			if (entryGrid.getSelectRows().length > 0) {

				// One group id is generated per application and shared by the selected parent rows
				// and every child inserted for them. Deletion later finds its rows by this id.
				long replaceGroupId = ID.genLongId();
				// getSelectRows is read again on each pass because insertReplaceEntry reselects
				// the rows with shifted indices after inserting children.
				for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
					for (DynamicObject dym:dymCol) {
						this.setReplaceInfoByID(entryGrid.getSelectRows()[i], dym, replacePlan, repConfigSet, replaceGroupId);
					}
				}
			}
		}
	}

	/**
	 * Finds the first selected row, in selection order, that matches a main entry flagged
	 * isreplace. The result is whether that row's demand date falls inside some replacement
	 * material's window; later rows are not examined.
	 */
	private boolean validReplace(DynamicObject replacePlan, Map<String, Boolean> repConfigSet) {
		// 是否存在有效的替代物料
		DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("mainmaterentry");
		EntryGrid entryGrid = getView().getControl("stockentry");
		for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
			for (DynamicObject dym : dymCol) {
				DynamicObject entry = getModel().getEntryRowEntity("stockentry", entryGrid.getSelectRows()[i]);
				if (StockCulUtils.getStockCompareString(entry, repConfigSet).equals(StockCulUtils.getReplaceCompareString(dym, repConfigSet))
						&& dym.getBoolean("isreplace")) {
					return validReplaceEntry(entryGrid.getSelectRows()[i], replacePlan);
				}
			}
		}
		return false;
	}

	/**
	 * True when the row's demand date falls inside at least one replacement material's window,
	 * with both ends included. A demand date equal to repeffectdate or repinvaliddate counts as
	 * inside.
	 */
	private boolean validReplaceEntry(int curreuntIndex, DynamicObject replacePlan) {
		DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("repmaterentry");

		// 替代组件按照优先级排列
		DynamicObject[] dymList = sortByReppriority(dymCol);

		for (int i = 0; i < dymList.length; i++) {
			Date demandDate = (Date) getModel().getValue("demanddate", curreuntIndex);
			Date validDate = dymList[i].getDate("repeffectdate");
			Date invalidDate = dymList[i].getDate("repinvaliddate");
			if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Applies one main entry of the plan to row i when their comparison strings match; a main
	 * entry that does not match the row changes nothing.
	 */
	private void setReplaceInfoByID(int i, DynamicObject dym, DynamicObject replacePlan, Map<String, Boolean> repConfigSet, long replaceGroupId) {
		DynamicObject entry = getModel().getEntryRowEntity("stockentry", i);
		if (StockCulUtils.getStockCompareString(entry, repConfigSet).equals(StockCulUtils.getReplaceCompareString(dym, repConfigSet))) {
			getModel().setValue("priority", dym.get("priority"), i);
			getModel().setValue("ismainreplace", dym.get("isreplace"), i);
			getModel().setValue("replaceplan", replacePlan.getPkValue(), i);
			getModel().setValue("replacegroupid", replaceGroupId, i);
			// When the header currently shows row i, whose seqfield is i + 1, the header copies
			// are updated too.
			if (getModel().getValue("seqfield").equals(i + 1)) {
				getModel().setValue("priorityfield", dym.get("priority"));
				getModel().setValue("ismainreplacefield", dym.get("isreplace"));
				getModel().setValue("replaceplanfield", replacePlan.getPkValue());
			}

			// 设置替代关系本身的替代明细数据
			if (dym.getBoolean("isreplace")) {

				// Only main entries flagged isreplace get child rows for their replacement
				// materials.
				insertReplaceEntry(i, replacePlan, dym, repConfigSet, replaceGroupId);
			}
		}
	}

	/**
	 * Inserts one child row per replacement material whose window covers the row's demand date, in
	 * ascending reppriority order.
	 */
	private void insertReplaceEntry(int curreuntIndex, DynamicObject replacePlan, DynamicObject dym, Map<String, Boolean> repConfigSet, long replaceGroupId) {
		EntryGrid entryGrid = getView().getControl("stockentry");
		// This is a local copy of the selection, shifted as rows are inserted and then handed back
		// to the grid.
		int[] selectRows = entryGrid.getSelectRows();
		DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("repmaterentry");

		// 替代组件按照优先级排列
		DynamicObject[] dymList = sortByReppriority(dymCol);

		for (int i = 0; i < dymList.length; i++) {
			Date demandDate = (Date) getModel().getValue("demanddate", curreuntIndex);
			Date validDate = dymList[i].getDate("repeffectdate");
			Date invalidDate = dymList[i].getDate("repinvaliddate");
			if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
				// Each insert shifts later rows down. With a selection of [2, 5] and a new row at
				// index 3, the selection becomes [2, 6].
				int insertEntryRow = getModel().insertEntryRow("stockentry", curreuntIndex);
				for (int j = 0; j < selectRows.length; j++) {
					if (selectRows[j] >= insertEntryRow) {
						selectRows[j]++;
					}
				}
				setReplaceValue(insertEntryRow, dymList[i], curreuntIndex, replacePlan, dym, repConfigSet, replaceGroupId);
			}
		}
		// The shifted selection is restored and the parent is expanded, so the new children are
		// visible and setReplaceInfo's loop finds later parents at their new positions.
		entryGrid.selectRows(selectRows, curreuntIndex);
		TreeEntryGrid grid = getView().getControl("stockentry");
		grid.expand(curreuntIndex);
	}

	/**
	 * Fills a freshly inserted child row: ratios come from StockCulUtils.calRepRes, most settings
	 * are copied from the parent row, and supply and warehouse data come from the material's
	 * manufacturing info.
	 */
	private void setReplaceValue(int insertEntryRow, DynamicObject dymList, int curreuntIndex, DynamicObject replacePlan, DynamicObject dym, Map<String, Boolean> repConfigSet, long replaceGroupId) {
		DynamicObject stockEntry = getModel().getEntryRowEntity("stockentry", curreuntIndex);
		// The returned map is read through its "mole" and "deno" keys for the child's numerator
		// and denominator.
		Map<String, BigDecimal> res = StockCulUtils.calRepRes(dymList, dym, stockEntry, repConfigSet);

		getPageCache().put("isIgnoreChangeMftstock", "true");
		// The plan, priority and group id are written first, so a child row is linked to its group
		// even when the early returns below are taken.
		getModel().setValue("replaceplan", replacePlan.getPkValue(), insertEntryRow);
		getModel().setValue("priority", dymList.get("reppriority"), insertEntryRow);
		getModel().setValue("replacegroupid", replaceGroupId, insertEntryRow);
		DynamicObject pro = (DynamicObject) getModel().getValue("productid");

		DynamicObject materialold = dymList.getDynamicObject("repmaterial");
		// A replacement entry with no material leaves the child with only its plan, priority and
		// group id.
		if(materialold == null){
			getPageCache().put("isIgnoreChangeMftstock", "false");
			return;
		}
		DynamicObject mtfOrg = (DynamicObject) getModel().getValue("org");
		if(mtfOrg == null){
			return;
		}
		DynamicObject masterid = materialold.getDynamicObject("masterid");
		// The query looks for audited ("C"), enabled ("1") manufacturing info for the same master
		// material, limited by the organization's base-data filter.
		QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", "1"));

		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", (Long) mtfOrg.getPkValue());

		// This lookup by the material's own pk is the fallback when the organization-filtered
		// query finds nothing. Otherwise the first queried record is used.
		DynamicObject materialinfoold = BusinessDataServiceHelper.loadSingle(materialold.getPkValue(), "bd_materialmftinfo");

		DynamicObject[] materialinfos = BusinessDataServiceHelper.load("bd_materialmftinfo",
				"supplyorgunitid,warehouse,location,"
						+ "outstorageunit,outwarehouse,outwarelocation,issuemode,isbackflush,iskeypart,"
						+ "isquotacontrol,issinhighlimit,issinlowlimit,isstockallot,isbulkmaterial", new QFilter[]{filter,orgFilter});
		DynamicObject materialinfo = materialinfoold;
		if(materialinfos != null && materialinfos.length > 0){
			materialinfo = materialinfos[0];
		}

		// The child is marked as rework when its material pk equals the header product's pk.
		if (pro != null && pro.getPkValue().equals(materialinfo.getPkValue())) {
			getModel().setValue("rework", Boolean.TRUE, insertEntryRow);
		}
		getModel().setValue("materialid", materialinfo, insertEntryRow);
		// 物料主ID
		getModel().setValue("materielmasterid", materialinfo.get("masterid"), insertEntryRow);
		getModel().setValue("childauxpropertyid", dymList.get("repauxpty"), insertEntryRow);
		getModel().setValue("bomreversion", dymList.get("repbomversion"), insertEntryRow);
		getModel().setValue("ismainreplace", dymList.get("isrep"), insertEntryRow);
		getModel().setValue("materialunitid", dymList.get("repunit"), insertEntryRow);
		getModel().setValue("qtynumerator", res.get("mole"), insertEntryRow);
		getModel().setValue("qtydenominator", res.get("deno"), insertEntryRow);
		getModel().setValue("qtytype", stockEntry.get("qtytype"), insertEntryRow);
		// A new child starts with a useratio of 0. The parent's ratio is not changed here.
		getModel().setValue("useratio", 0, insertEntryRow);
		getModel().setValue("fixscrap", stockEntry.get("fixscrap"), insertEntryRow);
		getModel().setValue("scraprate", stockEntry.get("scraprate"), insertEntryRow);
		getModel().setValue("wastagerateformula", stockEntry.get("wastagerateformula"), insertEntryRow);
		getModel().setValue("isbomextend", Boolean.FALSE, insertEntryRow);
		getModel().setValue("iscannegative", stockEntry.get("iscannegative"), insertEntryRow);
		getModel().setValue("supplymode", stockEntry.get("supplymode"), insertEntryRow);
		getModel().setValue("supplierid", stockEntry.get("supplierid"), insertEntryRow);
		// parentid holds the parent row's pk, which ties the child to its parent row in the tree
		// grid.
		getModel().setValue("parentid", stockEntry.getPkValue(), insertEntryRow);

		// 仅 pom_mftstock 带入工序相关信息
		if (StringUtils.equals(getModel().getDataEntityType().getName(), "pom_mftstock")) {
			// Operation, work center and station data are copied from the parent so the child is
			// issued at the same operation.
			getModel().setValue("workprocedureid", stockEntry.get("workprocedureid"), insertEntryRow);
			getModel().setValue("oprno", stockEntry.get("oprno"), insertEntryRow);
			getModel().setValue("processseq", stockEntry.get("processseq"), insertEntryRow);
			getModel().setValue("oprworkcenter", stockEntry.get("oprworkcenter"), insertEntryRow);
			getModel().setValue("machiningtype", stockEntry.get("machiningtype"), insertEntryRow);
			getModel().setValue("outsupplier", stockEntry.get("outsupplier"), insertEntryRow);
			getModel().setValue("workstation", stockEntry.get("workstation"), insertEntryRow);
		}

		getModel().setValue("demanddate", stockEntry.get("demanddate"), insertEntryRow);
		getModel().setValue("leadtime", stockEntry.get("leadtime"), insertEntryRow);

		// These three entity types also carry the parent material and the parent stock entry id.
		if (StringUtils.equals(getModel().getDataEntityType().getName(), "pom_mftstock")
				|| StringUtils.equals(getModel().getDataEntityType().getName(), "om_mftstock")
				|| StringUtils.equals(getModel().getDataEntityType().getName(), "prop_mftstock")) {
			getModel().setValue("parentmaterial", stockEntry.get("parentmaterial"), insertEntryRow);
			getModel().setValue("pstockentryid", stockEntry.get("pstockentryid"), insertEntryRow);
		}

		getModel().setValue("supplyorgid", materialinfo.get("supplyorgunitid"), insertEntryRow);

		String entityName = getModel().getDataEntityType().getName();
		getModel().setValue("warehouseid", materialinfo.get("warehouse"), insertEntryRow);
		getModel().setValue("location", materialinfo.get("location"), insertEntryRow);
		getModel().setValue("outorgunitid", materialinfo.get("outstorageunit"), insertEntryRow);
		getModel().setValue("outwarehouseid", materialinfo.get("outwarehouse"), insertEntryRow);
		getModel().setValue("outlocation", materialinfo.get("outwarelocation"), insertEntryRow);
		// issuemode is converted by getIssuemode before it is stored on the row.
		String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
		getModel().setValue("issuemode", modestring, insertEntryRow);
		getModel().setValue("isbackflush", materialinfo.get("isbackflush"), insertEntryRow);
		MPDMMftGenStocksUtils.setbackflush(materialinfo.get("isbackflush"), insertEntryRow, getModel(), getView(), true);
		// Only pom_mftstock has its warehouse set again from the organization, after the warehouse
		// copied from the material info.
		if (StringUtils.equals(entityName, "pom_mftstock")) {
			MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, entityName, getModel(), insertEntryRow);
		}
		getModel().setValue("iskeypart", materialinfo.get("iskeypart"), insertEntryRow);
		// Over-issue control is "B" only when isquotacontrol reads as the string "true"; a null or
		// any other value gives "A".
		String isquotacontrol = materialinfo.get("isquotacontrol") == null ? "" : materialinfo.getString("isquotacontrol");
		if (StringUtils.equals(isquotacontrol, "true")) {
			getModel().setValue("overissuecontrl", "B", insertEntryRow);
		} else {
			getModel().setValue("overissuecontrl", "A", insertEntryRow);
		}
		// A null limit is stored as zero.
		BigDecimal issinhighlimit = materialinfo.get("issinhighlimit") == null ? BigDecimal.ZERO
				: materialinfo.getBigDecimal("issinhighlimit");
		getModel().setValue("issinhighlimit", issinhighlimit, insertEntryRow);
		BigDecimal issinlowlimit = materialinfo.get("issinlowlimit") == null ? BigDecimal.ZERO
				: materialinfo.getBigDecimal("issinlowlimit");
		getModel().setValue("issinlowlimit", issinlowlimit, insertEntryRow);
		getModel().setValue("isstockallot", materialinfo.get("isstockallot"), insertEntryRow);
		getModel().setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), insertEntryRow);
		getPageCache().put("isIgnoreChangeMftstock", "false");
	}

	/**
	 * Copies the collection into an array and sorts it ascending by reppriority with a bubble
	 * sort; the collection itself keeps its order. Rows with equal priority keep their relative
	 * order, because swaps happen only on a strict greater-than. Priorities [3, 1, 2] come out as
	 * [1, 2, 3].
	 */
	private DynamicObject[] sortByReppriority(DynamicObjectCollection dymCol) {
		DynamicObject[] dymList = new DynamicObject[dymCol.size()];
		for (int i = 0; i < dymCol.size(); i++) {
			dymList[i] = dymCol.get(i);
		}
		for (int i = 0; i < dymList.length - 1; i++) {
			for (int j = 0; j < dymList.length - 1 - i; j++) {
				if (dymList[j].getInt("reppriority") > dymList[j + 1].getInt("reppriority")) {
					DynamicObject temp = dymList[j];
					dymList[j] = dymList[j + 1];
					dymList[j + 1] = temp;
				}
			}
		}
		return dymList;
	}

	/**
	 * 判断两个列表是否包含相同的元素，不考虑顺序
	 *
	 * @param list1 列表一
	 * @param list2 列表二
	 * @return true:列表相同。false：列表不相同
	 */
	public static boolean isListEqual(List<String> list1, List<String> list2) {
		// The same reference counts as equal at once, including when both arguments are null.
		if (list1 == list2) {
			return true;
		}

		// Lists of different sizes can never match, so this is checked before the element test.
		if (list1.size() != list2.size()) {
			return false;
		}

		// The element test runs in one direction only: every element of list2 must appear in
		// list1. For example, ["a", "b"] against ["b", "a"] passes.
		if (!list1.containsAll(list2)) {
			return false;
		}
		return true;
	}

}
