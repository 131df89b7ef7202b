// Stand-in for the host platform's delete operation: a marker type the host passes as an operation's source.
package kd.bos.entity.operate;

import kd.bos.form.operate.DefaultDynamicFormOperate;

public class Delete extends DefaultDynamicFormOperate {
}
