// Stand-in for the host platform: an import about to begin; the source is the form's model, and a
// plug-in may rewrite the rows read from the file before each is imported.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<String, Object> option;

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList, Map<String, Object> option) {
        super(source);
        this.sourceDataList = sourceDataList;
        this.option = option;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /** The import's options: importtype (new, override or overridenew). */
    public Map<String, Object> getOption() {
        return option;
    }
}
