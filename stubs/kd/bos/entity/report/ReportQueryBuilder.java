// Stand-in for the host platform's report query builder: entity type, filters, selected fields, order.
package kd.bos.entity.report;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ReportQueryBuilder {
    private Object entityType;
    private QFilter[] filters = new QFilter[0];
    private String selectFields;
    private String orderBys;

    public Object getEntityType() { return entityType; }
    public void setEntityType(MainEntityType entityType) { this.entityType = entityType; }
    public QFilter[] getFilters() { return filters; }
    public void setFilters(QFilter[] filters) { this.filters = filters; }
    public String getSelectFields() { return selectFields; }
    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }
    public String getOrderBys() { return orderBys; }
    public void setOrderBys(String orderBys) { this.orderBys = orderBys; }
}
