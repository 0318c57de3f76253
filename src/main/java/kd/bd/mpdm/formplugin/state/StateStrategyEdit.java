/*
 * Edits a state strategy record whose condition is built against the fields of a selected bill
 * entity. Clicking conditiondesc opens a condition form built from that entity's field tree.
 * closedCallBack then writes the result into condition_tag and conditiondesc, matched by the
 * conditiondesc action id. Field edits go through propertyChanged: changing the bill clears both
 * condition fields, and blanking conditiondesc clears condition_tag. After binding, a record whose
 * number passes StateUtils.isPrefabricatedData and has no modifier displays a localized standard
 * description.
 */
package kd.bd.mpdm.formplugin.state;

import java.util.EventObject;

import kd.bd.mpdm.business.state.helper.StateHelper;
import kd.bd.mpdm.common.state.utils.StateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** 状态策略编辑插件
*
*/
public class StateStrategyEdit extends AbstractFormPlugin {

	@Override
	public void initialize() {
		super.initialize();
		// Registering the listener here is what makes click fire for the conditiondesc control.
		this.addClickListeners(new String[] {"conditiondesc"});
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control srcCtrl = (Control) e.getSource();
		if(srcCtrl.getKey().equalsIgnoreCase("conditiondesc")) {
			this.conditionClick();
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (null == e)
			return;
		super.propertyChanged(e);
		IDataEntityProperty dataEntityProperty = e.getProperty();
		String propertyName = (dataEntityProperty == null) ? null
				: dataEntityProperty.getName();
		if (StringUtils.isBlank(propertyName))
			return;
		ChangeData[] changeDatas = e.getChangeSet();
		// Each ChangeData in the set is handled on its own, so a change touching several rows
		// applies the clearing rules row by row.
		for (ChangeData changeData : changeDatas) {
			this.propertyChanged(changeData, propertyName);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String number = (String) this.getModel().getValue("number");
		DynamicObject modifier = (DynamicObject) this.getModel().getValue("modifier");
		if(StateUtils.isPrefabricatedData(number) && modifier==null) {
			this.getModel().setValue("desc", ResManager.loadKDString("标准项目状态策略", "StateStrategyEdit_5", "bd-mpdm-formplugin"));
			// Resets the dirty flag so that writing the display-only description does not count as
			// a user change to the record.
			this.getModel().setDataChanged(false);
		}
	}
	
	private void propertyChanged(ChangeData changeData, String propertyName) {
		Object oldObject = changeData.getOldValue();
		Object newObject = changeData.getNewValue();
		DynamicObject propertyValueCDDE = changeData.getDataEntity();// 该分录所在行 对应的value
																						// 动态实体对象

		if (oldObject != null && newObject != null
				&& oldObject.toString().equalsIgnoreCase(newObject.toString())) {
			// A new value equal to the old one ignoring case counts as no change; a change from or
			// to null always goes on to the field handlers.
			return;
		}

		int rowIndex = changeData.getRowIndex(); // 当前操作所在行号

		if (StringUtils.equalsIgnoreCase(propertyName, "bill")) {
			billChange(oldObject, newObject, propertyValueCDDE, rowIndex);
		} else if (StringUtils.equalsIgnoreCase(propertyName, "conditiondesc")) {
			conditionDescchange(oldObject, newObject, propertyValueCDDE, rowIndex);
		}
	}
	
	private void conditionDescchange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE,
			int rowIndex) {
		// Only emptying the description clears the stored condition; a non-empty edit leaves
		// condition_tag as it is.
		if(newObject==null || newObject.toString().length()==0) {
			this.getModel().setValue("condition_tag", null);
		}
	}

	private void billChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
		if(oldObject != newObject) {
			// Clearing both fields keeps a condition built against the previous entity's fields
			// from staying on the record.
			this.getModel().setValue("condition_tag", null);
			this.getModel().setValue("conditiondesc", null);
		}
	}
	
	private void conditionClick() {
		DynamicObject billDy = (DynamicObject) this.getModel().getValue("bill");
		// Without a bill entity there is no field tree to build, so the user is told to pick one
		// first and no form opens.
		if(billDy==null) {
			this.getView().showTipNotification(ResManager.loadKDString("实体不能为空，请先选择实体。", "StateStrategyEdit_1", "bd-mpdm-formplugin"));
			return;
		}
		String conditionJson = (String) this.getModel().getValue("condition_tag");
		MainEntityType billMainType = StateUtils.getMainEntityType(billDy);
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
		// The tree includes the primary key field and is serialized to JSON. It is passed, with
		// the current condition_tag JSON and the entity number, to StateUtils.showConditionForm
		// under conditiondesc, the action id that closedCallBack later matches.
		parameter.setIncludePKField(true);
		String entityNumber = billDy.getString("number");
		TreeNode billTreeNode = StateHelper.buildCalTreeNodes(parameter);
		String fieldNodes = SerializationUtils.toJsonString(billTreeNode);
		StateUtils.showConditionForm(conditionJson, entityNumber, fieldNodes, "conditiondesc", this.getView(), this);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if(e.getActionId().equalsIgnoreCase("conditiondesc")) {
			// The returned data is cast to String and handed to StateUtils.receiveCondition along
			// with the names of the two fields to fill.
			StateUtils.receiveCondition((String)e.getReturnData(), null, "condition_tag", "conditiondesc", this.getModel());
		}
	}

}
