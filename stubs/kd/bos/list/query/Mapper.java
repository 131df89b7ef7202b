// Stand-in for the host platform's column-to-property mapper used when reading query rows.
package kd.bos.list.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class Mapper {
    public int index;
    public IDataEntityProperty property;
}
