/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/** Field type of the stand-in DataSet engine. */
public class TimestampType extends DateType {
    private static final long serialVersionUID = 1L;

    public TimestampType() {
        super("Timestamp");
    }

    protected TimestampType(String name) {
        super(name);
    }

    @Override
    public Object convert(Object v) {
        java.util.Date d = toDate(v);
        return d == null || d instanceof java.sql.Timestamp ? d : new java.sql.Timestamp(d.getTime());
    }
}
