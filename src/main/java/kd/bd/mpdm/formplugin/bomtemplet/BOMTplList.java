/*
 * Implements a list-page plugin that guards the "replace" (BOM substitution) operation on template
 * records. beforeDoOperation runs a chain of checks, each of which cancels the operation with a
 * notification and returns at the first failure: a business organisation must be set, it must be
 * allowed to create the entity, exactly one record must be selected, and that record must still
 * exist, have been created by the same organisation and have status "C". afterDoOperation records
 * in the page cache whether the operation that just ran was "replace".
 */
package kd.bd.mpdm.formplugin.bomtemplet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BOMTplList extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		// Stores "1" after a replace and "0" after any other operation, so the page-cache key
		// "replace" always reflects the most recent operation.
		super.afterDoOperation(event);
		String operateKey = event.getOperateKey();
		if (StringUtils.isNotBlank(operateKey) && "replace".equalsIgnoreCase(operateKey)) {
			this.getPageCache().put("replace", "1");
		} else {
			this.getPageCache().put("replace", "0");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String entity = ((AbstractListView) this.getView()).getEntityTypeId();
		ListSelectedRowCollection rows = operate.getListSelectedData();
		// Read from the page cache as a string; it is null or blank when no organisation has been
		// chosen, and the check below cancels on that.
		String useOrgID = this.getPageCache().get("createOrg");
		if ("replace".equalsIgnoreCase(operate.getOperateKey())) {
			if (StringUtils.isBlank(useOrgID)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择业务组织。", "BOMTplList_10", "bd-mpdm-formplugin"));
				args.setCancel(true);
				return;
			}
			MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
			String appNumber = this.getView().getFormShowParameter().getAppId();

			// Stays null when the form has no app number; only a lookup that throws falls back to
			// the entity's own app id.
			String appid = null;
			if (!kd.bos.util.StringUtils.isBlank(appNumber)) {
				try {
					appid = AppMetadataCache.getAppInfo(appNumber).getId();
				} catch (Exception e) {
					appid = met.getAppId();
				}
			}

			// Parsed to long so that contains() below compares against the Long values of
			// createOrgs; a non-numeric cached value would throw here.
			long useOrgId = Long.parseLong(useOrgID);
			List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, appid);
			if (createOrgs.isEmpty()) {
				args.setCancel(true);

				String info = String.format(ResManager
						.loadKDString("找不到有权创建%1$s的业务组织，请检查功能权限或者控制规则是否配置正确。", "BOMTplList_9", "bd-mpdm-formplugin"),
						met.getDisplayName());
				this.getView().showTipNotification(info);
				return;
			} else if (!createOrgs.contains(useOrgId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前组织不允许创建基础数据。", "BOMTplList_3", "bd-mpdm-formplugin"));
				args.setCancel(true);
				return;
			}
			if (rows == null || rows.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "BOMTplList_4", "bd-mpdm-formplugin"));
				args.setCancel(true);
				return;
			}
			// Collecting primary keys in a set means several selected rows of the same record
			// count as one, e.g. three rows all keyed 100 give a set of size 1 and pass.
			Set<Object> rowIds = new HashSet<>(rows.size());
			for (final ListSelectedRow row : rows) {
				rowIds.add(row.getPrimaryKeyValue());
			}
			if (rowIds.size() > 1) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("不支持批量BOM替代，请重新选择数据。", "BOMTplList_5", "bd-mpdm-formplugin"));
				args.setCancel(true);
				return;
			}
			// Every selected row shares one key at this point, so the first row identifies the
			// record.
			ListSelectedRow row = rows.get(0);
			QFilter qFilter = new QFilter("id", "=", row.getPrimaryKeyValue());
			// Loads only the four fields that the checks below read, using the entity number
			// resolved from the list form.
			DynamicObject o = BusinessDataServiceHelper.loadSingle(this.getEntityNumber(),
					"id,createorg,status,enable",
					new QFilter[] { qFilter });
			if (o == null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("该数据不存在可能已被删除，请刷新数据再进行操作。", "BOMTplList_6", "bd-mpdm-formplugin"));
				args.setCancel(true);
				return;
			}
			Object createOrg = o.get("createorg");
			String createOrgId = "";
			// createorg may come back as a loaded object or as a raw key; both are turned into a
			// string, e.g. key 12345 becomes "12345", so it can be compared with the cached
			// organisation id.
			if (createOrg instanceof DynamicObject) {
				createOrgId = String.valueOf(((DynamicObject) createOrg).getPkValue());
			} else {
				createOrgId = String.valueOf(createOrg);
			}
			if (!createOrgId.equals(useOrgID)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("不是当前组织创建的数据，无法进行BOM替代。", "BOMTplList_7", "bd-mpdm-formplugin"));
				args.setCancel(true);
				return;
			}

			String status = o.getString("status");
			// "C" is the audited status
			if (!"C".equalsIgnoreCase(status)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("数据状态不为已审核，不允许BOM替代。", "BOMTplList_8", "bd-mpdm-formplugin"));
				args.setCancel(true);
				return;
			}

		}
	}

	private String getEntityNumber() {
		String entity = ((AbstractListView) this.getView()).getEntityTypeId();
		// Maps the list's form id to the entity type id in its form config, which is the number
		// the data load needs.
		entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
		return entity;
	}
}
