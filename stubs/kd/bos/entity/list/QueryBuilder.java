// Stand-in for the host platform's list query builder: query entity type, filters, selected fields, order.
package kd.bos.entity.list;

import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private QueryEntityType entityType;
    private QFilter[] filters = new QFilter[0];
    private String selectFields;
    private String orderBys;
    private String entityName;

    public QueryEntityType getEntityType() { return entityType; }
    public void setEntityType(QueryEntityType entityType) { this.entityType = entityType; }
    public QFilter[] getFilters() { return filters; }
    public void setFilters(QFilter[] filters) { this.filters = filters; }
    public String getSelectFields() { return selectFields; }
    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public String getOrderBys() { return orderBys; }
    public void setOrderBys(String orderBys) { this.orderBys = orderBys; }
}
