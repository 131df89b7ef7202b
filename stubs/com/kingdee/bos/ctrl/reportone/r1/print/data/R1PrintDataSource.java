// Stand-in for the report engine's data source of a print template: id, type, used fields, link.
package com.kingdee.bos.ctrl.reportone.r1.print.data;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.filter.FilterCondition;

public class R1PrintDataSource implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String dsType = "1";
    private String queryEntityId;
    private String reference;
    private Set<String> usedFields = new LinkedHashSet<>();
    private Set<String> unionFields = new LinkedHashSet<>();
    private R1PrintDataSortItem[] sortFields = new R1PrintDataSortItem[0];
    private R1PrintDataParameter associateParameter;
    private FilterCondition filterCondition;

    public R1PrintDataSource() {
    }

    public R1PrintDataSource(String id, String dsType, String... usedFields) {
        this.id = id;
        this.dsType = dsType;
        for (String f : usedFields) {
            this.usedFields.add(f);
        }
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getDsType() { return dsType; }
    public void setDsType(String dsType) { this.dsType = dsType; }
    public String getQueryEntityId() { return queryEntityId; }
    public void setQueryEntityId(String queryEntityId) { this.queryEntityId = queryEntityId; }
    public String getReference() { return reference; }
    public void setReference(String reference) { this.reference = reference; }
    public Set<String> getUsedFields() { return usedFields; }
    public void setUsedFields(Set<String> usedFields) { this.usedFields = usedFields; }
    public Set<String> getUnionFields() { return unionFields; }
    public void setUnionFields(Set<String> unionFields) { this.unionFields = unionFields; }
    public R1PrintDataSortItem[] getSortFields() { return sortFields; }
    public void setSortFields(R1PrintDataSortItem[] sortFields) { this.sortFields = sortFields; }
    public R1PrintDataParameter getAssociateParameter() { return associateParameter; }
    public void setAssociateParameter(R1PrintDataParameter p) { this.associateParameter = p; }
    public FilterCondition getFilterCondition() { return filterCondition; }
    public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
}
