// Stand-in for the host platform's JSON helper of the login module (fastjson underneath).
package kd.bos.login.actions;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return json == null ? null : JSON.parseObject(json, cls);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return json == null ? null : JSON.parseArray(json, cls);
    }
}
