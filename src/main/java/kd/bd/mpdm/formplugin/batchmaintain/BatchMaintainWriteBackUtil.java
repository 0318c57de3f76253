/*
 * Applies the split entries of a batch-maintenance bill back to the target bills they reference.
 * writeBack loads each referenced target bill once and sends each entry, by its maintenance type,
 * to a method that adds, modifies or deletes a row in the named entry collection. It then saves
 * all loaded bills in one save operation. After a successful save, added entries are set to the
 * modify type and deleted entries are removed from the batch collection. A failed save throws a
 * business exception whose text comes from getErrDetail.
 */
package kd.bd.mpdm.formplugin.batchmaintain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.bean.BillMutexInfo;
import kd.bd.mpdm.common.enums.BatchMaintainChangeType;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 批量维护回写
 *
 */
public class BatchMaintainWriteBackUtil {

	/**
	 *	生效时将批量维护单拆单数据回写目标单据
	 * @param batchEntrys 批量维护单-拆单分录
	 * @param targetEntityName 目标单据实体
	 * @param targetEntryName 目标实体分录标识
	 */
	public static void writeBack(DynamicObjectCollection batchEntrys, String targetEntityName, String targetEntryName) {
		Map<Long, DynamicObject> targetBillIdObj = new HashMap<>();
		// Entries that share a target bill id collapse into one key, so a bill is loaded only once
		// even when several entries refer to it.
		Set<Long> billIds = batchEntrys.stream().map(o->(o.getLong("targetbillid"))).collect(Collectors.toSet());
		// 无目标单数据直接返回
		if(!(billIds.size() > 0)){
			return;
		}
		MainEntityType targetBillMainType = EntityMetadataCache.getDataEntityType(targetEntityName);
		DynamicObject[] billEntitys = BusinessDataServiceHelper.load(billIds.toArray(), targetBillMainType);
		for (DynamicObject billEntity : billEntitys) {
			// Each entry later looks up its bill in this map by id; an id with no loaded bill
			// gives null, and every maintain method ignores a null target.
			targetBillIdObj.put(billEntity.getLong("id"),billEntity);
		}
		List<DynamicObject> insertList = new ArrayList<>();
		List<DynamicObject> deleteList = new ArrayList<>();
		for (DynamicObject batchEntry : batchEntrys) {
			long targetBillId = batchEntry.getLong("targetbillid");
			// Type codes other than add, modify, delete and replace-delete match no branch and
			// leave the target bill unchanged.
			String maintainType  = batchEntry.getString("maintaintype");
			//根据维护类型对原单据执行对应操作
			if(BatchMaintainChangeType.ADD.getCode().equals(maintainType)){
				// 新增数据
				maintainBillForNew(targetEntryName, batchEntry, targetBillIdObj.get(targetBillId));
				// 新增后要置成修改类型
				insertList.add(batchEntry);
			} else if(BatchMaintainChangeType.MODIFY.getCode().equals(maintainType)){
				// 修改数据
				maintainBillForChange(targetEntryName, batchEntry, targetBillIdObj.get(targetBillId));
			} else if(BatchMaintainChangeType.DELETE.getCode().equals(maintainType) || BatchMaintainChangeType.REPLACE_DELETE.getCode().equals(maintainType)){
				// 删除分录
				maintainBillForDelete(targetEntryName, batchEntry, targetBillIdObj.get(targetBillId));
				// Collected here but removed from the batch collection only after a successful
				// save, so a failed save leaves the batch entries intact.
				deleteList.add(batchEntry);
			}
		}
		// Reached when no target bill was loaded; nothing is saved and no batch entry changes type
		// or is removed.
		if(targetBillIdObj.isEmpty()){
			return;
		}
		Collection<DynamicObject> values = targetBillIdObj.values();
		OperateOption create = OperateOption.create();
		create.setVariableValue("ishasright", "true");
		create.setVariableValue("ignoreinteraction", "true");
		// All changed target bills are saved in a single call, so a failure throws before any
		// batch entry is retyped or removed.
		OperationResult saveOperate = SaveServiceHelper.saveOperate(targetEntityName, values.toArray(new DynamicObject[0]), create);
		if (!saveOperate.isSuccess()) {
			throw new KDBizException(new ErrorCode("BatchMaintainWriteBack",
					String.format(ResManager.loadKDString("批量修改%1$s失败,原单异常信息：%2$s",
							"BatchMaintainWriteBackUtil_1", "bd-mpdm-formplugin", new Object[0]),
							targetBillMainType.getDisplayName().getLocaleValue(),
							getErrDetail(saveOperate))));
		}
		// Done after the save, so an entry is marked as modify only once its row has been written
		// to the target bill.
		insertList.forEach(add -> add.set("maintaintype",BatchMaintainChangeType.MODIFY.getCode()));
		// Removes exactly the entry objects that were applied as deletions; contains compares the
		// entry objects themselves.
		batchEntrys.removeIf(deleteList::contains);
	}

	/**
	 * 回写新建时-新增数据
	 * @param entryName 分录标识
	 * @param maintainEntry 拆单分录行
	 * @param targetEntity 目标单据
	 */
	public static void maintainBillForNew(String entryName, DynamicObject maintainEntry, DynamicObject targetEntity) {
		if (targetEntity != null) {
			DynamicObjectCollection targetEntrys = targetEntity.getDynamicObjectCollection(entryName);
			DynamicObjectType targetEntryType = targetEntrys.getDynamicObjectType();
			DynamicObject newEntry = targetEntrys.addNew();
			// Copies only properties whose names exist in both the target entry type and the batch
			// entry; properties found only on the target keep the values addNew gave them.
			targetEntryType.getProperties().forEach(prop->{
				if(maintainEntry.containsProperty(prop.getName())){
					newEntry.set(prop.getName(), maintainEntry.get(prop.getName()));
				}
			});
			// addNew has already appended the row, so the size is its one-based position: with 3
			// existing rows, the new row gets seq 4.
			newEntry.set("seq", targetEntrys.size());
		}
	}


	/**
	 * 回写新建时-修改数据
	 * @param entryName 分录标识
	 * @param maintainEntry 拆单分录行
	 * @param targetEntity 目标单据
	 */
	public static void maintainBillForChange(String entryName, DynamicObject maintainEntry, DynamicObject targetEntity) {
		if (targetEntity != null) {
			DynamicObjectType targetEntryType = targetEntity.getDynamicObjectCollection(entryName).getDynamicObjectType();
			// Matches the target row whose primary key equals the batch entry's key; if no row
			// matches, the bill is left unchanged.
			Optional<DynamicObject> optional = targetEntity.getDynamicObjectCollection(entryName).stream()
					.filter(o->o.getPkValue().equals(maintainEntry.getPkValue())).findFirst();
			if(optional.isPresent()){
				DynamicObject targetEntry = optional.get();
				// Overwrites every property on the matched row whose name also exists on the batch
				// entry.
				targetEntryType.getProperties().forEach(prop->{
					if(maintainEntry.containsProperty(prop.getName())){
						targetEntry.set(prop.getName(), maintainEntry.get(prop.getName()));
					}
				});
			}
		}
	}

	/**
	 * 回写新建时-删除数据
	 * @param entryName 分录标识
	 * @param maintainEntry 拆单分录行
	 * @param targetEntity 目标单据
	 */
	public static void maintainBillForDelete(String entryName, DynamicObject maintainEntry, DynamicObject targetEntity) {
		if (targetEntity != null) {
			DynamicObjectCollection stockEntryCol = targetEntity.getDynamicObjectCollection(entryName);
			// Removes every row whose primary key equals the batch entry's key; if none matches,
			// the collection is unchanged.
			stockEntryCol.removeIf(t->t.getPkValue().equals(maintainEntry.getPkValue()));
		}
	}

	/**
	 * 错误详情
	 * @param optResult 操作结果
	 * @return 返回错误信息
	 */
	public static String getErrDetail(OperationResult optResult) {
		// Appends the overall message, when there is one, followed by each error or validation
		// message, with no separator between them.
		StringBuilder errDetail = new StringBuilder();
		if (optResult.getMessage() != null){
			errDetail.append(optResult.getMessage());
		}
		for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
			errDetail.append(errInfo.getMessage());
		}
		return errDetail.toString();
	}

	/**
	 * 获取新增数据互斥信息
	 * @param targetEntityName 目标实体
	 * @param newObj 新增数据行
	 * @return 返回互斥数据
	 */
	private Set<BillMutexInfo> getMutexInfoForAddNew(String targetEntityName, DynamicObject newObj) {
		// Builds a one-element set that describes the new row as an entry-level item of the target
		// entity, using the row's key as id and its target bill id as parent.
		Set<BillMutexInfo> mutexInfos = new HashSet<>();
		BillMutexInfo mutexInfo = new BillMutexInfo();
		mutexInfo.setId(String.valueOf(newObj.getPkValue()));
		mutexInfo.setParentId(String.valueOf(newObj.getString("targetbillid")));
		mutexInfo.setBillNo(newObj.getString("billno"));
		mutexInfo.setSeq(newObj.getString("seq"));
		mutexInfo.setEntryId(true);
		mutexInfo.setEntityName(targetEntityName);
		mutexInfos.add(mutexInfo);
		return mutexInfos;
	}
}
