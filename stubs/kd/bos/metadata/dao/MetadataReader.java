// Stand-in for the host platform's metadata reader: reads from the MetadataDao registry (entity first, then form).
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;

public class MetadataReader {
    public MetadataReader() {
    }

    public MetadataReader(boolean runtime) {
    }

    public AbstractMetadata readMeta(String id, Object metaType, boolean withInherit) {
        AbstractMetadata m = MetadataDao.readMeta(id, MetaCategory.Entity);
        return m != null ? m : MetadataDao.readMeta(id, MetaCategory.Form);
    }
}
