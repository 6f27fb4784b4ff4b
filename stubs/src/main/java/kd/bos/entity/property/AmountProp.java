/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity.property;

import java.math.BigDecimal;

/** An amount field; its precision follows the currency field named by the control property. */
public class AmountProp extends DecimalProp {

    private String controlPropName = "";

    public AmountProp() {
        super(BigDecimal.class, BigDecimal.ZERO);
    }

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName == null ? "" : controlPropName;
    }
}
