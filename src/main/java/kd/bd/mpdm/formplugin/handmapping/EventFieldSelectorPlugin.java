/*
 * Backs a modal picker that shows the fields of a business entity as a tree and returns the chosen
 * node to the form that opened it. The entity number and the root caption arrive as the custom
 * parameters entity and entityname. afterBindData builds the tree once through getRootAiMapping,
 * which calls addNode to fill entries. OK returns the focused node's map only when that node is a
 * leaf, cancel closes without data, and a double-click returns the focused node directly.
 */
package kd.bd.mpdm.formplugin.handmapping;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

public class EventFieldSelectorPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
	public static final String PARAM_EVENTCLASS = "eventclass";
	public static final String PARAM_SHOWENTRY = "showentry";

	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "btnok", "btncancel" });
		TreeView tree = (TreeView) this.getControl("tv_fields");
		tree.addTreeNodeClickListener(this);
	}

	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter param = this.getView().getFormShowParameter();
		String entity = (String) param.getCustomParam("entity");
		TreeView tree = (TreeView) this.getControl("tv_fields");
		// A blank entity parameter leaves the tree without any nodes.
		if (StringUtils.isNotBlank(entity)) {
			tree.addNode(this.getRootAiMapping(entity));

		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
			TreeView tree = (TreeView) this.getControl("tv_fields");
			// OK is refused when no node has focus or the focused node is a parent, so only a
			// field node can be returned. The caller reads id (the property name) and text (the
			// display name) from the returned map.
			if (tree.getTreeState() == null || tree.getTreeState().getFocusNodeId() == null
					|| ((Boolean) tree.getTreeState().getFocusNode().get("isParent")).booleanValue()) {
				this.getView()
						.showMessage(
								ResManager.loadKDString("请选择一个字段", "EventFieldSelectorPlugin_0", "bd-mpdm-formplugin",
										new Object[0]));
				return;
			}

			this.getView().returnDataToParent(tree.getTreeState().getFocusNode());
			this.getView().close();
		} else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
			this.getView().close();
		}
	}

	/**
	 * Double-click returns the double-clicked (focused) node's map, as OK does, without the leaf
	 * check made for OK.
	 */
	public void treeNodeDoubleClick(TreeNodeEvent evt) {
		this.getView().returnDataToParent(((TreeView) this.getControl("tv_fields")).getTreeState().getFocusNode());
		this.getView().close();
	}

	/**
	 * Adds to node the quantity fields and nested entries of an entry property, skipping any
	 * property named id or whose name contains _id. A sub-entry child is filled recursively first,
	 * so it appears with its own fields beneath it. The nested do-while loops keep going until the
	 * iterator runs out, so each child is visited once and the method returns only from the
	 * hasNext check.
	 */
	private void addNode(IDataEntityProperty property, TreeNode node) {
		EntryProp entryProp = (EntryProp) property;
		DataEntityPropertyCollection entrycollection = entryProp._collectionItemPropertyType.getProperties();
		Iterator iteratorChild = entrycollection.iterator();
		IDataEntityProperty propertyChild;

		while (true) {
			do {
				do {
					if (!iteratorChild.hasNext()) {
						return;
					}
					propertyChild = (IDataEntityProperty) iteratorChild.next();
					propertyChild.getPropertyType();
					TreeNode nodeChild = new TreeNode();
					String idChild = propertyChild.getName();
					if (propertyChild instanceof SubEntryProp) {
						this.addNode(propertyChild, nodeChild);
					}

					if (!"id".equals(idChild) && !idChild.contains("_id")) {
						nodeChild.setId(idChild);
						if (propertyChild.getDisplayName() != null) {
							nodeChild.setText(propertyChild.getDisplayName().getLocaleValue());
						}

						// Only quantity and entry properties are attached. Any other kind of field
						// gets an id and text but is dropped.
						if (propertyChild instanceof QtyProp) {
							node.addChild(nodeChild);
						} else if (propertyChild instanceof EntryProp) {
							node.addChild(nodeChild);
						}
						continue;
					}
				} while (!(propertyChild instanceof QtyProp));

			} while (!(propertyChild instanceof EntryProp));

		}

	}

	/**
	 * Builds an opened root captioned with entityname. For each top-level property, it adds a node
	 * when the property is a quantity field or an entry, and an entry node is filled by addNode
	 * before the id filter is applied. For example, an entry named billentry holding a quantity
	 * field qty yields root > billentry > qty, while a text field at either level is left out.
	 */
	private TreeNode getRootAiMapping(String entity) {
		FormShowParameter param = this.getView().getFormShowParameter();
		TreeNode root = new TreeNode();
		root.setIsOpened(true);
		root.setText((String) this.getView().getFormShowParameter().getCustomParam("entityname"));
		MainEntityType et = MetadataServiceHelper.getDataEntityType(entity);
		DataEntityPropertyCollection collection = et.getProperties();
		Iterator iterator = collection.iterator();

		while (true) {
			TreeNode node;
			String id;
			IDataEntityProperty property;
			do {
				do {
					if (!iterator.hasNext()) {
						return root;
					}

					node = new TreeNode();
					property = (IDataEntityProperty) iterator.next();
					id = property.getName();
					if (property instanceof EntryProp) {
						this.addNode(property, node);
					}
				} while ("id".equals(id));
			} while (id.contains("_id"));

			node.setId(id);
			if (property.getDisplayName() != null) {
				node.setText(property.getDisplayName().getLocaleValue());
			}

			if (property instanceof QtyProp) {
				root.addChild(node);
			} else if (property instanceof EntryProp) {
				root.addChild(node);
			}
		}
	}
}
