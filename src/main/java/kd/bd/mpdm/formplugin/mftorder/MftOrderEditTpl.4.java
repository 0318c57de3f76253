package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Bill plugin for the order's product tree entry "treeentryentity": reacts after operations run,
 * opens linked stock, process plan and split-log views, and fills entry defaults on new bills.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

	// 日志实例
	private static final Log logger = LogFactory.getLog(MftOrderEditTpl.class);

	/* 操作执行完事件*/
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String key = e.getOperateKey();
		if ("viewstock".equals(key)) {
			/*
			 * 转到“组件清单”界面
			 * 1.有选中行取选中行内组件清单父单据信息；
			 * 2.无选中行取所有行内组件清单父单据信息；
			 * 3.组件清单父单据信息都存在，如果只有一条，则取该条对应的组件清单，否则取页面配置的“组件清单”列表页面。
			 */
			ListShowParameter listShowParameter = new ListShowParameter();
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			// The same resolved entity name drives the permission check, the stock id query and
			// the form that is opened.
			String keyEntity = StockChangeUtils.getEntityName(0, 1, getView().getEntityId(), "pom_mftstock");
			// Permission on the stock entity is checked before any query, so a user without it
			// never sees the stock lookup run.
			boolean validateOrgPermission = this.validateOrgPermission(listShowParameter, filters, keyEntity);
			if (!validateOrgPermission) {
				this.getView().showMessage(ResManager.loadKDString("请联系管理员获取“组件清单”查看权限。", "MftOrderEditTpl_22", "bd-mpdm-formplugin", new Object[0]));
				return;
			}
			EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
			List<Object> idList = new ArrayList<>();
			// With no row selected every entry row is used whatever its product type; with a
			// selection only main-product rows count, so a selection of only co-products leaves
			// idList empty.
			if (entryGrid.getSelectRows().length == 0) {
				DynamicObject manuBill = this.getModel().getDataEntity();
				DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
				for (int i = 0; i < entryCol.size(); i++) {
					DynamicObject entry = entryCol.get(i);
					idList.add(entry.getPkValue());
				}
			} else {
				for (int i = 0; i < entryGrid.getSelectRows().length; ++i) {
					DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
					String producttype = entry.getString("producttype");
					if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
						// 选中行并且产品类型为主产品的才取其id作为查询使用；
						idList.add(entry.getPkValue());
					}
				}
			}
			List<Long> stockIDList = OrderOpUtils.queryStockIdByOrderEntrys(idList, keyEntity);
			if (stockIDList.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有下游组件清单。", "MftOrderEditTpl_4",
									"bd-mpdm-formplugin", new Object[0]));
				return;
			}
			// Exactly one stock bill opens that bill directly; two or more open a list limited to
			// those ids.
			if (stockIDList.size() == 1) {
				BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(keyEntity,
						stockIDList.get(0));
				this.getView().showForm(showParameter);
			} else {
				ArrayList<QFilter> qfilterList = new ArrayList<>();
				QFilter qfilter = new QFilter("id", "in", stockIDList);
				qfilterList.add(qfilter);
				ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(keyEntity, qfilterList);
				this.getView().showForm(showParameter);
			}
		}
		// Same row rule as viewstock, but against the fixed entity "sfc_manftech" and without a
		// permission check.
		if ("viewtechnics".equals(e.getOperateKey())) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
			List<Object> idList = new ArrayList<>();
			if (entryGrid.getSelectRows().length == 0) {
				DynamicObject manuBill = this.getModel().getDataEntity();
				DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
				for (int i = 0; i < entryCol.size(); i++) {
					DynamicObject entry = entryCol.get(i);
					idList.add(entry.getPkValue());
				}
			} else {
				for (int i = 0; i < entryGrid.getSelectRows().length; ++i) {
					DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
					String producttype = entry.getString("producttype");
					if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
						idList.add(entry.getPkValue());
					}
				}
			}
			List<Long> technicsIDList = OrderOpUtils.queryManuTechIdByOrderEntrys(idList,
					"sfc_manftech");
			if (technicsIDList.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有下游工序计划。", "MftOrderEditTpl_5",
									"bd-mpdm-formplugin", new Object[0]));
				return;
			}
			if (technicsIDList.size() == 1) {
				BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam("sfc_manftech",
						technicsIDList.get(0));
				this.getView().showForm(showParameter);
			} else {
				ArrayList<QFilter> qfilterList = new ArrayList<>();
				QFilter qfilter = new QFilter("id", "in", technicsIDList);
				qfilterList.add(qfilter);
				ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("sfc_manftech",
						qfilterList);
				this.getView().showForm(showParameter);
			}
		}
		/*AddRow*/
		if ("newentry".equals(e.getOperateKey())) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
			if (entryGrid.getSelectRows().length == 0)
				return;
			// Only the first selected row is filled, even when several are selected.
			int rowIndex = entryGrid.getSelectRows()[0];
			// 承制方
			if (null != getModel().getValue("org")) {
				DynamicObject obj = (DynamicObject) getModel().getValue("org");
				if (obj.getBoolean("fisinventory"))// 库存组织
					getModel().setValue("inwardept", obj, rowIndex);
			}
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
			int index = getModel().getEntryCurrentRowIndex("treeentryentity");
			// producttype is written at the model's current row index, which is not necessarily
			// rowIndex; it is then locked so the new row stays a main product.
			getModel().setValue("producttype", ManuBillProductTypeEnum.MAIN.getValue(), index);
			getView().setEnable(Boolean.FALSE, index, new String[] { "producttype" });
			// 良品率
			setYieldrate(rowIndex, BigDecimal.ONE);
			// 展示其他信息
			showOtherInfo(entry, rowIndex);
			// 设置随时改变的控件状态
			setSomeControl(entry);
			// 给质量组织赋值
			DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
			fillEntryQualityorg(entry, mftOrg, rowIndex);
		}
		/*insertRow*/
		if ("insertentry".equals(e.getOperateKey())) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
			if (entryGrid.getSelectRows().length == 0)
				return;
			int rowIndex = entryGrid.getSelectRows()[0];
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
			// 良品率
			setYieldrate(rowIndex, BigDecimal.ONE);
			// 展示其他信息
			showOtherInfo(entry, rowIndex);
			// 设置随时改变的控件状态
			setSomeControl(entry);
			// 自动带出相关信息
			int parentIndex = getParentRowIndex(rowIndex);
			// -1 means the row has no parent; source bill number, plan scope and supply rule are
			// passed on from the parent only for child rows.
			if (parentIndex != -1) {
				autoChangeCoproduct(parentIndex, "srcbillno");
				autoChangeCoproduct(parentIndex, "planscope");
				autoChangeCoproduct(parentIndex, "supplyrule");
			}
			// 给质量组织赋值
			DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
			fillEntryQualityorg(entry, mftOrg, rowIndex);
		}
		/*deleteRow*/
		if ("deleteentry".equals(e.getOperateKey())) {
			EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
			if (entryGrid.getSelectRows().length == 0)
				return;
			int rowIndex = entryGrid.getSelectRows()[0];
			// 展示其他信息
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
			showOtherInfo(entry, rowIndex);
			// 设置随时改变的控件状态
			setSomeControl(entry);
		}

		/* 以下是对于单据操作来说，至少是一种业务操作
		   需要把“其他参数页面”设置为初始化时的状态，
		   且需要刷新相应的字段（生产订单编号---联查使用）。*/
		if (isBizOperation(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
			showOtherInfo(null, -1);
			setSomeControl(null);
			this.getView().updateView();
			this.getView().invokeOperation("refresh");
			// 单据操作之后产品信息的基础资料多选引用应该更新
			refreshOrderF7();
		}


		/*保存或提交成功后，把主产品的物料分录设置为不可编辑。*/
		if (("save".equals(e.getOperateKey()) || "submit".equals(e.getOperateKey()))
				&& e.getOperationResult().isSuccess()) {
			this.lockMaterialAfterSave();
			// 单据操作之后产品信息的基础资料多选引用应该更新
			refreshOrderF7();
			if ("submit".equals(e.getOperateKey())) {
				// Only submit makes the refresh button visible; save just locks material and
				// clears the cache.
				this.getView().setVisible(Boolean.TRUE, new String[] { "bar_refresh" });
				this.getView().invokeOperation("refresh");
			}
		}

		/* 审核、反审核成功后，更新基础资料多选引用并刷新单据。*/
		if ((("audit".equals(e.getOperateKey()) || "unaudit".equals(e.getOperateKey())))
				&& e.getOperationResult().isSuccess()) {
			refreshOrderF7();
			this.getView().invokeOperation("refresh");
		}
		// 拆分工单
		if ("ordersplit".equals(e.getOperateKey())) {
			boolean isSuccess = e.getOperationResult().isSuccess();
			if (isSuccess) {
				ordersplitAfterOp(operate);
			}
		}

		if ("ordersplitlog".equals(key)) {
			// The split-log entity comes from the operation option and falls back to
			// "pom_mftorder_splitlog" when none is set.
			String orderSplitLogEntity = operate.getOption().getVariableValue(
					"orderSplitLogEntity",
					"pom_mftorder_splitlog");
			TreeEntryGrid orderEntry = (TreeEntryGrid) this.getView().getControl("treeentryentity");
			int[] selectRows = orderEntry.getSelectRows();
			if (selectRows.length <= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39",
									"bd-mpdm-formplugin", new Object[0]));
				return;
			}
			List<Object> entryPkValues = new ArrayList<>(10);
			for (int i = 0; i < selectRows.length; i++) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity",
						selectRows[i]);
				entryPkValues.add(entryRowEntity.getPkValue());
			}

			// Always true here, because an empty selection has already returned.
			if (entryPkValues.size() > 0) {
				//查询订单分录的下一层拆分成的订单，查询拆分日志
				//查询日志分录中含有选中行的分录id的日志id
				Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryPkValues, null, orderSplitLogEntity);
				if (result.size() > 0) {
					//存在拆分日志，列表显示拆分日志明细。
					//声明显示参数对象
					ListShowParameter showParam = new ListShowParameter();
					//设置拆分日志实体，报单单据标识（列表需要根据该标识显示）
					showParam.setBillFormId(orderSplitLogEntity);
					//拼装日志分录id过滤条件
					ArrayList<QFilter> qfilterList = new ArrayList<>();
					// The list filter uses the selected entry ids, not the log ids returned above;
					// result only decides whether the list opens at all.
					qfilterList.add(new QFilter("orderentryid", "in", entryPkValues));
					//增加自定义过滤条件
					showParam.getListFilterParameter().setQFilters(qfilterList);
					//显示样式（主页签新页显示）
					showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					//根据单据组织设置过滤，设置自定义参数
					DynamicObject obj = (DynamicObject) this.getModel().getValue("org");
					List<String> orgPkValues = new ArrayList<>();
					orgPkValues.add(obj.getPkValue().toString());
					showParam.setCustomParam("billFormId", orderSplitLogEntity); //单据标识
					showParam.setCustomParam("useorgIdFilter", orgPkValues); //设置自定义参数：组织过滤
					//显示列表界面
					this.getView().showForm(showParam);
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("选中行无拆分日志。", "MftOrderEditTpl_40",
										"bd-mpdm-formplugin", new Object[0]));
				}
			}

		}

		/******************生产订单生成批号***********************/
		if (StringUtils.equals("genlotnum", e.getOperateKey())) {
			DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
			// 检测当前单据是否保存
			checkSaveBill(dataEntity);
			// 设置入参
			Map<String, String> paramMap = new HashMap<>();
			paramMap.put("entryfield", "treeentryentity");
			paramMap.put("material", "material");
			paramMap.put("lotmap", "batchno");
			long begin = System.currentTimeMillis();
			// The returned map is keyed by 1-based entry seq; seq 3 is written to row index 2.
			Map<Integer, String> map = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("bd", "sbd",
					"LotCodeRuleService", "getLotCode", new Object[] { dataEntity, paramMap });
			long end = System.currentTimeMillis();
			logger.info("获取批号总时间：" + (end - begin) + "ms");
			// 获得批号字段
			String lotKey = paramMap.get("lotmap");
			// 批号返回值的处理
			StringBuilder sb = new StringBuilder();
			// All lot values are written between beginInit and endInit; each written row is then
			// refreshed on its own.
			this.getView().getModel().beginInit();
			// 记录每次set操作的seq
			List<Integer> index = new ArrayList<>(12);
			for (Map.Entry<Integer, String> entry : map.entrySet()) {
				Integer seq = entry.getKey();
				String value = entry.getValue();
				// A value starting with "ERROR" is a message, not a lot number; "ERRORxyz" adds
				// "xyz" to the message and leaves that row unchanged.
				if (value.startsWith("ERROR")) {
					sb.append(value.substring("ERROR".length()));
					sb.append("\n");
				} else {
					this.getView().getModel().setValue(lotKey, value, seq - 1);
					index.add(seq - 1);
				}
			}
			this.getView().getModel().endInit();
			// 刷新界面
			index.forEach(p -> {
				this.getView().updateView(lotKey, p.intValue());
			});
			// 报错提示
			if (sb.length() > 0) {
				this.getView().showMessage(ResManager.loadKDString("生成批号异常",
							"MftOrderEditTpl_43", "bd-mpdm-formplugin", new Object[0]),
						sb.toString(), MessageTypes.Commit);
				// Any error stops here, so the lot main file step is skipped even for rows that
				// did get a lot number.
				return;
			}
			// 处理批号主档
			handleLotMainFile(dataEntity, dataEntity.getDynamicObjectCollection("treeentryentity"), e.getOperateKey(),
					"treeentryentity.lot", "batchno");
		}
		
		/******************调整预计交货时间、衔接工序时间、记账日期***********************/
		if (StringUtils.equals("modclosetime", e.getOperateKey()) ) {
			// The three date adjustments are mutually exclusive and run only after their operation
			// succeeds.
			boolean isSuccess = e.getOperationResult().isSuccess();
			if (isSuccess) {
				modclosetime();// 调整预计交货时间
			}
		} else if (StringUtils.equals("modtransmittime", e.getOperateKey())) {
			boolean isSuccess = e.getOperationResult().isSuccess();
			if (isSuccess) {
				modtransmittime();// 调整衔接工序时间
			}
		} else if (StringUtils.equals("modbookdate", e.getOperateKey())) {
			boolean isSuccess = e.getOperationResult().isSuccess();
			if (isSuccess) {
				modBookDate();// 调整记账日期
			}
		}

	}

	/**
	 * Cancels the operation when no row is selected; otherwise passes the selected entry ids to
	 * the operation as JSON under "billSelectRowList".
	 */
	private void ordersplit(FormOperate operate, BeforeDoOperationEventArgs e) {
		TreeEntryGrid orderEntry = (TreeEntryGrid) this.getView()
				.getControl("treeentryentity");
		int[] selectRows = orderEntry.getSelectRows();
		if (selectRows.length <= 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39",
								"bd-mpdm-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		List<Long> billSelectRowList = new ArrayList<>(10);
		for (int i = 0; i < selectRows.length; i++) {
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity",
					orderEntry.getSelectRows()[i]);
			billSelectRowList.add(entry.getLong("id"));
		}
		// 转换成josn格式，page封装使用；
		if (billSelectRowList.size() > 0) {
			String jsonString = SerializationUtils.toJsonString(billSelectRowList);
			operate.getOption().setVariableValue("billSelectRowList", jsonString);
			operate.getOption().setVariableValue("isFromMftOrderBill", "true");
		} else {
			e.setCancel(true);
		}
	}

	/**
	 * Reads back the "billSelectRowList" JSON that ordersplit stored in the operation option, and
	 * adds the org id only when an org is set.
	 */
	private void ordersplitAfterOp(FormOperate operate) {
		// 生产订单拆分单参数传递
		FormShowParameter showParameter = OrderSpliteService.splitOrderShowForm(
				ResManager.loadKDString("拆分工单", "MftOrderEditTpl_41", "bd-mpdm-formplugin",
						new Object[0]), this, "ordersplit");
		showParameter.setCustomParam("isFromMftOrderBill", "true");
		// 打开动态表单
		String billSelectRowList = operate.getOption().getVariableValue("billSelectRowList");
		showParameter.setCustomParam("billSelectRowList", billSelectRowList);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (null != org) {
			// 获取主组织id
			long mainOrgId = org.getLong("id");
			showParameter.setCustomParam("mainOrgId", mainOrgId);
		}
		this.getView().showForm(showParameter);
	}

	/**
	 * 触发批号主档服务
	 * @param bill 单据
	 * @param entryEntity 单据产品信息
	 * @param operate 单据操作
	 * @param lotidField 批号字段
	 * @param lotnumber 批号号码字段
	 */
	private void handleLotMainFile(DynamicObject bill, DynamicObjectCollection entryEntity, String operate,
			String lotidField, String lotnumber) {
		// 调用服务业务
		Map<Integer, String> result = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("mpscmm",
				"mscommon", "LotMainFileService", "saveLotMainFileByBillOperate",
				new Object[] { operate, bill, entryEntity, lotidField });
		// 错误信息处理
		StringBuilder sb = new StringBuilder();
		// 最后处理批号字段
		Set<Map.Entry<Integer, String>> entrySet = result.entrySet();
		// "treeentryentity.lot" gives lotIDKey "lot"; a name without a dot is used as it is.
		String[] paramNodes = lotidField.split("\\.");
		String lotIDKey;
		if (paramNodes.length > 1) {
			lotIDKey = paramNodes[paramNodes.length - 1];
		} else {
			lotIDKey = lotidField;
		}
		for (Map.Entry<Integer, String> entry : entrySet) {
			Integer seq = entry.getKey();
			String msg = entry.getValue();
			if (msg.startsWith("ERROR")) {
				// Tested inside the ERROR branch because this prefix also starts with "ERROR";
				// these rows also get their lot number field cleared.
				if (msg.startsWith("ERRORLOTNUMBERCLEAR")) {
					sb.append(msg.substring("ERRORLOTNUMBERCLEAR".length())).append('\n');
					this.getView().getModel().setValue(lotnumber, "", seq - 1);
				} else {
					sb.append(msg.substring("ERROR".length())).append('\n');
				}
			} else {
				this.getView().getModel().setValue(lotIDKey, msg, seq - 1);
			}
		}
		this.getView().getModel().endInit();
		this.getView().updateView(entryEntity.getDynamicObjectType().getName());
		if (sb.length() > 0) {
			this.getView().showMessage(ResManager.loadKDString("生成批号主档异常。", "MftOrderEditTpl_44",
								"bd-mpdm-formplugin", new Object[0]), sb.toString(),
					MessageTypes.Commit);
		}
	}

	/**
	 * Passes only when the bill has a primary key that is neither null nor 0L and was loaded from
	 * the database; any other case throws.
	 */
	private void checkSaveBill(DynamicObject bill) {
		boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
		Object pkValue = bill.getPkValue();
		if (pkValue != null && !pkValue.equals(0L) && isFromDataBase) {
			return;
		}
		throw new KDBizException(
				ResManager.loadKDString("当前单据未保存，无法生成批号。", "MftOrderEditTpl_45",
							"bd-mpdm-formplugin", new Object[0]));
	}

	/**
	 * 清除基础资料多选的缓存，以更新数据
	 */
	private void refreshOrderF7() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
		// The cache is cleared by the entry row's entity type, so an empty entry has no type to
		// take and nothing is cleared.
		if (!entryEntity.isEmpty()) {
			IDataEntityType dataEntityType = ((DynamicObject) entryEntity.get(0)).getDataEntityType();
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
			cacheManager.removeByDt();
		}
	}

	/* 新增数据事件*/
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 初始化时锁定部分控件
		this.lockSomeControls();
		// 设置默认值
		this.setDefaultTrans();
		// 给承制方赋值
		if (null != getModel().getValue("org")) {
			DynamicObject obj = (DynamicObject) getModel().getValue("org");
			// A stocking org becomes the receiving party on every entry row, not only the first.
			if (obj.getBoolean("fisinventory"))// 库存组织
				for (int i = 0; i < this.getModel().getEntryRowCount("treeentryentity"); i++)
					getModel().setValue("inwardept", obj, i);
		}

		int rowcount = this.getModel().getEntryRowCount("treeentryentity");
		if (rowcount > 0) {
			int rowIndex = 0;
			// 默认第一行为主产品
			DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
			// Row 0 is made the main product and its type locked; later rows keep their default
			// type.
			entry.set("producttype", ManuBillProductTypeEnum.MAIN.getValue());
			getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "producttype" });

			DynamicObject transactiontype = (DynamicObject) this.getModel()
					.getValue("transactiontype");
			if (transactiontype != null) {
				DynamicObject producedept = transactiontype.getDynamicObject("producedept");
				// The transaction type's produce dept is copied only when queryProducedeptBoolean
				// accepts its id.
				if (producedept != null && queryProducedeptBoolean((Long) producedept.getPkValue())) {
					entry.set("producedept", producedept);
				}
			}
		}
		setEnableViseble("A");

		// 按生产组织为各分录填充质量组织
		String entityId = this.getView().getEntityId();
		// Quality org is filled only for the "pom_mftorder" and "om_mftorder" entities, and only
		// when an org is set.
		if ("pom_mftorder".equals(entityId) || "om_mftorder".equals(entityId)) {
			DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
			if (null != mftOrg) {
				DynamicObjectCollection entrys = this.getModel().getEntryEntity("treeentryentity");
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entryentity = entrys.get(i);
					fillEntryQualityorg(entryentity, mftOrg, i);
				}
			}
		}
	}
}
