/*
 * Fills in and restricts the production organization (mftorg) of a material distribution form,
 * along with the work centre and work station that depend on it. After binding, an empty mftorg is
 * defaulted from the use organization. Changing mftorg later clears both dependent fields. Before
 * each of the three pickers opens, beforeF7Select either narrows the mftorg list to organizations
 * related to the creating organization or blocks the dependent pickers until mftorg is set. Both
 * the defaulting and the filtering get organization relations from getOrgMaps and the production
 * flag from isFisproduce.
 */
package kd.bd.mpdm.formplugin.distr;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class MaterialDistrEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initMftOrg();
	}

	private void initMftOrg() {
		Object mftorg = getModel().getValue("mftorg");
		// An existing value is kept. The method returns here, before the changed flag is reset
		// further down.
		if (mftorg != null) {
			return;
		}
		Object orgid = getModel().getValue("useorg");
		if (orgid instanceof DynamicObject) {
			boolean isfisproduce = isFisproduce((DynamicObject) orgid);
			// A use organization flagged as producing becomes its own production organization.
			// Otherwise one of its related organizations is chosen.
			if (isfisproduce)
				getModel().setValue("mftorg", orgid);
			else {
				DynamicObject defaultOrg = null;
				List<Map<String, Object>> list = getOrgMaps((DynamicObject) orgid);
				Set<Object> addorgid = list.stream().map(o -> o.get("orgId")).collect(Collectors.toSet());
				// Picks the last related entry marked isDefault, or the first entry when none is
				// marked. For [A no, B yes, C no], A is loaded, B replaces it and C is skipped. An
				// empty list leaves defaultOrg null, so mftorg is set to null.
				for (Map<String, Object> orgObj : list) {
					boolean isDefault = (boolean) orgObj.get("isDefault");
					if (isDefault) {
						defaultOrg = BusinessDataServiceHelper.loadSingleFromCache(orgObj.get("orgId"), "bos_org");
					} else {
						if (defaultOrg == null)
							defaultOrg = BusinessDataServiceHelper.loadSingleFromCache(orgObj.get("orgId"), "bos_org");
					}
				}
				getModel().setValue("mftorg", defaultOrg);
			}

		}
		// Clears the changed flag so that defaulting on load does not mark the form as modified.
		getModel().setDataChanged(false);

	}

	/**
	 * Loads the organization by primary key from the bos_org cache and reads its fisproduce flag.
	 * A null argument gives false.
	 */
	private static boolean isFisproduce(DynamicObject orgid) {
		boolean isproduce = false;
		if (orgid != null) {
			DynamicObject useorg = BusinessDataServiceHelper.loadSingleFromCache(orgid.getPkValue(), "bos_org");
			isproduce = useorg.getBoolean("fisproduce");
		}
		return isproduce;
	}

	/**
	 * Queries organization relations starting from the given organization's id, with the view
	 * types and direction fixed here, and returns the "data" list. Callers read the orgId and
	 * isDefault keys of each map in it.
	 */
	private static ArrayList<Map<String, Object>> getOrgMaps(DynamicObject orgid) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgid.getLong("id"));
		param.setFromViewType("04");
		param.setToViewType("05");
		param.setDirectViewType("fromorg");
		Map<String, Object> map = OrgUnitServiceHelper.getOrgRelation(param);
		ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) map.get("data");
		return list;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		// A work centre or work station chosen for the old mftorg no longer applies, so both are
		// cleared whenever mftorg changes.
		if ("mftorg".equals(name)) {
			getModel().setValue("workcentre", null);
			getModel().setValue("workstation", null);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit mftorg = (BasedataEdit) this.getControl("mftorg");
		mftorg.addBeforeF7SelectListener(this);
		BasedataEdit workcentre = (BasedataEdit) this.getControl("workcentre");
		workcentre.addBeforeF7SelectListener(this);
		BasedataEdit workstation = (BasedataEdit) this.getControl("workstation");
		workstation.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control con = (Control) evt.getSource();
		String key = con.getKey();
		// Limits the mftorg list to ids related to the creating organization, not to the use
		// organization that initMftOrg starts from. The creating organization itself is added when
		// it is a producer. Without a creating organization, the filter gets an empty id list.
		if (StringUtils.equalsIgnoreCase(key, "mftorg")) {
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			Object orgid = getModel().getValue("createorg");
			if (orgid instanceof DynamicObject) {
				List<Map<String, Object>> list = getOrgMaps((DynamicObject) orgid);
				List<Object> orgList = list.stream().map(o -> o.get("orgId")).collect(Collectors.toList());
				boolean isfisproduce = isFisproduce((DynamicObject) orgid);
				if (isfisproduce)
					orgList.add(((DynamicObject) orgid).getPkValue());
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
			} else
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("id", "in", new ArrayList<Object>(16)));
		} else if (StringUtils.equalsIgnoreCase(key, "workcentre")) {
			// The work centre and work station pickers both need mftorg first. Without it, a tip
			// is shown and the selection is cancelled.
			Object mftorg = getModel().getValue("mftorg");
			if (mftorg == null) {
				String errorString = ResManager.loadKDString("请先选择生产组织。", "MaterialDistrEditPlugin_0",
						"bd-mpdm-formplugin", new Object[0]);
				this.getView().showTipNotification(errorString);
				evt.setCancel(true);
				return;
			}
		} else if (StringUtils.equalsIgnoreCase(key, "workstation")) {
			Object mftorg = getModel().getValue("mftorg");
			if (mftorg == null) {
				String errorString = ResManager.loadKDString("请先选择生产组织。", "MaterialDistrEditPlugin_0",
						"bd-mpdm-formplugin", new Object[0]);
				this.getView().showTipNotification(errorString);
				evt.setCancel(true);
				return;
			}
		}
	}
}
