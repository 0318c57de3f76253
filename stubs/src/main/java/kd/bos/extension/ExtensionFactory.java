// Stand-in for the host platform: the extension factory. The extensions of an interface are the
// implementations registered for it (java.util.ServiceLoader, META-INF/services).
package kd.bos.extension;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class ExtensionFactory<T> {
    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    /** The registered extensions, for any scene and business object. */
    public List<T> getActivateExtension(String scene, String bizObject) {
        List<T> list = new ArrayList<>();
        ServiceLoader.load(type).forEach(list::add);
        return list;
    }
}
