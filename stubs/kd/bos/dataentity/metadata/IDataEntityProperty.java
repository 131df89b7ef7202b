// Stand-in for the host platform's property contract: name, column alias, display name, type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);

    /** java.sql.Types code of the value type. */
    default int getDbType() {
        Class<?> t = getPropertyType();
        if (t == Long.class || t == long.class) {
            return java.sql.Types.BIGINT;
        }
        if (t == Integer.class || t == int.class) {
            return java.sql.Types.INTEGER;
        }
        if (t == java.math.BigDecimal.class) {
            return java.sql.Types.DECIMAL;
        }
        if (t != null && java.util.Date.class.isAssignableFrom(t)) {
            return java.sql.Types.TIMESTAMP;
        }
        if (t == Boolean.class || t == boolean.class) {
            return java.sql.Types.CHAR;
        }
        return java.sql.Types.VARCHAR;
    }

    default boolean isDbIgnore() {
        return getAlias() == null || getAlias().isEmpty();
    }
}
