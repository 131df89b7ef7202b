// Stand-in for the host platform's field control rule: fields a user may not read or write.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Set;

public class FieldControlRule implements Serializable {
    private static final long serialVersionUID = 1L;
    private Set<String> canNotReadFields = new HashSet<>();
    private Set<String> canNotWriteFields = new HashSet<>();
    private List<Object> canNotReadRuleFields = new ArrayList<>();
    private List<Object> canNotWriteRuleFields = new ArrayList<>();

    public Set<String> getCanNotReadFields() { return canNotReadFields; }
    public void setCanNotReadFields(Set<String> v) { this.canNotReadFields = v; }
    public Set<String> getCanNotWriteFields() { return canNotWriteFields; }
    public void setCanNotWriteFields(Set<String> v) { this.canNotWriteFields = v; }
    public List<Object> getCanNotReadRuleFields() { return canNotReadRuleFields; }
    public void setCanNotReadRuleFields(List<Object> v) { this.canNotReadRuleFields = v; }
    public List<Object> getCanNotWriteRuleFields() { return canNotWriteRuleFields; }
    public void setCanNotWriteRuleFields(List<Object> v) { this.canNotWriteRuleFields = v; }
}
