// Stand-in for the host platform's query entity metadata (root of a query list model): its select fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntity extends MainEntity {
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public List<QuerySelectField> getSelectFields() { return selectFields; }
}
