// Stand-in for the host platform's org tree query parameter: the org ids the tree is limited to.
package kd.bos.org.model;

import java.util.List;

public class OrgTreeParam {
    private List<Long> orgRangeList;

    public List<Long> getOrgRangeList() { return orgRangeList; }
    public void setOrgRangeList(List<Long> orgRangeList) { this.orgRangeList = orgRangeList; }
}
