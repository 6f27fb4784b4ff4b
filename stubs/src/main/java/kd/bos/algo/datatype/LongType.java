/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/** Field type of the stand-in DataSet engine. */
public class LongType extends DataType {
    private static final long serialVersionUID = 1L;

    public LongType() {
        super("Long");
    }

    protected LongType(String name) {
        super(name);
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Long) {
            return v;
        }
        return v instanceof Number && !(v instanceof java.math.BigDecimal) ? (Object) ((Number) v).longValue() : longOf(v);
    }

    private static Object longOf(Object v) {
        java.math.BigDecimal b = toBigDecimal(v);
        return b == null ? null : (Object) b.longValue();
    }
}
