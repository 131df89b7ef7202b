// Stand-in for the host platform's access to its shared services: app deployment, basedata
// versioning and caches. The in-process host deploys no separate apps and versions no basedata.
package kd.bos.svc.acl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.MainEntityType;

public class AclAdapter {
    private static final Set<String> DEPLOYED = ConcurrentHashMap.newKeySet();

    public static AclServiceLookup getAclServiceLookup() {
        return new AclServiceLookup();
    }

    public static BasedataVersionService getBasedataVersionService() {
        return new BasedataVersionService();
    }

    public static CacheFactory getCacheService() {
        return CacheFactory.getCommonCacheFactory();
    }

    public static class AclServiceLookup {
        public boolean hasDeployedAppId(String appId) {
            return DEPLOYED.contains(appId);
        }

        public void deploy(String appId) {
            DEPLOYED.add(appId);
        }
    }

    public static class BasedataVersionService {
        /** Name of the version field of a versioned basedata entity; none here. */
        public String getVersionControl(MainEntityType type) {
            return null;
        }
    }
}
