// Stand-in for the host platform's JSON helper of the login module (fastjson underneath).
package kd.bos.login.utils;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> cls) throws IOException {
        return json == null ? null : JSON.parseObject(json, cls);
    }

    public static String toString(Object o) {
        return JSON.toJSONString(o);
    }
}
