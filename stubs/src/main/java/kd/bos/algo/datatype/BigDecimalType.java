/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/** Field type of the stand-in DataSet engine. */
public class BigDecimalType extends DataType {
    private static final long serialVersionUID = 1L;

    public BigDecimalType() {
        super("BigDecimal");
    }

    protected BigDecimalType(String name) {
        super(name);
    }

    @Override
    public Object convert(Object v) {
        return toBigDecimal(v);
    }
}
