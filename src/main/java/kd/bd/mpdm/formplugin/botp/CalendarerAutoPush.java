/*
 * Turns one source bill into target bills through a conversion rule, then saves them and submits
 * them in that order, stopping at the first stage that fails. Each failure returns a localized
 * message built from that stage's result message. A run in which all three stages succeed returns
 * an empty string.
 */
package kd.bd.mpdm.formplugin.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalendarerAutoPush {

	/**
	 * Callers can treat an empty return as success; otherwise the text names the failed stage
	 * (push, save or submit) followed by that result's message.
	 */
	public String autoPushAndSubmit(String sourcebill, String targetbill, Long SelectedRowId, String ruleid) {
		StringBuilder errorsb = new StringBuilder();

		//获取推单选择数据；
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(sourcebill);
		pushArgs.setTargetEntityNumber(targetbill);
		pushArgs.setRuleId(ruleid);
		//自动下推报告
		pushArgs.setBuildConvReport(true);
		List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>();
		// Wraps only the single given id, so each call converts exactly one source bill.
		ListSelectedRow srcBill= new ListSelectedRow(SelectedRowId);
		selectedRows.add(srcBill);
		pushArgs.setSelectedRows(selectedRows);


		//下推
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		if (!pushResult.isSuccess()) {
			String errMessage = pushResult.getMessage();
			for (SourceBillReport billReport : pushResult.getBillReports()) {
				if (!billReport.isSuccess()) {
					billReport.getFailMessage();
				}
			}
			errorsb.append(String.format(ResManager.loadKDString("下推失败：%s", "CalendarerAutoPush_0", "bd-mpdm-formplugin"), errMessage));
			return errorsb.toString();
		}
		// 获取目标单数据包
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetbill);
		// Builds the target data packets from the push result and fills in their referenced
		// basic-data fields, so the save below works on fully loaded objects.
		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {

			@Override
			public void fillReferenceData(Object[] objs, IDataEntityType dType) {
				// 加载基础资料字段数据
				BusinessDataReader.loadRefence(objs, dType);
			}
		}, targetMainType);

		// 保存
		OperateOption saveOption = OperateOption.create();
		// 开启全部校验
		// 'true'表示开启，'false'表示关闭。
		saveOption.setVariableValue("strictvalidation", String.valueOf(true));
		// Saves all generated target bills in one call with strict validation turned on through
		// the option variable.
		OperationResult saveResult = SaveServiceHelper.saveOperate(targetbill, targetBillObjs.toArray(new DynamicObject[]{}), saveOption);
		if (!saveResult.isSuccess()) {
			String errMessage = saveResult.getMessage();
			for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
				errInfo.getMessage();
			}
			errorsb.append(String.format(ResManager.loadKDString("保存失败：%s", "CalendarerAutoPush_1", "bd-mpdm-formplugin"), errMessage));

			return errorsb.toString();
		}

		// 提交
		OperateOption submitOption = OperateOption.create();
		// 开启全部校验
		// 'true'表示开启，'false'表示关闭。
		submitOption.setVariableValue("strictvalidation", String.valueOf(true));
		// Submits only the keys that the save reported as successful, with the same
		// strict-validation option.
		OperationResult submitResult = OperationServiceHelper.executeOperate("submit", targetbill, saveResult.getSuccessPkIds().toArray(), submitOption);
		if (!submitResult.isSuccess()) {
			String errMessage = submitResult.getMessage();
			for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
				errInfo.getMessage();
			}
			errorsb.append(String.format(ResManager.loadKDString("提交失败：%s", "CalendarerAutoPush_2", "bd-mpdm-formplugin"), errMessage));

			return errorsb.toString();
		}
		// Reached only when push, save and submit all succeeded, so the builder is still empty.
		return errorsb.toString();

	}
}
