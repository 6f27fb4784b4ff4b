/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.host.Host;

/**
 * The extension plug-ins registered for an extension point. They are registered by the point's
 * name in {@code host/extplugins.properties} ({@code <point> = <class>, <class>, ...}); a point with
 * none registered has no plug-in, so calls on it do nothing and answer an empty list.
 */
public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Object defaultPlugin, Class<T> type, String extPoint, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        String classes = Host.settings("host/extplugins.properties").getProperty(extPoint, "");
        for (String cls : classes.split(",")) {
            if (!cls.trim().isEmpty()) {
                proxy.plugins.add(Host.create(cls, type));
            }
        }
        if (proxy.plugins.isEmpty() && type.isInstance(defaultPlugin)) {
            proxy.plugins.add(type.cast(defaultPlugin));
        }
        return proxy;
    }

    /** Calls each plug-in in turn and answers their results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
