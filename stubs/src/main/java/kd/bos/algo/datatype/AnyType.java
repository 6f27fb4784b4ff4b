/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/** Field type of the stand-in DataSet engine. */
public class AnyType extends DataType {
    private static final long serialVersionUID = 1L;

    public AnyType() {
        super("Any");
    }

    protected AnyType(String name) {
        super(name);
    }

    @Override
    public Object convert(Object v) {
        return v;
    }
}
