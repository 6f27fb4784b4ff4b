/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo;

import java.io.Serializable;

/** Keeps the rows of a DataSet for which test is true (DataSet.filter(FilterFunction)). */
public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
