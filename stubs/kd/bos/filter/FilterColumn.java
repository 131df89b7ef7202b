// Stand-in for the host platform's filter-container column: field, caption and default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {
    private String fieldName;
    private LocaleString caption;
    private List<Object> defaultValues = new ArrayList<>();

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public List<Object> getDefaultValues() { return defaultValues; }
    public void setDefaultValues(List<Object> defaultValues) { this.defaultValues = defaultValues; }
}
