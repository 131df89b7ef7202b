// Stand-in for the host platform's flex (auxiliary) property: a reference tied to another base data field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private String basePropertyKey;

    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }
}
