/*
 * Fills "createorg" on a new route version with a default organization. It uses the request's
 * current organization when its "fisproduce" flag is set. Otherwise it takes the first
 * organization with that flag among those the user is permitted for "mpdm_processversion" in app
 * "mpdm". If neither gives a result, the field is left unchanged.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * <p>
 * 工艺路线版本编辑插件。
 * </p>
 * 
 */
public class MPDMProcessRouteVersionEditPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObjectCollection coll = getCurrentDefaultOrg();
		if(coll != null && !coll.isEmpty()) {
			this.getModel().setValue("createorg",coll.get(0));
		}
	}
	
	/**
	 * Returns a collection holding one organization, or null when no match is found.
	 */
	public DynamicObjectCollection getCurrentDefaultOrg() {
		RequestContext rc = RequestContext.get();
		long orgId = rc.getOrgId();
		// An org id of 0 means the request has no current organization, so the permission lookup
		// is used.
		if (0 != orgId) {
			DynamicObjectCollection coll = new DynamicObjectCollection();
			DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
			if (org.getBoolean("fisproduce")) {
				coll.add(org);
				return coll;
			}
		}
		// The permission cache is cleared first, so the organization list is read fresh.
		PermissionServiceHelper.clearAllCache();
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		String appId = "mpdm";
		String permItemId = "47156aff000000ac";
		List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId, "mpdm_processversion", permItemId);
		if(allPermissionOrgs.size()>0) {
			
			for(int i=0;i<allPermissionOrgs.size();i++) {
				
				orgId =allPermissionOrgs.get(i);
				DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
				
				if (org.getBoolean("fisproduce")) {
					DynamicObjectCollection coll = new DynamicObjectCollection();
					coll.add(org);
					return coll;
				}
			}
		}
		return null;
		
	}

}
