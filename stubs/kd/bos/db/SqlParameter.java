// Stand-in for the host platform's SqlParameter: a named, typed bind value (the same as kd.bos.dataentity.SqlParameter).
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }

    public SqlParameter(int dbType, Object value) {
        super(dbType, value);
    }
}
