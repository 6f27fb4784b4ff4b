/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/** Field type of the stand-in DataSet engine. */
public class IntegerType extends DataType {
    private static final long serialVersionUID = 1L;

    public IntegerType() {
        super("Integer");
    }

    protected IntegerType(String name) {
        super(name);
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Integer) {
            return v;
        }
        java.math.BigDecimal b = toBigDecimal(v);
        return b == null ? null : (Object) b.intValue();
    }
}
