// Stand-in for the host platform's DefaultDynamicFormOperate: plain form operation.
package kd.bos.form.operate;

public class DefaultDynamicFormOperate extends FormOperate {
}
