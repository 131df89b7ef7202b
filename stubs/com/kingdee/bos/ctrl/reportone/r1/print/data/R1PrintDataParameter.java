// Stand-in for the report engine's link between a data source and its parent: the engine puts the
// parent row's value (its primary key, or the field named by valueField) into value.
package com.kingdee.bos.ctrl.reportone.r1.print.data;

import java.io.Serializable;

public class R1PrintDataParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String associateField;
    private String associateSource;
    private String valueField;
    private Object value;

    public R1PrintDataParameter() {
    }

    public R1PrintDataParameter(String associateField, String associateSource) {
        this.associateField = associateField;
        this.associateSource = associateSource;
    }

    public String getAssociateField() { return associateField; }
    public void setAssociateField(String associateField) { this.associateField = associateField; }
    public String getAssociateSource() { return associateSource; }
    public void setAssociateSource(String associateSource) { this.associateSource = associateSource; }
    public String getValueField() { return valueField; }
    public void setValueField(String valueField) { this.valueField = valueField; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
