// Stand-in for the host platform's JSON helper, backed by fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object o) throws IOException {
        return JSON.toJSONString(o);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return JSON.parseObject(json, type);
    }
}
