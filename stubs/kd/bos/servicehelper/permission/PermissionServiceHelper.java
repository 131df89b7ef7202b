// Stand-in for the host platform's permission service: answers from the store's permission tables (t_perm_userorg, t_perm_userfunc).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /** Orgs of t_perm_userorg rows of the user; a row with fallorg = '1' grants every org. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        boolean[] all = {false};
        DB.query(DBRoute.base, "select forgid, fallorg from t_perm_userorg where fuserid = ?", new Object[]{userId}, rs -> {
            while (rs.next()) {
                if ("1".equals(rs.getString("fallorg"))) all[0] = true;
                else orgs.add(rs.getLong("forgid"));
            }
            return null;
        });
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return all[0];
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewNumber, String appId, String formId, String permItemId) {
        return getUserHasPermOrgs(userId);
    }

    /** 1 when t_perm_userfunc holds (user, form, permission item), else 0. */
    public static int checkFunctionPermission(long userId, long orgId, String formId, String permItemId) {
        return DB.query(DBRoute.base, "select count(*) from t_perm_userfunc where fuserid = ? and fformid = ? and fpermitemid = ?",
                new Object[]{userId, formId, permItemId}, rs -> rs.next() && rs.getInt(1) > 0 ? 1 : 0);
    }
}
