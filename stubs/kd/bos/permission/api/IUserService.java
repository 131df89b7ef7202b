// Stand-in for the host platform's user service as the print module sees it.
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

public interface IUserService {
    /** User id -> user type (100/300 = inner user). */
    Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds);
}
