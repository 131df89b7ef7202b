// Stand-in for the host platform's list column: a grid column bound to a list field, as callers set it.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private Object parent;
    private int visible = 1;
    private LocaleString width;
    private String textAlign;
    private IDataEntityProperty srcFieldProp;
    private boolean blankFieldCanOrderAndFilter;

    public ListColumn() {
    }

    public ListColumn(String listFieldKey, LocaleString caption) {
        this.listFieldKey = listFieldKey;
        this.fieldName = listFieldKey;
        this.caption = caption;
    }

    @Override
    public String getListFieldKey() { return listFieldKey; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
    @Override
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    @Override
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    @Override
    public Object getParent() { return parent; }
    public void setParent(Object parent) { this.parent = parent; }
    @Override
    public int getVisible() { return visible; }
    @Override
    public void setVisible(int visible) { this.visible = visible; }
    @Override
    public LocaleString getWidth() { return width; }
    public void setWidth(LocaleString width) { this.width = width; }
    @Override
    public String getTextAlign() { return textAlign; }
    public void setTextAlign(String textAlign) { this.textAlign = textAlign; }
    public IDataEntityProperty getSrcFieldProp() { return srcFieldProp; }
    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) { this.srcFieldProp = srcFieldProp; }
    public boolean isBlankFieldCanOrderAndFilter() { return blankFieldCanOrderAndFilter; }
    public void setBlankFieldCanOrderAndFilter(boolean value) { this.blankFieldCanOrderAndFilter = value; }
}
