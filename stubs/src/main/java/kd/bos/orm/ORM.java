/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.orm;

/** The object-relational mapper: queries over entities (see QueryServiceHelper). */
public class ORM {

    public static ORM create() {
        return new ORM();
    }
}
