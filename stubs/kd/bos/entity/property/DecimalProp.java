// Stand-in for the host platform's decimal field property: BigDecimal value, optional scale and control (currency/unit) field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private int scale = 10;
    private String controlPropName;

    public DecimalProp() {
        propertyType = BigDecimal.class;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
