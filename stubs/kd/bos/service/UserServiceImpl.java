// Stand-in for the host platform's user service: user types read from the store (entity bos_user, field usertype).
package kd.bos.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.IUserService;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceImpl implements IUserService {
    @Override
    public Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
        Map<Long, Integer> result = new HashMap<>();
        MainEntityType users = EntityMetadataCache.find("bos_user");
        if (userIds == null || userIds.isEmpty() || users == null || users.findProperty("usertype") == null) {
            return result;
        }
        for (DynamicObject u : QueryServiceHelper.query("bos_user", "id,usertype",
                new QFilter[] {new QFilter("id", "in", userIds)})) {
            Object t = u.get("usertype");
            result.put(u.getLong("id"), t == null ? null : Integer.valueOf(t.toString().trim()));
        }
        return result;
    }
}
