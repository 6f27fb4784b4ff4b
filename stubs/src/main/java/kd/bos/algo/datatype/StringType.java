/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/** Field type of the stand-in DataSet engine. */
public class StringType extends DataType {
    private static final long serialVersionUID = 1L;

    public StringType() {
        super("String");
    }

    protected StringType(String name) {
        super(name);
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof String) {
            return v;
        }
        if (v instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) v).toPlainString();
        }
        if (v instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v);
        }
        return v.toString();
    }
}
