/*
 * Lets users fill two columns of a hand-mapping bill's entry grid by picking values in modal
 * forms. Clicking the handmode text opens a single-select list of hand modes. Clicking
 * sourcefieldname opens the field selector for the entity chosen in sourcebill. Each picker is
 * opened with a close callback whose action id is the field key, and closedCallBack uses that id
 * to route the returned data into the current entry row.
 */
package kd.bd.mpdm.formplugin.handmapping;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;

public class HandMappingEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener {

	/**
	 * Keys of the header source bill field and of the entry columns written by the pickers.
	 */
	private static final String SOURCEBILL = "sourcebill";
	private static final String HANDMODE = "handmode";
	private static final String HANDMODEID = "handmodeid";
	private static final String SOURCEFIELDNAME = "sourcefieldname";
	private static final String SOURCEFIELD = "sourcefield";
	private static final String ENTRY = "entry";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TextEdit handModeText = (TextEdit) this.getView().getControl("handmode");
		handModeText.addClickListener(this);
		TextEdit sourceFieldText = (TextEdit) this.getView().getControl("sourcefieldname");
		sourceFieldText.addClickListener(this);
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entry");
		entryGrid.addRowClickListener(this);

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (HANDMODE.equalsIgnoreCase(key)) {
			this.showHandMode();
		} else if (SOURCEFIELDNAME.equalsIgnoreCase(key)) {
			this.showSourceField();
		}
	}

	private void showSourceField() {
		DynamicObject sourcebill = (DynamicObject) this.getModel().getValue(SOURCEBILL);
		// The field selector needs an entity to list, so the picker does not open until a source
		// bill is chosen.
		if (sourcebill == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择源单", "HandMappingEdit_0", "bd-mpdm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("mpdm_fieldselect");
		// The selector reads entity as the number of the entity whose fields it lists, and
		// entityname as the caption of the tree root.
		showParameter.getCustomParams().put("entity", sourcebill.getString("id"));
		showParameter.getCustomParams().put("entityname", sourcebill.getString("name"));
		CloseCallBack closeCallBack = new CloseCallBack(this, SOURCEFIELDNAME);
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);

	}

	private void showHandMode() {
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("qcbd_badhandmode", false);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Single selection matters because closedCallBack uses only the first returned row.
		showParameter.setMultiSelect(false);
		CloseCallBack closeCallBack = new CloseCallBack(this, HANDMODE);
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);

	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (HANDMODE.equalsIgnoreCase(actionId)) {
			// A null or empty selection leaves the row unchanged.
			ListSelectedRowCollection data = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (data != null && data.size() > 0) {
				ListSelectedRow selectRow = data.get(0);
				// Values go to whichever entry row is current when the picker closes.
				int row = this.getModel().getEntryCurrentRowIndex(ENTRY);
				// The name goes to the display field and the hand mode's primary key to handmodeid.
				this.getModel().setValue(HANDMODE, selectRow.getName(), row);
				this.getModel().setValue(HANDMODEID, selectRow.getPrimaryKeyValue(), row);
			}
		} else if (SOURCEFIELDNAME.equalsIgnoreCase(actionId)) {
			// The returned map is the tree node sent back by the selector. Its text (the field's
			// display name) is stored in sourcefieldname and its id (the property name) in
			// sourcefield.
			Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (map != null) {
				int row = this.getModel().getEntryCurrentRowIndex(ENTRY);
				this.getModel().setValue(SOURCEFIELDNAME, map.get("text"), row);
				this.getModel().setValue(SOURCEFIELD, map.get("id"), row);
			}

		}

	}

}
