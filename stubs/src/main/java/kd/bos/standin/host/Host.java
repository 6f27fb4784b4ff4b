/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * What the stand-in host did, for the start to print: the jobs it ran, the MQ messages it
 * delivered, the services it called, the messages it sent (one line each, in order). Also reads the
 * settings files (properties, UTF-8) from the classpath.
 */
public final class Host {

    private static final List<String> JOURNAL = Collections.synchronizedList(new ArrayList<>());

    private Host() {
    }

    public static void record(String kind, String text) {
        JOURNAL.add("[" + kind + "] " + text);
    }

    public static List<String> journal() {
        synchronized (JOURNAL) {
            return new ArrayList<>(JOURNAL);
        }
    }

    public static void print(PrintStream out) {
        for (String line : journal()) {
            out.println(line);
        }
    }

    /** The properties files of these names on the classpath (UTF-8), read in order into one set. */
    public static Properties settings(String... resources) {
        Properties props = new Properties();
        for (String resource : resources) {
            try {
                Enumeration<URL> urls = Host.class.getClassLoader().getResources(resource);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the settings " + resource + ": " + e.getMessage(), e);
            }
        }
        return props;
    }

    /** Creates an object of the named class with its no-argument constructor. */
    public static <T> T create(String className, Class<T> type) {
        try {
            Class<?> cls = Class.forName(className.trim(), true, Host.class.getClassLoader());
            return type.cast(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className + " as " + type.getSimpleName() + ": " + e, e);
        }
    }
}
