// Stand-in for the host platform's OpenStyle: how a form is shown.
package kd.bos.form;

import java.util.Map;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;
    private Map<String, String> custParam;

    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
    public String getTargetKey() { return targetKey; }
    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
    public Map<String, String> getCustParam() { return custParam; }
    public void setCustParam(Map<String, String> custParam) { this.custParam = custParam; }
}
