// Stand-in for the host platform: the proxy of an extension point. Its plug-ins are the
// implementations registered for the interface (java.util.ServiceLoader, META-INF/services).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(type);
    }

    /** Calls each registered plug-in; returns what they return. */
    public <R> List<R> callReplace(Function<T, R> caller) {
        List<R> results = new ArrayList<>();
        ServiceLoader.load(type).forEach(p -> results.add(caller.apply(p)));
        return results;
    }
}
