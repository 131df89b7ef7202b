// Stand-in for the host platform's answer to "which orgs may this user work in".
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean allOrgPerm;
    private List<Long> hasPermOrgs = new ArrayList<>();

    public HasPermOrgResult() {
    }

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() { return allOrgPerm; }
    public void setAllOrgPerm(boolean allOrgPerm) { this.allOrgPerm = allOrgPerm; }
    public List<Long> getHasPermOrgs() { return hasPermOrgs; }
    public void setHasPermOrgs(List<Long> orgs) { this.hasPermOrgs = orgs; }
}
