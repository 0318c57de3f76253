// Stand-in for the host platform: which controls show a field ("<field>" to control keys), and
// which show the fields that depend on it ("<field>.child").
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class BinderMap {
    private final Map<String, Object> map = new HashMap<>();

    public Map<String, Object> getMap() {
        return map;
    }
}
