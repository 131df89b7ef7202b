// Stand-in for the host platform's user-config reader: reads the in-memory user settings.
package kd.bos.userconfig;

import kd.bos.entity.userconfig.UserConfig;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class UserConfigQuery {
    public UserConfig getUserConfig(String key, long userId) {
        String s = UserConfigServiceHelper.getSetting(userId, key);
        return s == null ? null : new UserConfig(key, userId, s);
    }
}
