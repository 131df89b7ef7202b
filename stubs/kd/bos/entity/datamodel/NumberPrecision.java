// Stand-in for the host platform's NumberPrecision: precision, currency sign and the rounded value.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

public class NumberPrecision {
    private int precision = -1;
    private String sign;
    private BigDecimal result;

    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
    public String getSign() { return sign; }
    public void setSign(String sign) { this.sign = sign; }
    public BigDecimal getResult() { return result; }
    public void setResult(BigDecimal result) { this.result = result; }
}
