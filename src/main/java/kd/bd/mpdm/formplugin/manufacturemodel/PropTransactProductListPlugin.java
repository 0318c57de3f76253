/*
 * Backs the tree list of production transaction property records. The left tree is rebuilt under
 * its root from enabled business types of domain 9 when the list is created and after the fault
 * and refresh operations. Before each page of rows is packaged, code C in stockmaterials and code
 * A in materialsource are replaced by the same labels the edit form shows.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PropTransactProductListPlugin extends StandardTreeListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject pageDatum : pageData) {
            // The containsProperty check skips rows whose page data lacks that column; only the
            // packaged page data is relabelled, not the stored records.
            if (pageDatum.containsProperty("stockmaterials") && "C".equals(pageDatum.get("stockmaterials"))) {
                pageDatum.set("stockmaterials", ResManager.loadKDString("不展开BOM或配方",
                    "PropTransactProductListPlugin_0", "bd-mpdm-formplugin", new Object[0]));
            }
            if (pageDatum.containsProperty("materialsource") && "A".equals(pageDatum.get("materialsource"))) {
                pageDatum.set("materialsource", ResManager.loadKDString("BOM或配方",
                    "PropTransactProductListPlugin_1", "bd-mpdm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        // Both the fault and the refresh operations rebuild the tree so it reflects current
        // business types.
        if ("fault".equals(operateKey)) {
            initTree();
        }
        if("refresh".equals(operateKey)){
            initTree();
        }
    }

    private void initTree() {
        TreeNode root = this.getTreeModel().getRoot();
        // With no root, nothing is built.
        if (root != null) {
            // 清空原有子节点
            if (root.getChildren() != null) {
                // Clearing first keeps each rebuild from adding the business types a second time.
                root.getChildren().clear();
            }
            // The two filters both apply, enabled = 1 and domain 9, which matches the domain used
            // by the form's transactiontype lookup.
            QFilter filter[] = new QFilter[2];
            filter[0] = new QFilter("enable", "=", "1");
            filter[1] = new QFilter("domain", "=", "9");
            DynamicObject[] biztypeInfo = BusinessDataServiceHelper.load("bd_biztype",
                "id,name,number", filter);
            for (int i = 0; i < biztypeInfo.length; i++) {
                TreeNode tr = new TreeNode();
                // 设置父节点
                tr.setParentid(root.getId());
                tr.setText(biztypeInfo[i].getString("name"));
                // Each node's id is the business type id as a string and its parent is the root,
                // so the tree has one level.
                tr.setId(biztypeInfo[i].getString("id"));
                root.addChild(tr);
            }
        }
    }
}
