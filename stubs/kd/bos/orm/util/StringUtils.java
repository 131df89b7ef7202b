// Stand-in for the host platform's ORM string helper: the same checks as kd.bos.util.StringUtils.
package kd.bos.orm.util;

public class StringUtils extends kd.bos.util.StringUtils {
}
