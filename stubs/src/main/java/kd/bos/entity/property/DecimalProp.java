/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

import java.math.BigDecimal;

/** A decimal field. */
public class DecimalProp extends FieldProp {

    public DecimalProp() {
        super(BigDecimal.class, BigDecimal.ZERO);
    }

    protected DecimalProp(Class<?> type, Object defaultValue) {
        super(type, defaultValue);
    }
}
