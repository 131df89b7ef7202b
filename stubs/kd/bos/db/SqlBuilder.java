// Stand-in for the host platform's SqlBuilder: SQL text plus its bind values.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String s, Object... values) {
        sql.append(s);
        if (values != null) Collections.addAll(params, values);
        return this;
    }

    public SqlBuilder appendIn(String column, Collection<?> values) {
        return appendIn(column, values.toArray());
    }

    public SqlBuilder appendIn(String column, Object[] values) {
        if (values.length == 0) return append(" 1 = 0 ");
        sql.append(' ').append(column).append(" IN (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(") ");
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return getSql();
    }
}
