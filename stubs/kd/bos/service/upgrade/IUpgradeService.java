// Stand-in for the host platform's upgrade hook.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    default UpgradeResult afterExecuteSqlWithResult(String fromVersion, String toVersion, String dbRoute, String sqlfile) {
        return new UpgradeResult();
    }
}
