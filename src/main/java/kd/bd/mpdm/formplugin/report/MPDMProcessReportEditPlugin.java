/*
 * Backs a process report bill form. It mirrors the selected row of the "sumentry" grid into header
 * display fields and checks reporter rows' quantity or proportion totals while they are edited and
 * again on submit. It derives the book date from the report or adjust date and the org's closed
 * period. Charge-against runs in order: beforeDoOperation requires one selected row and passes its
 * id, afterDoOperation opens a modal form, and closedCallBack checks its dates, runs the service,
 * removes linked rows from the technics bill and refreshes. The isIgnoreChangeListener flag is
 * shared by the edit checks and the row display.
 */
package kd.bd.mpdm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.helper.DateChangeProHelper;
import kd.bd.mpdm.business.helper.SystemCallParamHelper;
import kd.bd.mpdm.common.manuftech.ChargeAgainstUtil;
import kd.bd.mpdm.common.manuftech.utils.MftOrderReportTplUtils;
import kd.bd.mpdm.common.utils.AcctOrgCloseDateUtil;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MPDMProcessReportEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {

	/**
	 * When TRUE, the next propertyChanged call returns without any checks and resets it to FALSE;
	 * setPropNotChange and showEntryDetial raise it before writing values themselves, and
	 * showEntryDetial also lowers it when it finishes.
	 */
	protected Boolean isIgnoreChangeListener = Boolean.FALSE;

	/** 支持反冲减的实体集合 */
	public static Map<String, String> entityMap = new HashMap<>();

	static {
		// Each entity name maps to itself; only containsKey is read, in beforeDoOperation, to
		// enable the backflush and unbackflush handling.
		entityMap.put("sfc_processreportbill", "sfc_processreportbill");
		entityMap.put("pom_mftorderreport", "pom_mftorderreport");
		entityMap.put("prop_processreportbill", "prop_processreportbill");
		entityMap.put("prop_mftorderreport", "prop_mftorderreport");
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getView().getControl("sumentry");
		if (entryGrid != null) {
			entryGrid.addRowClickListener(this);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (isIgnoreChangeListener) {
			isIgnoreChangeListener = Boolean.FALSE;
			return;
		}
		String key = e.getProperty().getName();
		// Only the first change-set entry is read, both for the new value here and for the old
		// value in setPropNotChange.
		Object newObj = e.getChangeSet()[0].getNewValue();
		// Is -1 when no summary row is selected, in which case the quantity and proportion checks
		// are skipped and the edit stands.
		int currentIndex = this.getSelectEntryRowIndex();
		boolean allowed = true;
		switch (key) {
			case "qtyfield":
				if (currentIndex >= 0) {
					DynamicObject dataEntity = this.getModel().getEntryRowEntity("sumentry", currentIndex);
					BigDecimal allowedNums = dataEntity.getBigDecimal("completqty");
					// The cap is the summary row's completqty; e.g. completqty 10 with child
					// quantities 4 and 7 sums to 11, which fails, so a tip is shown and the edited
					// cell is reset.
					allowed = this.checkPropAllow(key, allowedNums, currentIndex);
					if (!allowed) {
						this.getView().showTipNotification(
								ResManager.loadKDString("汇报人员列表的数量合计须小于等于汇报数量。", "MPDMProcessReportEditPlugin_0",
										"bd-mpdm-formplugin", new Object[0]));
						this.setPropNotChange(key, e);
					}
				}
				break;
			case "proportion":
				if (currentIndex >= 0) {
					// Proportions are percentages, so child rows may total at most 100; a total of
					// exactly 100 passes.
					BigDecimal allowedNums = new BigDecimal(100);
					allowed = this.checkPropAllow(key, allowedNums, currentIndex);
					if (!allowed) {
						this.getView().showTipNotification(
								ResManager.loadKDString("汇报人员列表的“比例（%）”之和须小于等于100。", "MPDMProcessReportEditPlugin_1",
										"bd-mpdm-formplugin", new Object[0]));
						this.setPropNotChange(key, e);
					}
				}
				break;
			case "staffreport":
				// "qty" makes the child quantity column mandatory and proportion optional;
				// "cooportion" does the reverse; any other value changes neither.
				if ("qty".equals(newObj)) {
					this.setChildReptMust("qtyfield", Boolean.TRUE);
					this.setChildReptMust("proportion", Boolean.FALSE);
				}
				if ("cooportion".equals(newObj)) {
					this.setChildReptMust("proportion", Boolean.TRUE);
					this.setChildReptMust("qtyfield", Boolean.FALSE);
				}
				break;
			case "adjustdate":
			case "reportdate":
				// The book date comes from DateChangeProHelper using the header org's id; a null
				// result leaves the current book date in place.
				if (newObj instanceof Date) {
					DynamicObject org = (DynamicObject)this.getModel().getValue("org");
					Date bookDate = DateChangeProHelper.getBookDate((Date)newObj, org.getLong("id"));
					if (bookDate != null) {
						this.getModel().setValue("bookdate", bookDate);
					}
				}
				break;
		}
	}

	private void setChildReptMust(String keyChildreportKey, Boolean isMust) {
		EntryGrid childreptGrid = this.getView().getControl("childreportentity");
		childreptGrid.setMustInput(keyChildreportKey, isMust);
	}

	/**
	 * Raises the ignore flag before writing the old value back, so the propertyChanged raised by
	 * this write is not checked again; the change set's row index puts the value back in the same
	 * child row.
	 */
	private void setPropNotChange(String key, PropertyChangedArgs e) {
		isIgnoreChangeListener = Boolean.TRUE;
		this.getModel().setValue(key, e.getChangeSet()[0].getOldValue(), e.getChangeSet()[0].getRowIndex());
	}

	/**
	 * Sums column key over every child reporter row of the given summary row and allows the edit
	 * when that total does not exceed allowedNums; an empty child collection always allows it.
	 */
	private boolean checkPropAllow(String key, BigDecimal allowedNums, int currentIndex) {
		DynamicObjectCollection cEntitis = this.getChildDynmicObjColls("sumentry", "childreportentity", currentIndex);
		if (CollectionUtils.isEmpty(cEntitis)) {
			return true;
		}
		BigDecimal sum = BigDecimal.ZERO;
		for (DynamicObject userObj : cEntitis) {
			sum = sum.add(userObj.getBigDecimal(key));
		}
		if (allowedNums.compareTo(sum) < 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the child collection of the parent row at currentIndex, or null when the model has
	 * no row there.
	 */
	private DynamicObjectCollection getChildDynmicObjColls(String keyFatherEnti, String keyChildEnti,
			int currentIndex) {
		DynamicObject fdataEntity = this.getModel().getEntryRowEntity(keyFatherEnti, currentIndex);
		if (null != fdataEntity) {
			return fdataEntity.getDynamicObjectCollection(keyChildEnti);
		}
		return null;

	}

	/**
	 * Returns the first selected summary row, or -1 when none is selected; when several are
	 * selected the rest are ignored.
	 */
	public int getSelectEntryRowIndex() {
		int currentEntryIndex = -1;
		EntryGrid entryGrid = this.getView().getControl("sumentry");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows != null && selectRows.length > 0) {
			currentEntryIndex = selectRows[0];
		}
		return currentEntryIndex;
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid)evt.getSource();
		if (StringUtils.equals("sumentry", entryGrid.getKey())) {
			DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", evt.getRow());
			this.showEntryDetial(entryentity);
			this.showChildreportentity();
			this.showRepsubentryentity();
		}
	}

	/**
	 * Copies the given summary row into the header-level display fields, writing manufacturenun
	 * and manufacturerow into two fields each; a null row clears the display fields but leaves
	 * entryresource and productid unchanged. The ignore flag is held for the writes so they are
	 * not taken as user edits.
	 */
	protected void showEntryDetial(DynamicObject entryentity) {
		isIgnoreChangeListener = Boolean.TRUE;
		IDataModel model = this.getModel();
		if (entryentity != null) {
			model.setValue("entrymanufacturenun", entryentity.get("manufacturenun"));
			model.setValue("entrymanufacturenun1", entryentity.get("manufacturenun"));
			model.setValue("entrymanufacturerow", entryentity.get("manufacturerow"));
			model.setValue("entrymanufacturerow1", entryentity.get("manufacturerow"));
			model.setValue("entryreporttype", entryentity.get("reporttype"));
			model.setValue("entryremark", entryentity.get("remarks"));
			model.setValue("entryresource", entryentity.get("resource"));
			model.setValue("productid", entryentity.get("material"));
			DynamicObject masterObj = entryentity.getDynamicObject("material");
			model.setValue("entryauxproperty", entryentity.get("auxproperty"));
			model.setValue("entrybatchno", entryentity.get("batchno"));
			this.setAuxpropLock(masterObj);
		} else {
			model.setValue("entrymanufacturenun", null);
			model.setValue("entrymanufacturenun1", null);
			model.setValue("entrymanufacturerow", null);
			model.setValue("entrymanufacturerow1", null);
			model.setValue("entrybatchno", null);
			model.setValue("entryauxproperty", null);
			model.setValue("entryreporttype", null);
			model.setValue("entryremark", null);
		}
		isIgnoreChangeListener = Boolean.FALSE;
	}

	/**
	 * Loads the material master behind the row's material and enables the aux property field only
	 * when that material has isuseauxpty set; with no material the field's state is left as it
	 * was.
	 */
	private void setAuxpropLock(DynamicObject masterObj) {
		if (null != masterObj) {
			DynamicObject bd_material =
					BusinessDataServiceHelper.loadSingle(masterObj.getDynamicObject("masterid").getPkValue(),
							"bd_material");
			if (null != bd_material) {
				boolean isuseauxpty = bd_material.getBoolean("isuseauxpty");
				this.getView().setEnable(isuseauxpty, new String[] {"entryauxproperty"});
				this.getView().updateView("entryauxproperty");
			}
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		FormOperate formOperate = (FormOperate)evt.getSource();
		if ("submit".equals(formOperate.getOperateKey())) {
			boolean isAllow = this.validRepotEntity();
			if (!isAllow) {
				evt.setCancel(true);
			}
			// 自动调整记账日期
			autoSetBookDate(this.getModel().getDataEntity(true));
		} else if ("chargeagainst".equals(formOperate.getOperateKey())) {
			EntryGrid entryGrid = this.getView().getControl("sumentry");
			int[] selectRows = entryGrid.getSelectRows();
			if (null == selectRows || selectRows.length == 0) {
				this.getView().showMessage(ResManager.loadKDString("请选择要冲销的数据。", "MPDMProcessReportEditPlugin_4",
						"bd-mpdm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			} else if (selectRows.length > 1) {
				this.getView().showMessage(ResManager.loadKDString("此操作应用只支持单条分录。",
						"MPDMProcessReportEditPlugin_5", "bd-mpdm-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			FormOperate operate = (FormOperate)evt.getSource();
			// The pk is sent as a string option variable, so the operation receives it as text.
			String pkValue = String.valueOf(
					this.getModel().getEntryEntity("sumentry").get(selectRows[0])
							.getPkValue());
			operate.getOption().setVariableValue("entryid", pkValue);
		}
		String operateKey = formOperate.getOperateKey();
		String entityName = this.getModel().getDataEntityType().getName();
		if (entityMap.containsKey(entityName)) {
			if ("backflushout".equals(operateKey)) {
				List<String> billnos = new ArrayList<>(1);
				billnos.add(this.getModel().getValue("billno").toString());
				// The prop entities open their new bill through the prop-specific show parameter;
				// the other listed entities use the general one, both keyed by this bill's number
				// and org.
				if ("prop_processreportbill".equals(entityName) || "prop_mftorderreport".equals(entityName)) {
					BillShowParameter showParameter = MftOrderReportTplUtils.createAddNewPropBillShowParam(billnos,
							((DynamicObject)this.getModel().getValue("org")).getPkValue());
					this.getView().showForm(showParameter);
				} else {
					BillShowParameter showParameter = MftOrderReportTplUtils.createAddNewBillShowParam(billnos,
							((DynamicObject)this.getModel().getValue("org")).getPkValue());
					this.getView().showForm(showParameter);
				}
			} else if ("unbackflush".equals(operateKey)) {
				IFormView view = this.getView();
				EntryGrid grid = view.getControl("sumentry");
				int[] selectRows = grid.getSelectRows();
				int length = selectRows.length;
				if (length <= 0) {
					view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
							"MPDMProcessReportEditPlugin_13", "bd-mpdm-formplugin", new Object[0]));
					evt.setCancel(true);
					return;
				}
				// Collects the id of every selected summary row and passes them as one JSON array
				// string in "unBackFlushEntryPks".
				List<Long> entryPks = new ArrayList<Long>(16);
				for (int row : selectRows) {
					entryPks.add((Long)this.getModel().getValue("sumentry.id", row));
				}
				String entryPksJsonString = SerializationUtils.toJsonString(entryPks);
				formOperate.getOption().setVariableValue("unBackFlushEntryPks", entryPksJsonString);
			}
		}
	}

	/**
	 * Pushes the book date past the org's closed period. If the util returns day D, the floor is
	 * D+1. With INV0008 enabled, a book date of D-5 is moved to the date-only value of D+1. With
	 * INV0004 also enabled, the business date gets D+1 too: adjustdate for the adjust entity,
	 * reportdate otherwise. Nothing changes when the util returns null.
	 */
	private void autoSetBookDate(DynamicObject bill) {
		String entityTypeName = bill.getDataEntityType().getName();
		Date bookDate = bill.getDate("bookdate");
		// 获取当前账号组织已关闭最大周期+1天
		Date closeDate = AcctOrgCloseDateUtil.getAcctOrgCloseDate(bill.getDynamicObject("org").getLong("id"));
		// 系统参数
		boolean bizDateEqualsBookDate = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");// 单据日期均取本地记账日期
		boolean autoCalBookDateByCloseDate = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0008");// 关账替换记账日期
		if (closeDate != null) {
			closeDate = DateUtils.getAddDate(closeDate, 1);
			// 针对已关闭能提交的情况，判断当前记账日期如小于组织关账日期，则给默认一个组织已关闭日期
			if (autoCalBookDateByCloseDate && bookDate.before(closeDate)) {
				this.getModel().setValue("bookdate", DateUtils.getShortDate(closeDate));
				// 单据日期均取本地记账日期
				if (bizDateEqualsBookDate) {
					String bizDate =
							"sfc_reportresource_adjust".equals(entityTypeName) ? "adjustdate" : "reportdate";
					this.getModel().setValue(bizDate, closeDate);
				}
			}
		}
	}

	/**
	 * Walks every child reporter row under every summary row and stops at the first one that fails
	 * validReportField, so only one tip is shown per submit.
	 */
	private boolean validRepotEntity() {
		boolean isAllow = true;
		IDataModel model = this.getModel();
		DynamicObjectCollection sumEntry = model.getEntryEntity("sumentry");
		String staffType = (String)model.getValue("staffreport");
		if (!CollectionUtils.isEmpty(sumEntry)) {
			for (DynamicObject reportEnti : sumEntry) {
				DynamicObjectCollection childRptColls = reportEnti.getDynamicObjectCollection("childreportentity");
				if (!CollectionUtils.isEmpty(childRptColls)) {
					for (DynamicObject dyn : childRptColls) {
						isAllow = this.validReportField(dyn, staffType);
						if (!isAllow) {
							return isAllow;
						}
					}
				}
			}
		}
		return isAllow;
	}

	/**
	 * Under "qty" mode a zero child quantity fails; under "cooportion" a zero proportion fails;
	 * each failure shows its own tip and returns false.
	 */
	private boolean validReportField(DynamicObject dyn, String staffType) {
		BigDecimal qty = dyn.getBigDecimal("qtyfield");
		if ("qty".equals(staffType) && qty.compareTo(BigDecimal.ZERO) == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("汇报人员列表的“数量”字段不允许为空。", "MPDMProcessReportEditPlugin_2",
							"bd-mpdm-formplugin", new Object[0]));
			return false;
		}
		qty = dyn.getBigDecimal("proportion");
		if ("cooportion".equals(staffType) && qty.compareTo(BigDecimal.ZERO) == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("汇报人员列表的“比例（%）”字段不允许为空。", "MPDMProcessReportEditPlugin_3",
							"bd-mpdm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Handles what follows an operation. Previous and next row operations re-show the newly
	 * selected row's details. A successful chargeagainst opens the charge-against dialog. Because
	 * && binds tighter than ||, the success check on the refresh branch applies only to submit;
	 * audit, unaudit, updatebackflush and unbackflush reload the bill whatever their result.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
		if (StringUtils.equalsIgnoreCase(key, "previousentry") || StringUtils.equalsIgnoreCase(key, "nextentry")) {
			DynamicObject entryentity =
					this.getModel().getEntryRowEntity("sumentry", this.getSelectEntryRowIndex());
			this.showEntryDetial(entryentity);
		} else if ("chargeagainst".equals(key)) {
			if (e.getOperationResult().isSuccess()) {
				EntryGrid entryGrid = this.getView().getControl("sumentry");
				int[] selectRows = entryGrid.getSelectRows();
				// Grid selection indexes start at 0 while the entry seq starts at 1, hence the +1;
				// beforeDoOperation has already ensured exactly one row is selected.
				this.opCaPage(selectRows[0] + 1, "mpdm_changeagainst");
			}

		} else if ("audit".equals(key) || "unaudit".equals(key) || "updatebackflush".equals(key)
				|| "unbackflush".equals(key) || "submit".equals(key) && e.getOperationResult().isSuccess()) {
			// 重新加载单据
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * Opens the given form modally with the entry seq as a custom parameter; its close callback
	 * comes back to closedCallBack under the action id "chargeagainstCallback".
	 */
	private void opCaPage(int seq, String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("entrySeq", seq);
		parameter.setCloseCallBack(
				new CloseCallBack(this.getClass().getName(), "chargeagainstCallback"));
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object object = e.getReturnData();
		if (object != null && "chargeagainstCallback".equals(actionId)) {
            // The return data is cast to a fastjson JSONObject, and entrySeq is kept as a string
            // because rewrite matches it against each row's seq as a string.
            JSONObject returnData = (JSONObject)object;
            String entrySeq = returnData.getString("entrySeq");// 源单分录序号
            String reason = returnData.getString("careason");// 冲销原因
            Date caDate = returnData.getDate("cadate");// 冲销日期
            Date cabookdate = returnData.getDate("cabookdate");// 记账日期
            if (caDate == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请填写“冲销日期”。", "MPDMProcessReportEditPlugin_6", "bd-mpdm-formplugin",new Object[0]));
            }
            if (cabookdate == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请填写“记账日期”。", "MPDMProcessReportEditPlugin_9", "bd-mpdm-formplugin",new Object[0]));
            }
            Date reportdate = (Date)this.getModel().getValue("reportdate");
            Date bookdate = (Date)this.getModel().getValue("bookdate");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Compares against the report date with its time removed, so a book date on the report
            // day passes; the source book date check below compares the raw values.
            if (null != reportdate && cabookdate.before(DateUtils.getShortDate(reportdate))) {
                throw new KDBizException(
                        ResManager.loadKDString("记账日期不能在源单日期之前。", "MPDMProcessReportEditPlugin_10",
                                "bd-mpdm-formplugin", new Object[0]));
            }
            // The book date must also be on or after the source bill's book date and the
            // charge-against date; these messages include both dates formatted as yyyy-MM-dd.
            if (null != bookdate && cabookdate.before(bookdate)) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前记账日期（%1$s）小于源单记账日期（%2$s），冲销失败，请修改记账日期。", "MPDMProcessReportEditPlugin_16",
                        "bd-mpdm-formplugin", new Object[0]), sdf.format(cabookdate), sdf.format(bookdate)));
            }
            if (cabookdate.before(caDate)) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前记账日期（%1$s）小于冲销日期（%2$s），冲销失败，请修改记账日期。", "MPDMProcessReportEditPlugin_17",
                                "bd-mpdm-formplugin", new Object[0]), sdf.format(cabookdate), sdf.format(caDate)));
            }
            // Reloads the bill from storage by primary key, so the service and rewrite work on
            // saved data rather than unsaved form edits.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(),
                this.getModel().getDataEntityType());
            ChargeAgainstUtil.startCaService(srcBill, entrySeq, reason, caDate, cabookdate);
            this.rewrite(srcBill, entrySeq);
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(
                ResManager.loadKDString("冲销完成。", "MPDMProcessReportEditPlugin_8", "bd-mpdm-formplugin", new Object[0]));
		}
	}

	/**
	 * For each summary row whose seq equals entrySeq, removes its activity rows from the linked
	 * technics bill and clears subentryentity1 on the loaded bill object; this method does not
	 * save the bill object itself.
	 */
	private void rewrite(DynamicObject bill, String entrySeq) {
		DynamicObjectCollection sumentitys = bill.getDynamicObjectCollection("sumentry");
		for (DynamicObject obj : sumentitys) {
			String seq = obj.getString("seq");
			if (!StringUtils.equals(seq, entrySeq)) {
				continue;
			}
			this.rewriteRep(obj, false);
			obj.getDynamicObjectCollection("subentryentity1").clear();
		}
	}

	/**
	 * Maps the bill entity to its technics entity and loads the technics bill that holds the row's
	 * operation entry. With isaudit it appends a copy of each activity row, recording the source
	 * pk in srcentryid. Otherwise it removes the technics rows whose srcentryid matches a source
	 * row's pk. This class only calls it with false.
	 */
	private void rewriteRep(DynamicObject reportbill, boolean isaudit) {
		String name = this.getModel().getDataEntityType().getName();
		String manFetchEntityName = this.getManFetchEntityName(name);
		if (StringUtils.isEmpty(manFetchEntityName)) {
			return;
		}
		DynamicObjectCollection repsubentryentitys = reportbill.getDynamicObjectCollection("repsubentryentity");
		// oprentryid is stored as text and must parse as a long; it is used both in the query
		// filter and to pick the matching operation entry below.
		Long oprentryid = Long.valueOf(reportbill.getString("oprentryid"));
		DynamicObject manftech =
				BusinessDataServiceHelper.loadSingle(manFetchEntityName, this.selectProperties(),
						new QFilter[] {new QFilter("oprentryentity.id", "=", oprentryid)});

		if (manftech == null) {
			return;
		}

		DynamicObjectCollection manftechentrys = manftech.getDynamicObjectCollection("oprentryentity");
		for (DynamicObject manftechentry : manftechentrys) {
			if (!manftechentry.getPkValue().toString().equals(oprentryid.toString())) {
				continue;
			}
			DynamicObjectCollection repentitys = manftechentry.getDynamicObjectCollection("repsubentryentity");
			for (int k = 0; k < repsubentryentitys.size(); k++) {
				DynamicObject repentry = repsubentryentitys.get(k);
				if (isaudit) {
					DynamicObject rep = repentitys.addNew();
					rep.set("repactivity", repentry.get("repactivity"));
					rep.set("repbaseqty", repentry.get("repbaseqty"));
					rep.set("repactualqty", repentry.get("repactualqty"));
					rep.set("repactualbegintime", repentry.get("repactualbegintime"));
					rep.set("repactualfinishtime", repentry.get("repactualfinishtime"));
					rep.set("represources", repentry.get("represources"));
					rep.set("srcentryid", repentry.getPkValue().toString());
					rep.set("seq", repentry.get("seq"));
				} else {
					for (int i = 0; i < repentitys.size(); i++) {
						if (repentry.getPkValue().toString()
								.equals(repentitys.get(i).getString("srcentryid"))) {
							// Stepping i back after a removal keeps the next row, which has moved
							// into slot i, from being skipped.
							repentitys.remove(i);
							i--;
						}
					}
				}
			}

		}
		// Saves the technics bill whenever one was found, even if no operation entry matched and
		// nothing changed.
		SaveServiceHelper.save(new DynamicObject[] {manftech});
	}

	/**
	 * Only om_processreport and sfc_processreportbill have a technics entity; any other name
	 * yields an empty string, which rewriteRep treats as nothing to rewrite.
	 */
	private String getManFetchEntityName(String name) {
		String manFetch = "";
		switch (name) {
			case "om_processreport":
				manFetch = "om_mfttechnics";
				break;
			case "sfc_processreportbill":
				manFetch = "sfc_manftech";
				break;
			default:
				break;
		}
		return manFetch;
	}

	/**
	 * Builds the comma-separated field list for loading the technics bill; the last field has no
	 * trailing comma, so a field added at the end must add the separator. It includes srcentryid
	 * and seq, which rewriteRep reads and writes.
	 */
	private String selectProperties() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("id,");
		strBuilder.append("qty").append(',');
		strBuilder.append("processroute").append(',');
		strBuilder.append("planstarttime").append(',');
		strBuilder.append("planfinishtime").append(',');
		strBuilder.append("baseqty").append(',');
		strBuilder.append("mftentryseq").append(',');
		strBuilder.append("billno").append(',');
		strBuilder.append("billstatus").append(',');
		strBuilder.append("modifytime").append(',');
		strBuilder.append("modifier").append(',');
		strBuilder.append("manufactureorderseq").append(',');

		strBuilder.append("proentryentity").append('.').append("processseqqty").append(',');
		strBuilder.append("proentryentity").append('.').append("processseq").append(',');
		strBuilder.append("proentryentity").append('.').append("processplanbegintime").append(',');
		strBuilder.append("proentryentity").append('.').append("processplanendtime").append(',');

		strBuilder.append("oprentryentity").append('.').append("oprplanbegintime").append(',');
		strBuilder.append("oprentryentity").append('.').append("oprno").append(',');
		strBuilder.append("oprentryentity").append('.').append("oprplanfinishtime").append(',');
		strBuilder.append("oprentryentity").append('.').append("headqty").append(',');
		strBuilder.append("oprentryentity").append('.').append("operationqty").append(',');
		strBuilder.append("oprentryentity").append('.').append("operationunit").append(',');
		strBuilder.append("oprentryentity").append('.').append("oprstandardqty").append(',');
		strBuilder.append("oprentryentity").append('.').append("oprqty").append(',');
		strBuilder.append("oprentryentity").append('.').append("oprproductionqty").append(',');
		strBuilder.append("oprentryentity").append('.').append("oprstatus").append(',');
		strBuilder.append("oprentryentity").append('.').append("oproperation").append(',');
		strBuilder.append("oprentryentity").append('.').append("oprtotalqualifiedqty").append(',');
		strBuilder.append("oprentryentity").append('.').append("oprparent").append(',');

		strBuilder.append("repsubentryentity").append('.').append("repactivity").append(',');
		strBuilder.append("repsubentryentity").append('.').append("repbaseqty").append(',');
		strBuilder.append("repsubentryentity").append('.').append("repactualqty").append(',');
		strBuilder.append("repsubentryentity").append('.').append("repactualbegintime").append(',');
		strBuilder.append("repsubentryentity").append('.').append("repactualfinishtime").append(',');
		strBuilder.append("repsubentryentity").append('.').append("srcentryid").append(',');
		strBuilder.append("repsubentryentity").append('.').append("represources").append(',');
		strBuilder.append("repsubentryentity").append('.').append("seq").append(',');

		strBuilder.append("oprentryentity").append('.').append("oprinvalid");

		return strBuilder.toString();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		EntryGrid entryGrid = this.getView().getControl("sumentry");
		int rowcount = this.getModel().getEntryRowCount("sumentry");
		if (entryGrid != null && rowcount > 0) {
			entryGrid.selectRows(0, true);
			DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", 0);
			this.showEntryDetial(entryentity);
		}

		String staff = (String)this.getModel().getValue("staffreport");
		if (StringUtils.isNotEmpty(staff) && "qty".equals(staff)) {
			this.setChildReptMust("qtyfield", Boolean.TRUE);
		}
		// 日期不可编辑处理
		boolean bookDateEnable = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");
		this.getView().setEnable(!bookDateEnable, new String[] {"bookdate"});
		// 隐藏记账日期快捷菜单
		if (!bookDateEnable) {
			DateEdit bookDateDateEdit = this.getView().getControl("bookdate");
			bookDateDateEdit.hideTips();
		}
		this.showChildreportentity();
		this.showRepsubentryentity();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String billStatus = (String)this.getModel().getValue("billstatus");
		if (StringUtils.equals(billStatus, "A")) {
			// 如果单据是暂存状态关闭单据时提示是否保存
			e.setCheckDataChange(true);
		} else {
			e.setCheckDataChange(false);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Date reportDate = dataEntity.getDate("reportdate");
		if ("sfc_reportresource_adjust".equals(dataEntity.getDataEntityType().getName())) {
			reportDate = dataEntity.getDate("adjustdate");
		}
		if (dataEntity.getDynamicObject("org") != null) {
			Date bookDate = DateChangeProHelper.getBookDate(reportDate,
					dataEntity.getDynamicObject("org").getLong("id"));
			dataEntity.set("bookdate", bookDate);
		}
	}

	/**
	 * The reporter panel advconap2 is visible only while at least one summary row is selected.
	 */
	private void showChildreportentity() {
		EntryGrid entryGrid = this.getView().getControl("sumentry");
		int[] selectRows = entryGrid.getSelectRows();
		boolean isShowAdvconap2 = (selectRows.length > 0);
		this.getView().setVisible(isShowAdvconap2, new String[] {"advconap2"});
	}

	/**
	 * Runs only when the form has advconap3 and at least one activity grid. The panel shows only
	 * when a row is selected and every selected row's matertype is null or "C". For example,
	 * selected rows with "C" and null show it; a row with any other type hides it.
	 */
	private void showRepsubentryentity() {
		Control advconap3 = this.getView().getControl("advconap3");
		Control subentryentity = this.getView().getControl("subentryentity");
		Control repsubentryentity = this.getView().getControl("repsubentryentity");

		boolean haveRepsubentryentity = (null != advconap3 && (null != repsubentryentity || null != subentryentity));
		if (haveRepsubentryentity) {
			EntryGrid entryGrid = this.getView().getControl("sumentry");
			boolean isShowAdvconap3 = true;
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length > 0) {
				for (int selectRow : selectRows) {
					String matertype = (String)this.getModel().getValue("matertype", selectRow);
					if (null != matertype && !"C".equals(matertype)) {
						isShowAdvconap3 = false;
						break;
					}
				}
			} else {
				isShowAdvconap3 = false;
			}
			this.getView().setVisible(isShowAdvconap3, new String[] {"advconap3"});
		}
	}
}
