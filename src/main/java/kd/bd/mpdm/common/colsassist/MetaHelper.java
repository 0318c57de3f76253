package kd.bd.mpdm.common.colsassist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 由实体元数据构建字段树：单据头字段及各分录（含其字段）为节点，只列出策略允许选择的字段
 */
public class MetaHelper {
    private final DemandSelectStrategy strategy;
    private final MainEntityType entityType;

    public MetaHelper(DemandSelectStrategy strategy, MainEntityType entityType) {
        this.strategy = strategy;
        this.entityType = entityType;
    }

    /**
     * The entity as the root node, its selectable header fields and its entries (each with its
     * selectable fields) below. A node's id is the field's path from the root ("field",
     * "entry.field"), after the given prefix; its text is the field's name ("entry name.field name").
     */
    public TreeNode buildTree(String prefix) {
        TreeNode root = new TreeNode(null, prefix + entityType.getName(), text(entityType.getDisplayName(), entityType.getName()));
        root.setChildren(children(root, entityType, prefix, ""));
        return root;
    }

    private List<TreeNode> children(TreeNode parent, DynamicObjectType type, String idPrefix, String textPrefix) {
        List<TreeNode> nodes = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            String text = textPrefix + text(p.getDisplayName(), p.getName());
            if (p instanceof DynamicCollectionProperty) {
                TreeNode entry = new TreeNode(parent.getId(), idPrefix + p.getName(), text);
                entry.setChildren(children(entry, ((DynamicCollectionProperty) p).getItemType(), idPrefix + p.getName() + ".", text + "."));
                nodes.add(entry);
            } else if (strategy.isSelectable(p)) {
                nodes.add(new TreeNode(parent.getId(), idPrefix + p.getName(), text));
            }
        }
        return nodes;
    }

    private static String text(LocaleString name, String key) {
        return name == null || name.toString().isEmpty() ? key : name.toString();
    }
}
