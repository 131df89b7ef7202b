// Stand-in for the host platform's entity cache manager: the stand-in keeps no entity cache, so removal has nothing to do.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {
    private final String key;

    public DataEntityCacheManager(String key) {
        this.key = key;
    }

    public void removeByPrimaryKey(Object... pks) {
    }

    public void removeByDt() {
    }
}
