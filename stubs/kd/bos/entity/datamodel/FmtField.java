// Stand-in for the host platform's FmtField: a decimal field and the field that controls its precision.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FmtField {
    private final IDataEntityProperty fieldProp;
    private final String fieldName;
    private final String controlFieldName;

    public FmtField(IDataEntityProperty fieldProp, String fieldName, String controlFieldName) {
        this.fieldProp = fieldProp;
        this.fieldName = fieldName;
        this.controlFieldName = controlFieldName;
    }

    public IDataEntityProperty getFieldProp() { return fieldProp; }
    public String getFieldName() { return fieldName; }
    public String getControlFieldName() { return controlFieldName; }
}
