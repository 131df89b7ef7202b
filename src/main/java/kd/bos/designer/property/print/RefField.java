/*
 * Carries four values set one by one through setters, all null until set. Nothing checks them or
 * ties them together, so a caller that needs all four must fill each.
 */
package kd.bos.designer.property.print;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 引入的引用字段：字段标识、数据类型、字段名称、所属实体
 */
public class RefField {
    private String fieldKey;
    private String dataType;
    /**
     * A LocaleString, so the display name can differ per language, unlike the plain string key and
     * ids.
     */
    private LocaleString fieldName;
    private String entityId;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
