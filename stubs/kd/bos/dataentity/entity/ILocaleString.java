// Stand-in for the host platform's multilingual text: a map language -> text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    default String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    default String getLocaleValue_en() {
        return get("en_US");
    }
}
