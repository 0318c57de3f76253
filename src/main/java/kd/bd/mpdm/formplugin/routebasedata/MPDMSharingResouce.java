/*
 * On new data, loads the other "mpdm_workcentre" records whose resource entry uses the resource
 * passed in the custom parameters, excluding the work centre passed as "workcentid". It lists each
 * one's primary key in the "workcentnumber" column of "entryentity".
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MPDMSharingResouce extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParameter = getView().getFormShowParameter();
		Map<String, Object> custom = showParameter.getCustomParams();
		// The custom parameters must hold a Long for "workcentid" and "resouce", or these casts
		// fail.
		Long workCentid = (Long) custom.get("workcentid");
		Long resouceid = (Long) custom.get("resouce");
		Integer Index = (Integer) custom.get("entryIndex");

		// 查询使用同一资源的其他工作中心
		QFilter[] resourceFilter = new QFilter[] { new QFilter("entryresouce.resource", "=", resouceid),
				new QFilter("id","!=",workCentid) };
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mpdm_workcentre",
				"id,name,parentorg.name,parentorg.number,entryresouce.resource",
				 resourceFilter);
		// Clearing the entry first means the row created in iteration i has index i, so setValue
		// writes the matching work centre's key to it.
		getModel().deleteEntryData("entryentity");

		for (int i = 0; i<dynamicObjects.length; i++) {
			getModel().createNewEntryRow("entryentity");
			getModel().setValue("workcentnumber", dynamicObjects[i].getPkValue(), i);
		}
	}

}
