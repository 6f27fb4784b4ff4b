/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.standin.expr;

/** Resolves the (dotted) names an expression reads. An unknown name is an IllegalArgumentException naming it. */
public interface Env {
    Object get(String name);
}
