// Stand-in for the report engine's value holder (a parameter value handed to a data provider).
package com.kingdee.bos.ctrl.common.variant;

import java.io.Serializable;

public class Variant implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object value;

    public Variant() {
    }

    public Variant(Object value) {
        this.value = value;
    }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    public Object getRealValue() {
        return value instanceof Variant ? ((Variant) value).getRealValue() : value;
    }

    public boolean isNull() { return value == null; }

    @Override
    public String toString() { return value == null ? null : String.valueOf(getRealValue()); }
}
