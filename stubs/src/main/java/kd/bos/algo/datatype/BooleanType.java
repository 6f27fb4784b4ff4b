/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/** Field type of the stand-in DataSet engine. */
public class BooleanType extends DataType {
    private static final long serialVersionUID = 1L;

    public BooleanType() {
        super("Boolean");
    }

    protected BooleanType(String name) {
        super(name);
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim().toLowerCase(java.util.Locale.ROOT);
        if (s.equals("1") || s.equals("true") || s.equals("y")) {
            return Boolean.TRUE;
        }
        if (s.equals("0") || s.equals("false") || s.equals("n") || s.isEmpty()) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: '" + v + "'");
    }
}
