// Stand-in for the host platform's multilingual text field property: value is a LocaleString.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
