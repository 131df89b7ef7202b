// Stand-in for the host platform's field control rules of a user on a form.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldControlRules implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

    public List<FieldControlRuleDto> getFieldControlRuleDtos() { return fieldControlRuleDtos; }
    public void setFieldControlRuleDtos(List<FieldControlRuleDto> dtos) { this.fieldControlRuleDtos = dtos; }
}
