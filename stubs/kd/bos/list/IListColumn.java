// Stand-in for the host platform's list column contract: key, caption, visibility, width, alignment.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    String getFieldName();

    LocaleString getCaption();

    Object getParent();

    int getVisible();

    void setVisible(int visible);

    LocaleString getWidth();

    String getTextAlign();
}
