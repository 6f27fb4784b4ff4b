/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.trace;

/** Starts trace spans (the stand-in keeps no trace store: a span only logs its time). */
public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
