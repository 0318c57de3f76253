// Stand-in for the host platform: calls an app's service. The implementation classes are registered
// in services.properties (this app's) and other-services.properties (other apps', replaced in stubs/) on the
// class path ("<appId>.<serviceName>=<class>"): two names, because both resource roots land in one folder. The method is
// found by name and argument count on one instance per class.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = service(appId, serviceName);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " of service " + appId + "." + serviceName);
    }

    private static synchronized Object service(String appId, String serviceName) {
        String key = appId + "." + serviceName;
        if (!SERVICES.containsKey(key)) {
            Properties registry = new Properties();
            try {
                for (String name : new String[] {"services.properties", "other-services.properties"}) {
                    for (URL url : Collections.list(DispatchServiceHelper.class.getClassLoader().getResources(name))) {
                        try (InputStream in = url.openStream()) {
                            registry.load(in);
                        }
                    }
                }
                String className = registry.getProperty(key);
                if (className == null) {
                    throw new IllegalArgumentException("no service " + key);
                }
                SERVICES.put(key, Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return SERVICES.get(key);
    }
}
