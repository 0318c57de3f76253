package kd.bd.mpdm.business.state.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 项目状态：实体字段树
 */
public class StateHelper {
    /**
     * The entity's field tree for the condition editor and the field pickers: the entity at the root,
     * its header fields, and each entry as a node holding its own fields. A node's id is the field's
     * path ("entry.field" inside an entry); the primary key is left out unless asked for. Every field
     * here is a physical one, so onlyPhysicsField leaves the tree as it is.
     */
    public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getMainType();
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        addFields(root, type, "", parameter.isIncludePKField());
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String prefix, boolean includePK) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (!includePK && "id".equals(property.getName())) {
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), prefix + property.getName(), property.getDisplayName().getLocaleValue());
            if (property instanceof EntryProp) {
                addFields(node, ((EntryProp) property).getItemType(), prefix + property.getName() + ".", includePK);
            }
            parent.addChild(node);
        }
    }
}
