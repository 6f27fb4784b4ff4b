/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.host.Host;

/**
 * Calls a micro-service of an application by cloud, application and service name, in process.
 * The services are found in registry files on the classpath, one line a service:
 * {@code <cloud>.<app>.<Service> = <implementing class>}: the product's own services (this
 * application's) in {@code host/services.properties}, shipped with the main code, and the other
 * applications' stand-ins in {@code host/services-standin.properties}. The class is created once with
 * its no-argument constructor; the method is the public one of that name whose parameters take the
 * arguments. An exception thrown by the service reaches the caller as it was thrown.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private static volatile Properties registry;

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String key = cloud + "." + app + "." + service;
        Object target = SERVICES.computeIfAbsent(key, k -> {
            if (registry == null) {
                registry = Host.settings("host/services.properties", "host/services-standin.properties");
            }
            String cls = registry.getProperty(k);
            if (cls == null) {
                throw new IllegalStateException("No service " + k
                        + " in host/services.properties or host/services-standin.properties");
            }
            return Host.create(cls, Object.class);
        });
        Object[] values = args == null ? new Object[0] : args;
        Method m = find(target.getClass(), method, values);
        if (m == null) {
            throw new IllegalStateException("Service " + key + " (" + target.getClass().getName() + ") has no method "
                    + method + " for " + values.length + " arguments of these types");
        }
        try {
            return m.invoke(target, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method find(Class<?> cls, String name, Object[] args) {
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        return type == double.class ? Double.class : Object.class;
    }
}
